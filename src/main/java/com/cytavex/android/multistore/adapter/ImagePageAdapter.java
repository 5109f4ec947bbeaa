/*
 * Supplies the media strip of one app's detail view. The constructor builds a fixed list with a
 * video entry first when the app has a video URL, then one image entry per screenshot in order.
 * getView shows each entry in a Volley NetworkImageView through the application's shared image
 * loader. Example: an app with a video and three screenshots gives four items, with position 0
 * being the video.
 */
package com.cytavex.android.multistore.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.StoreApplication;
import com.cytavex.android.multistore.entity.App;

import java.util.ArrayList;
import java.util.List;

public class ImagePageAdapter extends BaseAdapter {
    private Context context;
    private List<MediaContent> list = new ArrayList<MediaContent>();

    public ImagePageAdapter(Context context, App app) {
        // An empty or null video string adds no video entry, so position 0 is then the first
        // screenshot.
        if (!TextUtils.isEmpty(app.getVideo())) {
            list.add(new MediaContent(MediaContent.TYPE.VIDEO, app.getVideo()));
        }
        for (String m : app.getListScreenshots()) {
            list.add(new MediaContent(MediaContent.TYPE.IMAGE, m));
        }
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        NetworkImageView networkImageView = null;
        // Recycled views are reused as they come, so each branch below sets both the URL and the
        // default image again.
        if (convertView == null) {
            networkImageView = (NetworkImageView) inflater.inflate(R.layout.list_item_scrinshot,
                    null);
        } else {
            networkImageView = (NetworkImageView) convertView;
        }

        MediaContent mediacontent = list.get(position);

        if (mediacontent.typeContent.equals(MediaContent.TYPE.IMAGE)) {
            networkImageView.setImageUrl(mediacontent.getUrl(), StoreApplication.getImageLoader());
            networkImageView.setDefaultImageResId(R.drawable.ic_loading);
        } else if (mediacontent.typeContent.equals(MediaContent.TYPE.VIDEO)) {
            // The video entry never loads the app's video URL as an image; it is shown with the
            // ic_video default image resource instead.
            networkImageView.setImageUrl("http://no_url", StoreApplication.getImageLoader());
            networkImageView.setDefaultImageResId(R.drawable.ic_video);
        }

        // The view's tag carries its MediaContent, letting code that holds only the view tell
        // video from image and read the URL.
        networkImageView.setTag(mediacontent);
        return networkImageView;
    }

    /**
     * Pair of a media type and its URL, one per item in the strip; both are set only in the
     * constructor.
     */
    public static class MediaContent {

        private TYPE typeContent;
        private String url;

        @SuppressWarnings("unused")
        private MediaContent() {
        }

        public MediaContent(TYPE typeContent, String url) {
            this.typeContent = typeContent;
            this.url = url;
        }

        public TYPE getTypeContent() {
            return typeContent;
        }

        public String getUrl() {
            return url;
        }

        public enum TYPE {
            VIDEO, IMAGE
        };
    }
}
