/*
 * Shows the small lines of an OrdersBasket as rows, either as a full basket list or as a compact
 * gallery preview. The basket arrives through update, which triggers a redraw; until then getCount
 * reports zero. init, run by every constructor, fixes the item layout, image box size, font and
 * image loader options once, from the app type held by BuyingCenter and from device resource
 * flags. getView then reuses inflated rows through a ViewHolder and hands each thumbnail to
 * Universal Image Loader.
 */
package com.cytavex.android.worklib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cytavex.android.worklib.model.OrdersBasket;
import com.cytavex.android.worklib.utils.CytavexDecoder;

public class BasketAdapter extends BaseAdapter {
	public static final String TAG = BaseAdapter.class.getSimpleName();
	Context context;
	LayoutInflater inflater;
	OrdersBasket basket;
	Typeface typeface;
	private Gallery.LayoutParams itemParams;
	int layId;
	/**
	 * When true, rows use the gallery layout, lose the pop button and cannot be selected.
	 */
	boolean isForPreview = false;
	private RelativeLayout.LayoutParams imgParam;
	// -1 means no window width was given
	private int windowWidth = -1;
	public BasketAdapter(Context _context, boolean isForPreview, int width) {
		// Set before init, which reads it to size preview items.
		windowWidth = width;
		this.init(_context, isForPreview);
	}
	public BasketAdapter(Context _context, boolean isForPreview) {
		this.init(_context, isForPreview);
	}
	private DisplayImageOptions opt;
	/**
	 * Field initializers run before any constructor body, so this is read when the adapter is
	 * built; if BuyingCenter has no type yet it is null and every eReader check below takes the
	 * non-eReader branch.
	 */
	private BuyingCenter.APP_TYPE appType = BuyingCenter.getInstance().getAppType();
	public BasketAdapter(Context _context) {
		this.init(_context, false);
	}
	public void init(Context _context, boolean isForPreview) {
		this.context = _context;
		inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		int fixHeight, fixWidth;
		
		fixHeight = context.getResources().getDimensionPixelSize(R.dimen.image_height);
		fixWidth = context.getResources().getDimensionPixelSize(R.dimen.image_width);
		
		// Passed to the image downloader as extra data; eReader apps get factor 1.4 with the real
		// width and height, other types get 1.2 and the width under both size keys.
		Bundle b = new Bundle(4);
		if (appType == BuyingCenter.APP_TYPE.eReader){
			b.putFloat("multi", 1.4f);
			b.putInt("mode", 0);
			b.putInt("fixWidth", fixWidth);
			b.putInt("fixHeight", fixHeight);
		}else{
			b.putFloat("multi", 1.2f);
			b.putInt("mode", 0);
			b.putInt("fixWidth", fixWidth);
			b.putInt("fixHeight", fixWidth);
		}
		// Loading waits 500 ms, results are cached in memory, and the launcher icon is shown while
		// loading, for an empty URI and on failure.
		opt = new DisplayImageOptions.Builder()
				.delayBeforeLoading(500)
			.cacheInMemory()
			.showStubImage(R.drawable.ic_launcher )
			.showImageForEmptyUri(R.drawable.ic_launcher)
			.showImageOnFail(R.drawable.ic_launcher)
			.extraForDownloader(b)
			.build();
		
		
		// This factor scales both sides of the image box below.
		float multi = CytavexDecoder.getMulti(fixHeight, (int) (fixHeight*1.4f));
			try {
				// Screens without the isBig flag get 12 px added to each scaled side, big ones 9
				// px; for example width 100 with a factor of 1.5 gives 162 or 159. Non-eReader
				// apps keep a wrap-content height.
				if (!context.getResources().getBoolean(R.bool.isBig)){
					imgParam = new RelativeLayout.LayoutParams(
							(int) (fixWidth*multi) + 12, 
							appType == BuyingCenter.APP_TYPE.eReader ? (int) (fixHeight*multi) + 12: RelativeLayout.LayoutParams.WRAP_CONTENT
							);
				}else {
					imgParam = new RelativeLayout.LayoutParams(
							(int) (fixWidth*multi) + 9, 
							appType == BuyingCenter.APP_TYPE.eReader ? (int) (fixHeight*multi) + 9: RelativeLayout.LayoutParams.WRAP_CONTENT
							);
				}
			} catch (Resources.NotFoundException e) {
				// When the isBig resource is missing, the box uses the scaled sizes with no
				// padding.
				e.printStackTrace();
				imgParam = new RelativeLayout.LayoutParams(
						(int) (fixWidth*multi), 
						appType == BuyingCenter.APP_TYPE.eReader ? (int) (fixHeight*multi) : RelativeLayout.LayoutParams.WRAP_CONTENT
						);
			}
		
		// Loaded once here and shared by all rows.
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		
		this.isForPreview = isForPreview;
		if (!isForPreview){
			layId = R.layout.basket_item;
		}else{
			layId = R.layout.fix_gal_item;
			// Preview items take a share of the window width: 0.5 on dual big screens, 0.7 on
			// other dual screens, 0.9 otherwise; a width of 800 on a dual, non-big screen gives
			// 560 px.
			float m = 0.9f;
			if (context.getResources().getBoolean(R.bool.dual) && context.getResources().getBoolean(R.bool.isBig)){
				m = 0.5f;
			}else if (context.getResources().getBoolean(R.bool.dual)){
				m = 0.7f;
			}
			if (windowWidth != -1){
				itemParams = new Gallery.LayoutParams((int)(windowWidth*m), ViewGroup.LayoutParams.WRAP_CONTENT);
			}else{
				// Without a known window width the preview item wraps its content.
				itemParams = new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			
		}
		
	}
	
	public int getCount() {
		// Zero until update supplies a basket, so getView is never asked for rows while the basket
		// is null.
		return basket != null ? basket.getSmallLineSize() : 0;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Preview rows are shown but not clickable.
		return !isForPreview;
	}
	@Override
	public boolean areAllItemsEnabled() {
		return !isForPreview;
	}

	@Override
	public Object getItem(int position) {
		// No item object or stable id is offered; getView looks up the basket line by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		View v =convertView;
		
		// Settings that do not change per row, such as layout params, fonts, the line limit and
		// the hidden pop button, are applied only when a row is inflated; recycled rows keep them
		// and are reached through the tag.
		if (v == null){
			v = inflater.inflate(layId, null);
			if (isForPreview){
				v.setLayoutParams(itemParams);
			}
			holder = new ViewHolder();
			holder.img = (ImageView) v.findViewById(R.id.basket_image);
			holder.img.setLayoutParams(imgParam);
			holder.title = (TextView) v.findViewById(R.id.basket_title);
			if (isForPreview){
				holder.title.setMaxLines(2);
			}
			holder.price = (TextView) v.findViewById(R.id.basket_price);
			holder.pop = (ImageButton) v.findViewById(R.id.basket_pop);
			holder.author = (TextView) v.findViewById(R.id.basket_author);
			holder.theme = (TextView) v.findViewById(R.id.basket_theme);
			
			holder.title.setTypeface(typeface);
			holder.price.setTypeface(typeface);
			holder.author.setTypeface(typeface);
			holder.theme.setTypeface(typeface);
			
			if (isForPreview){
				holder.pop.setVisibility(View.GONE);
			}
			v.setTag(holder);
		}else {
			holder = (ViewHolder) v.getTag();
		}
		
		// Hidden on every bind and shown again once its picture is asked for; non-eReader apps also
		// get an unframed, centred picture.
		holder.img.setVisibility(View.INVISIBLE);
		
		// A null title falls back to the description.
		if (basket.getSmallLine(position).getTitle() != null)
			holder.title.setText(basket.getSmallLine(position).getTitle() + "");
		else
			holder.title.setText(basket.getSmallLine(position).getDescription());	
		// The amount is shown as is with a euro sign appended.
		holder.price.setText(basket.getSmallLine(position).getAmount() + " €");
		holder.author.setText(basket.getSmallLine(position).getAuthor());
		
		if(basket.getSmallLine(position).getMediaCatGenre() != null && !basket.getSmallLine(position).getMediaCatGenre().equals("")){
			holder.theme.setText(basket.getSmallLine(position).getMediaCatGenre());
		}else{
			// Cleared explicitly so a recycled row does not keep the previous line's genre.
			holder.theme.setText(null);
		}
		
		// The loader fills the view later, showing the stub image until the picture arrives.
		ImageLoader.getInstance().displayImage(basket.getSmallLine(position).getThumb(), holder.img, opt);
		holder.img.setVisibility(View.VISIBLE);
		// eReader rows keep the layout's scale type and background.
		if (appType != BuyingCenter.APP_TYPE.eReader){
				holder.img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				holder.img.setBackgroundDrawable(null);
		}
		
		
		return v;
	}

	/**
	 * Caches a row's child views in the row's tag so findViewById runs once per inflated row.
	 */
	static class ViewHolder {
		ImageView img;
		TextView title, price, author, theme;
		ImageButton pop;
	}


	/**
	 * Replaces the whole basket and redraws; passing null empties the list.
	 */
	public void update (OrdersBasket _ob){
		this.basket = _ob;
		notifyDataSetChanged();
	}
	
	/**
	 * Changes the basket only; the list redraws on the next notifyDataSetChanged, for example from
	 * update. A basket must already be set.
	 */
	public void removeItems(int pos){
		this.basket.removeSmallLine(pos);
	}
}
