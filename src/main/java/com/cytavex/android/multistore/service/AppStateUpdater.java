/*
 * Records an app state against a download id in MyAppsTable, off the main thread. updateAppState
 * packs the state as its enum name and starts this IntentService, which handles each intent in
 * turn on its worker thread. The state is written only for a non-zero id.
 */
package com.cytavex.android.multistore.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.cytavex.android.multistore.db.entity.MyAppsTable;
import com.cytavex.android.multistore.entity.AppStateEnum;

public class AppStateUpdater extends IntentService {

    private static final String TAG = AppStateUpdater.class.getName();

    private static final String ACTION_UPDATE_APP_STATE = TAG + ".ACTION_UPDATE_APP_STATE";
    private static final String BUNDLE_DOWNLOAD_ID = TAG + ".BUNDLE_DOWNLOAD_ID";
    private static final String BUNDLE_APP_STATE = TAG + ".BUNDLE_APP_STATE";

    public AppStateUpdater() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        long downloadId = intent.getLongExtra(BUNDLE_DOWNLOAD_ID, 0L);

        // Parsed before the action is checked, so a missing or unknown state name throws even for
        // an unsupported action.
        AppStateEnum appState = AppStateEnum.valueOf(intent.getStringExtra(BUNDLE_APP_STATE));

        if (ACTION_UPDATE_APP_STATE.equals(action)) {
            // actualize app state
            if (downloadId != 0L) {
                // A zero id, which is also the default when the extra is absent, is skipped.
                MyAppsTable.updateAppStateDownloadId(getApplicationContext(), downloadId, appState);
            }
        } else {
			// unsupported action
			throw new UnsupportedOperationException(action + " unsupported action");
		}
    }

    public static void updateAppState(Context context, AppStateEnum appState, long downloadId) {
		Intent intent = new Intent(context, AppStateUpdater.class);
		intent.setAction(ACTION_UPDATE_APP_STATE);
		intent.putExtra(BUNDLE_DOWNLOAD_ID, downloadId);
        intent.putExtra(BUNDLE_APP_STATE, appState.name());
		context.startService(intent);
	}
}
