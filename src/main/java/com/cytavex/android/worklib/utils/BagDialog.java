/*
 * Fragment that shows one basket line in detail and lets the user buy it or remove it. newInst
 * stores the line in the arguments bundle; onCreate prepares image-loading options and a fixed
 * image box; onCreateView inflates the layout, applies the Roboto Light font, fills the texts from
 * the line and starts the thumbnail load. Button clicks are forwarded to the host activity, which
 * onAttach casts to MByingInterface.
 */
package com.cytavex.android.worklib.utils;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cytavex.android.worklib.MByingInterface;
import com.cytavex.android.worklib.R;
import com.cytavex.android.worklib.model.OrderBasketLineSmall;

public class BagDialog extends Fragment implements View.OnClickListener {

	/**
	 * Arguments key under which newInst stores the parcelable line and onCreateView reads it back.
	 */
	private static final String BASKET_SMALL_LINE = "basket_small_line";
	private DisplayImageOptions opt;
	private RelativeLayout.LayoutParams imgParam;
	private TextView title, author, price, theme, publisher, year, disc;
	private ImageView img;
	private Button buy, remove;
	private Typeface tf;
	private View v;
	private OrderBasketLineSmall line;
	private MByingInterface iBuy;
	
	public static BagDialog newInst(OrderBasketLineSmall line) {
		BagDialog f = new BagDialog();
		Bundle b = new Bundle(1);
		b.putParcelable(BASKET_SMALL_LINE, line);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement MByingInterface; any other activity makes this cast
		// throw ClassCastException.
		iBuy = (MByingInterface) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int fixHeight = getResources().getDimensionPixelSize(R.dimen.image_height);
		int fixWidth = getResources().getDimensionPixelSize(R.dimen.image_width);
		// Extras passed to the image downloader through extraForDownloader: a 1.4 multiplier, mode
		// 0 and the fixed image size in pixels.
		Bundle b = new Bundle(2);
		b.putFloat("multi", 1.4f);
		b.putInt("mode", 0);
		b.putInt("fixWidth", fixWidth);
		b.putInt("fixHeight", fixHeight);
		// Images are cached in memory, loading starts after 500 ms, and the launcher icon is shown
		// while loading, for an empty uri and on failure.
		opt = new DisplayImageOptions.Builder().resetViewBeforeLoading().delayBeforeLoading(500).cacheInMemory().extraForDownloader(b).showStubImage(R.drawable.ic_launcher).showImageForEmptyUri(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher).build();
		float multi = CytavexDecoder.getMulti(fixHeight, (int) (fixHeight * 1.4f));
		// The image box is the fixed size scaled by the getMulti result plus 12 px, or 9 px when
		// the isBig resource is true; with fixWidth 100 and a multi of 1.0 the width is 112, or
		// 109 on big screens.
		if (!getResources().getBoolean(R.bool.isBig)) {
			imgParam = new RelativeLayout.LayoutParams((int) (fixWidth * multi) + 12, (int) (fixHeight * multi) + 12);
		} else {
			imgParam = new RelativeLayout.LayoutParams((int) (fixWidth * multi) + 9, (int) (fixHeight * multi) + 9);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
		tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
		v = inf.inflate(R.layout.bag_dialog, null);
		title = (TextView) v.findViewById(R.id.bag_dialog_title);
		author = (TextView) v.findViewById(R.id.bag_dialog_author);
		price = (TextView) v.findViewById(R.id.bag_dialog_price);
		theme = (TextView) v.findViewById(R.id.bag_dialog_theme);
		publisher = (TextView) v.findViewById(R.id.bag_dialog_publisher);
		year = (TextView) v.findViewById(R.id.bag_dialog_year);
		disc = (TextView) v.findViewById(R.id.bag_dialog_disc);
		disc.setMovementMethod(LinkMovementMethod.getInstance());
		title.setTypeface(tf);
		author.setTypeface(tf);
		price.setTypeface(tf);
		theme.setTypeface(tf);
		publisher.setTypeface(tf);
		year.setTypeface(tf);
		disc.setTypeface(tf);

		img = (ImageView) v.findViewById(R.id.bag_dialog_img);
		buy = (Button) v.findViewById(R.id.bag_dialog_btn_buy);
		remove = (Button) v.findViewById(R.id.bag_dialog_btn_remove);
		buy.setTypeface(tf);
		remove.setTypeface(tf);
		buy.setOnClickListener(this);
		remove.setOnClickListener(this);

		// The line is read in onCreateView, so it is set only once the view exists; onClick
		// depends on it.
		line = getArguments().getParcelable(BASKET_SMALL_LINE);
		title.setText(line.getTitle());
		author.setText(line.getAuthor());
		price.setText(line.getAmount() + " €");
		theme.setText(line.getMediaCatTheme());
		publisher.setText(line.getPublisher());
		year.setText(line.getYear());
		// marketingInfo is rendered as HTML, and the LinkMovementMethod set above makes its links
		// clickable.
		disc.setText(Html.fromHtml(line.getMarketingInfo()));
		ImageLoader.getInstance().displayImage(line.getThumb(), img, opt);
		img.setLayoutParams(imgParam);
		return v;
	}
	
	/**
	 * Remove passes the whole line, while buy passes the product id, node id and basket line id.
	 */
	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.bag_dialog_btn_remove) {
			if(iBuy!=null)
				iBuy.deleteFromBasket(line);
		} else if (i == R.id.bag_dialog_btn_buy) {
			// Relies on onAttach having set iBuy.
			iBuy.startBuy(line.getProductId(), line.getNodeId(), line.getLineId());
		}
	}
}
