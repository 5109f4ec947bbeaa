/*
 * Holds process-wide purchase settings, the app id and the app type, in a lazily created
 * singleton, and starts MBuyingActivity for a result to buy a book, card, basket or app. Each buy
 * method puts the buying mode under Constants.BUYING_MODE plus the data that mode needs, and the
 * result comes back to the calling activity with the given request code. BasketAdapter reads the
 * app type from here when it is built, so initWithAppType has to run before that.
 */
package com.cytavex.android.worklib;

import android.app.Activity;
import android.content.Intent;

import com.cytavex.android.worklib.model.OrderBasketLineSmall;
import com.cytavex.android.worklib.model.OrdersBasket;

public class BuyingCenter {
	/**
	 * Volatile so a thread that reads a non-null instance also sees it fully built.
	 */
	public static volatile BuyingCenter instance = null;
	private String APP_ID;
	private APP_TYPE currentType;
	private boolean isInitialized=false;
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static synchronized BuyingCenter getInstance(){
		BuyingCenter localInstance = instance;
		if (localInstance == null) {
			synchronized (BuyingCenter.class) {
				localInstance = instance;
				if (localInstance == null) {
					localInstance = new BuyingCenter();
					instance = localInstance;
				}
			}
		}
		return localInstance;
	}
	
	/**
	 * Either init method alone marks the center initialized; isInitialized does not tell which
	 * value was set.
	 */
	public void initWithAppId( String app_id){
		APP_ID = app_id;
		isInitialized=true;
	}

	public void initWithAppType (APP_TYPE type){
		currentType = type;
		isInitialized = true;
	}

	public enum APP_TYPE {
		eReader, MyCytavex, MultiStore
	}
	

	public APP_TYPE getAppType(){
		// Null until initWithAppType is called.
		return currentType;
	}
	
	public String getAppId(){
		return APP_ID;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * Sends the basket line itself as an extra and flags the call as coming from the books bag.
	 */
	public void buyBook(OrderBasketLineSmall smallline, Activity act, int request_code){
		final Intent intent = new Intent(act, MBuyingActivity.class);
		intent.putExtra(Constants.BUYING_MODE, MBuyingActivity.BUY_TYPE.BOOK);
		intent.putExtra(Constants.CALL_FROM_BOOKSBAG, true);
		intent.putExtra(Constants.BUY_ORDERBASKET_LINE_SMALL, smallline);
		act.startActivityForResult(intent, request_code);
	}


	/**
	 * Identifies the book by product and node id and flags the call as coming from the eReader.
	 */
	public void buyBook(String product_id,String node_id, Activity act, int request_code){
		final Intent intent = new Intent(act, MBuyingActivity.class);
		intent.putExtra("productId", product_id);
		intent.putExtra("nodeId", node_id);
		intent.putExtra(Constants.BUYING_MODE, MBuyingActivity.BUY_TYPE.BOOK);
		intent.putExtra("from_ereader", true);
		act.startActivityForResult(intent, request_code);
	}
	
	/**
	 * Like the two-id variant but passes the basket line id and no eReader flag.
	 */
	public void buyBook(String product_id,String node_id, Activity act, int request_code, String basketLineId){
		final Intent intent = new Intent(act, MBuyingActivity.class);
		intent.putExtra("productId", product_id);
		intent.putExtra("nodeId", node_id);
		intent.putExtra(Constants.BUYING_MODE, MBuyingActivity.BUY_TYPE.BOOK);
		intent.putExtra("basketLineId", basketLineId);
		act.startActivityForResult(intent, request_code);
	}

	public void buyCard(String product_id, Activity act, int request_code){
		final Intent intent = new Intent(act, MBuyingActivity.class);
		intent.putExtra("productId", product_id);
		intent.putExtra(Constants.BUYING_MODE, MBuyingActivity.BUY_TYPE.CARD);
		act.startActivityForResult(intent, request_code);
	}

	public void buyBasket(OrdersBasket basket, Activity act, int request_code){
		final Intent intent = new Intent(act, MBuyingActivity.class);
		intent.putExtra(Constants.BUYIN_BASKET, basket);
		intent.putExtra(Constants.BUYING_MODE, MBuyingActivity.BUY_TYPE.BASKET);
		act.startActivityForResult(intent, request_code);
	}
	
	public void buyApp(String prod_id, String version, Activity _act, int request_code){
		// Starts an app purchase with no detail extras.
		buyApp(prod_id, version, _act, request_code, false, null, null, null);
	}
	
	public void buyApp(String prod_id, String version, Activity _act, int request_code, boolean withDitails, String title, String author, String imageURL){
		final Intent intent = new Intent(_act, MBuyingActivity.class);
		intent.putExtra("productId", prod_id);
		intent.putExtra("version", version);
		intent.putExtra(Constants.BUYING_MODE, MBuyingActivity.BUY_TYPE.APP);
		// Title, author and image URL are sent only when details are requested.
		if (withDitails){
			intent.putExtra("withDitails", withDitails);
			intent.putExtra("diatail_title", title);
			intent.putExtra("ditail_author", author);
			intent.putExtra("ditail_image_url", imageURL);
		}
		_act.startActivityForResult(intent, request_code);
	}
	
}
