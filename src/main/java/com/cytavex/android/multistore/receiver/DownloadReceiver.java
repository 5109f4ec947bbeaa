/*
 * Handles broadcasts about downloads made by the system DownloadManager and by the app's own
 * download code. A completed download is looked up by its id. Success starts installation through
 * InstallService; failure marks the app DOWNLOAD_FAILED, removes the file and clears the store
 * update flag. A click on the download notification opens the splash screen.
 */
package com.cytavex.android.multistore.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.cytavex.android.multistore.StoreApplication;
import com.cytavex.android.multistore.download.LocalDownloadManager;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.service.AppStateUpdater;
import com.cytavex.android.multistore.service.InstallService;
import com.cytavex.android.multistore.ui.SplashActivity;
import com.cytavex.android.multistore.util.PreferencesHelper;

public class DownloadReceiver extends BroadcastReceiver {

	private static final String TAG = DownloadReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Defaults to 0 when the broadcast carries no id.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

			DownloadManager.Query downloadQuery = new DownloadManager.Query();
			downloadQuery.setFilterById(downloadId);
			DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			Cursor c = manager.query(downloadQuery);
			if (c != null) {
				try {
					// The query filters on a single id, so only the first row is read; an empty
					// cursor skips straight to clearing the downloading flag.
					if (c.moveToFirst()) {

						int downloadStatus = LocalDownloadManager.checkDownloadStatus(c, context);
						String localFilePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

						if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
							InstallService.startInstall(context, localFilePath, downloadId);

						} else if (downloadStatus == DownloadManager.STATUS_FAILED) {

							AppStateUpdater.updateAppState(context, AppStateEnum.DOWNLOAD_FAILED, downloadId);

							StoreApplication.getDownloadManager().removeDownloadedFile(downloadId);

							PreferencesHelper.setStoreUpdateState(context, false);
						}
					}
				} finally {
					// Closed in finally so the cursor is released even if reading a column throws.
					c.close();
				}
			}

			// Cleared for every completed-download broadcast, whatever the outcome and whether or
			// not a row was found.
			PreferencesHelper.setDownloadingStatus(context, false);

		} else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
			Intent activityIntent = SplashActivity.getIntentForNotification(context, false, true, null, 0);
			// NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP brings an
			// existing instance forward and closes the activities above it.
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(activityIntent);

		} else if (LocalDownloadManager.ACTION_DOWNLOAD_COMPLETED.equals(action)){
			AppStateUpdater.updateAppState(context, AppStateEnum.DOWNLOAD_FAILED, downloadId);
		}
	}

	// emulate DownloadManager completed action
	public static final void downloadFailHack(Context context, int errorCode){
		// Broadcasts the app-defined action handled in the last branch of onReceive, with the
		// error code as an extra.
		Intent intent = new Intent(LocalDownloadManager.ACTION_DOWNLOAD_COMPLETED);
		intent.putExtra(LocalDownloadManager.DOWNLOAD_ERROR_CODE, errorCode);
		context.sendBroadcast(intent);
	}
}
