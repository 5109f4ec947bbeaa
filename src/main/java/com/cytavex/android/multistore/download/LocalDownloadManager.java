/*
 * Turns store App records into download-provider entries and controls their lifecycle. enqueue
 * checks free space and posts work to a private background HandlerThread. There, startDownload
 * builds a DownloadRequest and gives it to DownloadQueue, which calls back enqueueHack to insert
 * the provider row and record the download ID on the app's MyAppsTable row. Cancel and remove
 * calls either post to that thread or require a non-main caller, and each removal calls
 * DownloadQueue.startNext so the next pending download can begin. Status and progress are read
 * back from the system DownloadManager by that ID.
 */
package com.cytavex.android.multistore.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.cytavex.android.multistore.StoreApplication;
import com.cytavex.android.multistore.db.entity.MyAppsTable;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.net.NetworkHelper;
import com.cytavex.android.multistore.receiver.DownloadReceiver;
import com.cytavex.android.multistore.util.PreferencesHelper;
import com.cytavex.android.multistore.util.Tools;

import java.io.File;

public class LocalDownloadManager {
	private static final String TAG = LocalDownloadManager.class.getName();

	public static final String ACTION_DOWNLOAD_COMPLETED = TAG + ".ACTION_DOWNLOAD_COMPLETED";
	public static final String DOWNLOAD_ERROR_CODE = TAG + ".DOWNLOAD_ERROR_CODE";

	private static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
	/**
	 * Shared by all instances and set in the constructor; startDownload builds each destination
	 * path from it.
	 */
	private static String DOWNLOAD_FOLDER = "";

	private final Context context;
	private final Handler handler;
	private DownloadQueue downloadQueue;

