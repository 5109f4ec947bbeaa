/*
 * Shows the screenshot address passed to start in a NetworkImageView built in code, with no layout
 * file; the view fetches the picture through the app's shared ImageLoader and shows the loading
 * drawable until it arrives, scaled to fit whole inside the screen.
 */
package com.cytavex.android.multistore.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.StoreApplication;

/**
 * One screenshot, whole, through the store's image loader.
 */
public class ScreeenShotActivity extends StoreBaseActivity {

    /**
     * The extra key is prefixed with the class name, the way the store's other screens name their
     * extras.
     */
    private static final String URL = ScreeenShotActivity.class.getName() + ".URL";

    public static void start(Context context, String url) {
        context.startActivity(new Intent(context, ScreeenShotActivity.class).putExtra(URL, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkImageView image = new NetworkImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setDefaultImageResId(R.drawable.ic_loading);
        image.setImageUrl(getIntent().getStringExtra(URL), StoreApplication.getImageLoader());
        setContentView(image);
    }
}
