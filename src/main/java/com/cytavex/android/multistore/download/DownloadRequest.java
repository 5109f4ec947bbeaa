package com.cytavex.android.multistore.download;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a download and converts it into values for the download provider.
 */
public class DownloadRequest {
	private Uri uri;
	private String packageName;
	private String title;
	private String notifyPackage;
	private String notifClass;
	private String cookieName;
	private String cookieData;
	private Uri hintUri;
	
	boolean allow_write;
	boolean allowRoaming;
	boolean showProgress;
    
    /**
     * 
     * @param packageName - package of application
     * @param uri - uri for download 
     * @param title - title of file (name of application)
     * @param notifPackage - package for open by click on notification (current app package)
     * @param notifClass - receiver class for receive message about end
     * @param cookieName - cookie name
     * @param cookie - cookie value
     * @param destUri - destination for file save on device
     * @param allow_roaming - allow roaming for download
     * @param showProgress - notification visibility flag
     */
    public DownloadRequest(String packageName, Uri uri, String title, String notifPackage, String notifClass, String cookieName, String cookie, Uri destUri, boolean allow_roaming, boolean showProgress, boolean allow_write) {
    	
    	this.packageName=packageName;
    	this.title=title;
    	this.notifyPackage=notifPackage;
    	this.notifClass=notifClass;
    	this.cookieName=cookieName;
    	this.cookieData=cookie;
    	this.uri=uri;
    	this.hintUri=destUri;
    	this.allow_write=allow_write;
    	this.allowRoaming=allow_roaming;
    	this.showProgress=showProgress;
    	
    	// Field initializers run before the constructor body, so mContentValues already exists
    	// here even though it is declared further down.
    	mContentValues.clear();
        // uri must not be null.
        mContentValues.put("uri", uri.toString());
        
        // Destination, hint, notification package, cookie, visibility and title are sent only when
        // a destination is given. Otherwise the provider gets the URI plus the roaming and write
        // flags.
        if (destUri!=null){
	        mContentValues.put("destination", 2);
	        mContentValues.put("hint", destUri.toString());
	        mContentValues.put("notificationpackage", notifPackage);
	        // Both cookie parts are needed. They are joined as "name=value", e.g. "sid" and "abc"
	        // give "sid=abc".
	        if (cookieName!=null && cookie!=null){
	        	mContentValues.put("cookiedata", cookieName+"="+cookie);
	        }
	        // A title is sent only together with VISIBILITY_VISIBLE. showProgress or an empty title
	        // selects VISIBILITY_HIDDEN with no title.
	        if (showProgress || TextUtils.isEmpty(title)){
	        	mContentValues.put("visibility", DownloadManager.Request.VISIBILITY_HIDDEN);
	        } else {
	        	mContentValues.put("visibility", DownloadManager.Request.VISIBILITY_VISIBLE);
	        	mContentValues.put("title", title);
	        }
        }
        if (allow_roaming){
        	mContentValues.put("allowed_network_types", 3);
			mContentValues.put("is_public_api", true);
			mContentValues.put("allow_roaming", true);
        }
        if (allow_write){
        	mContentValues.put("allow_write", true);
        }
    }	
    
	
	/**
	 * Return the package name of the downloaded application.
	 */
	public String getPackageName() {
	    return packageName;
	}
    
	/**
	 * toContentValues returns this same instance and writes headers into it, so repeated calls
	 * overwrite the same keys.
	 */
	ContentValues mContentValues = new ContentValues();
    
    /**
     * Headers are encoded on every call, so headers added after construction are included.
     */
    ContentValues toContentValues() {
        if (!mRequestHeaders.isEmpty()) {
            encodeHttpHeaders(mContentValues);
        }
        return mContentValues;
    }

    /**
     * Put the list of HTTP request headers into the given ContentValues, in a way
     * that can later easily be rebuilt into the proper HTTP header block.
     */
    private void encodeHttpHeaders(ContentValues values) {
        int index = 0;
        for (Pair<String, String> entry : mRequestHeaders) {
            String headerString = entry.first + ": " + entry.second;
            // Keys follow insertion order. Two headers give http_header_0 and http_header_1, each
            // holding "name: value".
            values.put("http_header_" + index, headerString);
            index++;
        }
    }
    
    /**
     * HTTP request headers.
     */
    private List<Pair<String, String>> mRequestHeaders = new ArrayList<Pair<String, String>>();

    /**
     * Add an HTTP header to be included with the download request.  The header will be added to
     * the end of the list.
     * @param header HTTP header name
     * @param value header value
     * @return this object
     */
    public DownloadRequest addRequestHeader(String header, String value) {
        if (header == null) {
            throw new NullPointerException("header cannot be null");
        }
        // In the encoded form the header name ends at the first ':', so the name itself may not
        // contain one.
        if (header.contains(":")) {
            throw new IllegalArgumentException("header may not contain ':'");
        }
        if (value == null) {
            // A null value becomes "", so the encoded header reads "name: " rather than "name:
            // null".
            value = "";
        }
        mRequestHeaders.add(Pair.create(header, value));
        return this;
    }
    
    /**
     * Each key is a field name plus the index, e.g. "uri0" or "hint0", and readFromPrefs must use
     * the same index. Request headers are not stored, so a restored request carries none.
     */
    public void writeToPrefs(SharedPreferences.Editor editor, int index){
    	editor.putString("packageName"+index, packageName);
    	editor.putString("title"+index, title);
    	editor.putString("notificationpackage"+index, notifyPackage);
    	editor.putString("notificationclass"+index, notifClass);
    	editor.putString("COOKIENAME"+index, cookieName);
    	editor.putString("cookiedata"+index, cookieData);
    	editor.putString("uri"+index, uri.toString());
    	editor.putString("hint"+index, hintUri != null ? hintUri.toString() : null);
    	editor.putBoolean("allow_roaming"+index, allowRoaming);
    	// showProgress is stored under the "visibility" key.
    	editor.putBoolean("visibility"+index, showProgress);
    	editor.putBoolean("allow_write"+index, allow_write);
    }
    
    /**
     * When a key is absent, roaming defaults to false and visibility and allow_write to true, and a
     * request saved without a destination comes back without one. The constructor rebuilds the
     * content values from the restored fields.
     */
    public static DownloadRequest readFromPrefs(SharedPreferences prefs, int index) {
		String packageName=prefs.getString("packageName"+index, null);
		String title=prefs.getString("title"+index, null);
		String notifyPackage=prefs.getString("notificationpackage"+index, null);
		String notifClass=prefs.getString("notificationclass"+index, null);
		String cookieName=prefs.getString("COOKIENAME"+index, null);
		String cookieData=prefs.getString("cookiedata"+index, null);
		Uri uri=Uri.parse(prefs.getString("uri"+index, null));
		String hint=prefs.getString("hint"+index, null);
		Uri destUri=hint != null ? Uri.parse(hint) : null;
		boolean allowRoaming=prefs.getBoolean("allow_roaming"+index, false);
		boolean visibility=prefs.getBoolean("visibility"+index, true);
		boolean allow_write=prefs.getBoolean("allow_write"+index, true);
		
		return new DownloadRequest(packageName, uri, title, notifyPackage, notifClass, cookieName, cookieData, destUri, allowRoaming, visibility, allow_write);
	}

}
