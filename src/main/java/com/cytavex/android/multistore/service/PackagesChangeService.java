/*
 * Keeps MyAppsTable in step with package installs and removals by handling them on an
 * IntentService worker thread. packageChanged packs the package name and an added or removed
 * action into an intent and starts the service, dropping null names. onHandleIntent sets the row
 * to INSTALLED or NOT_INSTALLED; for an install it then reads the row back and shows the install
 * notification. When the changed package is this app itself, the stored store-update flag is
 * cleared after either action.
 */
package com.cytavex.android.multistore.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.cytavex.android.multistore.db.entity.MyAppsTable;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.util.NotificationHelper;
import com.cytavex.android.multistore.util.PreferencesHelper;

public class PackagesChangeService extends IntentService {

	private static final String TAG = PackagesChangeService.class.getName();

	// ==============================================================================
	// PackagesChangeService API
	// ==============================================================================

	public static void packageChanged(final Context context, final String packName,
			final boolean isRemoved) {
		// With a null name no service is started at all.
		if (packName != null) {
			final Intent service = new Intent(context, PackagesChangeService.class);
			service.setAction(isRemoved ? ACTION_PACKAGE_REMOVED : ACTION_PACKAGE_ADDED);
			service.putExtra(PACKAGE_NAME, packName);
			context.startService(service);
		}
	}

	private static final String ACTION_PACKAGE_ADDED = (TAG + ".ACTION_PACKAGE_ADDED");
	private static final String ACTION_PACKAGE_REMOVED = (TAG + ".ACTION_PACKAGE_REMOVED");
	/**
	 * Extra key, prefixed with the class name like the actions.
	 */
	private static final String PACKAGE_NAME = (TAG + ".PACKAGE_NAME");

	// ==============================================================================
	// IntentService overrides
	// ==============================================================================

	public PackagesChangeService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String action = intent.getAction();
		// Null if the intent lacks the extra; the final name comparison is then false.
		final String packName = intent.getStringExtra(PACKAGE_NAME);
		if (ACTION_PACKAGE_ADDED.equals(action)) {
			MyAppsTable.updateAppState(getApplicationContext(), packName,
					AppStateEnum.INSTALLED, true);
			// Read after the state update, so the notification gets the row as just written.
			App app = MyAppsTable.getAppByPackage(getApplicationContext(), packName);
			NotificationHelper.showInstallNotification(getApplicationContext(), app, 0);
		} else if (ACTION_PACKAGE_REMOVED.equals(action)) {
			MyAppsTable.updateAppState(getApplicationContext(), packName,
					AppStateEnum.NOT_INSTALLED, true);
		} else {
			// An unknown action throws before the self-package check below runs.
			throw new UnsupportedOperationException(action + " unsupported action");
		}
		// Runs for both additions and removals of this app's own package.
		if (getApplicationContext().getPackageName().equals(packName)) {
			PreferencesHelper.setStoreUpdateState(getApplicationContext(), false);
		}
	}
}