	public LocalDownloadManager(Context context) {
		this.context = context;
		DOWNLOAD_FOLDER = Environment.getDataDirectory() + File.separator + "local" + File.separator + "tmp";

		// A single background thread runs every posted task in order, keeping provider and
		// database work off the main thread.
		HandlerThread handlerThread = new HandlerThread("download-manager-thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());

		// Created last because its constructor restores the saved queue and the queue calls back
		// into this manager.
		downloadQueue = new DownloadQueue(context, this);
	}

	public boolean enqueue(final App app) {
		boolean result = false;
		
		// When this check fails, nothing is queued and the method returns false.
		if (Tools.isSystemApp(context)) {
			// The cache must hold the file and data space twice its size, so a 50 MB file needs 50
			// MB of cache and 100 MB of data space.
			long size = Long.valueOf(app.getFileSize());
			
			if (Tools.isCacheSpaceEnougth(size) && Tools.isDataSpaceEnougth(2 * size)) {
				result = true;

				// The method returns true as soon as this task is posted, so a later failure
				// inside startDownload is not reported to the caller.
				handler.post(
			    	new Runnable() {
			    		public void run() {
			    			app.setAppState(AppStateEnum.DOWNLOADING);
			    			MyAppsTable.insertNewApp(context, app);

			    			startDownload(app);
			    		}
			    	}
			    ); 
			} else {
				// Low space marks the app DOWNLOAD_FAILED and reports ERROR_INSUFFICIENT_SPACE
				// through DownloadReceiver without posting any work.
				result = false;

				MyAppsTable.updateAppState(context, app.getPackageName(), AppStateEnum.DOWNLOAD_FAILED, true);
				
				DownloadReceiver.downloadFailHack(context, DownloadManager.ERROR_INSUFFICIENT_SPACE);
			}
		}
		
		return result;
	}

	/**
	 * Runs on the handler thread. Returns false when app is null or has no file name; that file
	 * name is used as the download URI.
	 */
	private boolean startDownload(App app) {
		boolean result = false;

		if (app != null) {
			String fileName = app.getFileName();

			if (!TextUtils.isEmpty(fileName)) {
				String receiverName = DownloadReceiver.class.getName();
				String fileFullPath = DOWNLOAD_FOLDER + File.separator + app.getPackageName();
				
				
				// With a destination set, showProgress false and roaming on, the request is
				// visible with the app name as title unless the name is empty. It sets
				// allowed_network_types to 3, allows roaming and sends no cookie.
				DownloadRequest request = new DownloadRequest(
						app.getPackageName(), 
						Uri.parse(fileName), 
						app.getName(), 
						StoreApplication.class.getPackage().getName(), 
						receiverName, 
						null,
						null, 
						Uri.parse(fileFullPath), 
						true, 
						false, 
						true
						);
				
				// Becomes http_header_0 when the queue converts the request to content values.
				request.addRequestHeader("User-Agent", NetworkHelper.generateUserAgentString());
				
				downloadQueue.startDownload(request);

				result = true;
				
				// The store is downloading an update of itself
				if (context.getApplicationContext().getPackageName().equals(app.getPackageName())) {
					PreferencesHelper.setStoreUpdateState(context, true);
				}
			}
		}

		return result;
	}
	
	/**
	 * Called by DownloadQueue when it promotes a request. Inserts straight into the provider's
	 * my_downloads table; the new ID is the last path segment of the returned URI, so
	 * .../my_downloads/42 yields 42. That ID is stored on the app row, where status checks and
	 * removals look it up.
	 */
	public long enqueueHack(DownloadRequest req) {
		PreferencesHelper.setDownloadingStatus(context, true);

        Uri uri = context.getContentResolver().insert(CONTENT_URI, req.toContentValues());
        
        long downloadId = Long.valueOf(uri.getLastPathSegment());
		App app = MyAppsTable.getAppByPackage(context, req.getPackageName());
		
		if (app != null) {
			app.setDownloadId(downloadId);
			app.setAppState(AppStateEnum.DOWNLOADING);
			
			MyAppsTable.insertNewApp(context, app);
		}
		
        return downloadId;
    }

	/**
	 * Posted so that cancelDownload's provider queries run on the background thread.
	 */
	public void cancel(final String packageName) {
		if (packageName != null) {
			handler.post(
			    	new Runnable() {
			    		public void run() {
			    			downloadQueue.cancelDownload(packageName);
			    		}
			    	}
			    ); 
		}
	}
	
	/**
	 * Runs on the caller's thread, which must not be the main thread.
	 */
	public void cancelAll() {
		Tools.ensureNotOnMainThread();
		
		downloadQueue.cancelAll();
	}

	/**
	 * Without an app row there is no download ID, so nothing is removed and the queue is not
	 * advanced. DownloadManager.remove cancels the download and deletes its file.
	 */
	protected void forceRemoveDownloadedFile(String packageName) {
		Tools.ensureNotOnMainThread();

		App app = MyAppsTable.getAppByPackage(context, packageName);

		if (app != null) {
			DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			downloadManager.remove(app.getDownloadId());
	    	
	    	downloadQueue.startNext();
		}
	}
	
	public void removeDownloadedFile(final String packageName) {
		if (packageName != null) {
			handler.post(
			    	new Runnable() {
			    		public void run() {
			    			forceRemoveDownloadedFile(packageName);
			    		}
			    	}
			    ); 
		}
	}
	
	/**
	 * An ID of 0 is treated as no download. Otherwise the download is removed by ID directly and
	 * the queue is advanced.
	 */
	public void removeDownloadedFile(final long downloadId) {
		if (downloadId != 0) {
			handler.post(
			    	new Runnable() {
			    		public void run() {
							DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
							downloadManager.remove(downloadId);
							
					    	downloadQueue.startNext();
			    		}
			    	}
			    ); 
		}
	}

	/**
	 * Returns {bytes downloaded so far, total bytes} for the download, or null when the provider
	 * has no row for the ID.
	 */
	public int[] getInfoDownload(Context context, long downloadId) {
		Tools.ensureNotOnMainThread();
		
		int[] result = null;
		
		DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = dm.query(query);
        
        if (c != null) {
			try {
				if(c.moveToFirst()) {
					int bytes_downloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
		            int total_bytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		            result = new int[]{bytes_downloaded, total_bytes}; 
	            } 
	        } finally {
	            c.close();
	        }
        }
        
        return result;
	}
	
	public int getDownloadStatus(Context context, long downloadId) {
		Tools.ensureNotOnMainThread();
		
		// Also returned when the cursor is null or empty, so a removed or unknown download reads
		// as finished.
		int result = DownloadManager.STATUS_SUCCESSFUL;
		
		DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = dm.query(query);
        
        if (c != null) {
			try {
				if(c.moveToFirst()) {
		            result = checkDownloadStatus(c, context);
	            } 
	        } finally {
	            c.close();
	        }
        }
        
        return result;
	}

	public long getDownloadsCount() {
		return downloadQueue.getDownloadsCount();
	}
	
	/**
	 * The cursor must already be on a row. Returns the status column unchanged; the reason column
	 * only selects the label appended to statusText.
	 */
	public static int checkDownloadStatus(Cursor c, Context context) {
        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int status = c.getInt(columnIndex);
        int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
        int reason = c.getInt(columnReason);

        StringBuilder statusText = new StringBuilder();
        switch(status) {
        case DownloadManager.STATUS_FAILED:
            statusText.append("STATUS_FAILED: ");
            switch(reason) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                statusText.append("ERROR_CANNOT_RESUME");
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                statusText.append("ERROR_DEVICE_NOT_FOUND");
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                statusText.append("ERROR_FILE_ALREADY_EXISTS");
                break;
            case DownloadManager.ERROR_FILE_ERROR:
                statusText.append("ERROR_FILE_ERROR");
                break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                statusText.append("ERROR_HTTP_DATA_ERROR");
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                statusText.append("ERROR_INSUFFICIENT_SPACE");
                break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                statusText.append("ERROR_TOO_MANY_REDIRECTS");
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                statusText.append("ERROR_UNHANDLED_HTTP_CODE");
                break;
            case DownloadManager.ERROR_UNKNOWN:
                statusText.append("ERROR_UNKNOWN");
                break;
            }
            break;
        case DownloadManager.STATUS_PAUSED:
            statusText.append("STATUS_PAUSED: ");
            switch(reason) {
            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                statusText.append("PAUSED_QUEUED_FOR_WIFI");
                break;
            case DownloadManager.PAUSED_UNKNOWN:
                statusText.append("PAUSED_UNKNOWN");
                break;
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                statusText.append("PAUSED_WAITING_FOR_NETWORK");
                break;
            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                statusText.append("PAUSED_WAITING_TO_RETRY");
                break;
            }
            break;
        case DownloadManager.STATUS_PENDING:
            statusText.append("STATUS_PENDING");
            break;
        case DownloadManager.STATUS_RUNNING:
            statusText.append("STATUS_RUNNING");
            break;
        case DownloadManager.STATUS_SUCCESSFUL:
            statusText.append("STATUS_SUCCESSFUL");
            break;
        }

        return status;
    }
}
