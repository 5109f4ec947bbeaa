/*
 * Runs app downloads one at a time. Pending requests wait in a map keyed by package name, while at
 * most one is held as running and handed to LocalDownloadManager.enqueueHack. startNext first
 * polls the running download's status to free the slot on success or failure, then promotes one
 * pending request. startDownload, cancelDownload and cancelAll save the queue to preferences
 * afterwards. startNext can reach getDownloadStatus, which calls Tools.ensureNotOnMainThread, so
 * callers belong on a background thread.
 */
package com.cytavex.android.multistore.download;

import android.app.DownloadManager;
import android.content.Context;

import com.cytavex.android.multistore.db.entity.MyAppsTable;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.util.PreferencesHelper;

import java.util.concurrent.ConcurrentHashMap;

public class DownloadQueue {
	private static final String TAG = DownloadQueue.class.getName();

	private Context context;
	private LocalDownloadManager downloadManager;

	/**
	 * Keyed by package name, so a second request for the same package replaces the one still
	 * waiting.
	 */
	private ConcurrentHashMap<String, DownloadRequest> pendingRequests;
	private DownloadRequest runnedRequest=null;

	public DownloadQueue(Context context, LocalDownloadManager downloadManager) {
		this.context = context;
		this.downloadManager = downloadManager;

		pendingRequests = new ConcurrentHashMap<String, DownloadRequest>();
		loadLocalData();
	}

	public synchronized void startDownload(DownloadRequest downloadRequest) {
		pendingRequests.put(downloadRequest.getPackageName(), downloadRequest);

		startNext();
		saveLocalData();
	}

	public synchronized void cancelDownload(String packageName) {
		// The running download is removed later on the manager's handler thread, and a pending one
		// just leaves the map. The app is marked NOT_INSTALLED in every case, even for a package
		// found in neither place.
		if (    runnedRequest!=null &&
				runnedRequest.getPackageName().equals(packageName)){
			downloadManager.removeDownloadedFile(packageName);
			startNext();
		} else if (pendingRequests.containsKey(packageName)){
			pendingRequests.remove(packageName);
		}

		MyAppsTable.updateAppState(context, packageName, AppStateEnum.NOT_INSTALLED, true);
		
		saveLocalData();
	}
	
	public synchronized void cancelAll() {
		// forceRemoveDownloadedFile calls back into startNext, which can move a pending entry into
		// runnedRequest during this loop. The map's weakly consistent iterator tolerates that
		// removal, and the block below removes whatever ended up running.
		for (String key : pendingRequests.keySet()) {
			downloadManager.forceRemoveDownloadedFile(key);
		}
		
		pendingRequests.clear();
		
		if (runnedRequest!=null){
			downloadManager.forceRemoveDownloadedFile(runnedRequest.getPackageName());
			runnedRequest=null;
		}
		
		saveLocalData();
	}

	public synchronized void startNext() {
		checkCurrentDownloadStatus();

		if (runnedRequest == null) {
			if (pendingRequests.size()>0){
				// The map's iteration order, not the order of arrival, decides which request
				// starts next.
				String key = pendingRequests.keySet().iterator().next();
				DownloadRequest downloadRequest = pendingRequests.get(key);

				pendingRequests.remove(key);
				runnedRequest = downloadRequest;

				downloadManager.enqueueHack(runnedRequest);
			} else {
				runnedRequest = null;
			}
		}
	}

	private void checkCurrentDownloadStatus() {
        // With no app row the request stays running. getDownloadStatus reports success when the
        // provider has no row for the ID, so a removed download also frees the slot.
        if (runnedRequest!=null){
            App app = MyAppsTable.getAppByPackage(context, runnedRequest.getPackageName());
            
            if (app != null) {
	            int status = downloadManager.getDownloadStatus(context, app.getDownloadId());
	
	            switch (status) {
	            case DownloadManager.STATUS_SUCCESSFUL:
	                runnedRequest=null;
	                break;
	
	            case DownloadManager.STATUS_FAILED:
	                runnedRequest=null;
	                MyAppsTable.updateAppState(context, app.getPackageName(), AppStateEnum.DOWNLOAD_FAILED, true);
	                break;
	            }
            }
        }
    }

	private void saveLocalData() {
		PreferencesHelper.saveDownloadQueue(context, runnedRequest, pendingRequests);
	}

	private void loadLocalData() {
		runnedRequest=PreferencesHelper.loadDownloadQueue(context, runnedRequest, pendingRequests);
	}
	
	/**
	 * The running request counts as one, so one running plus two pending gives 3.
	 */
	public long getDownloadsCount() {
		long downloadsCount = 0;
		
		if (runnedRequest!=null) {
			downloadsCount++;
		}
		
		if (pendingRequests!=null) {
			downloadsCount+=pendingRequests.size();
		}
		
		return downloadsCount;
	}
}
