/*
 * Shows a spinner while one Volley request fetches the store configuration, then opens the store
 * and finishes, whether the answer is a configuration, null or an error. A configuration is
 * written to PreferencesHelper by keep before the store opens, so the screens started next read
 * the new addresses. The extras set by getIntentForNotification decide which screen, if any, is
 * stacked on top of MainActivity.
 */
package com.cytavex.android.multistore.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cytavex.android.multistore.StoreApplication;
import com.cytavex.android.multistore.entity.ConfigMultiStore;
import com.cytavex.android.multistore.net.NetworkHelper;
import com.cytavex.android.multistore.util.PreferencesHelper;

/**
 * The launcher: loads the store's configuration, keeps the addresses it gives, and opens the main
 * screen, or the screen a notification leads to on top of it. Without a configuration the stored
 * or default addresses stay.
 */
public class SplashActivity extends Activity {

    /**
     * The class name prefixes each extra key below.
     */
    private static final String TAG = SplashActivity.class.getName();
    private static final String SHOW_DETAILS = TAG + ".SHOW_DETAILS";
    private static final String SHOW_MY_APPS = TAG + ".SHOW_MY_APPS";
    private static final String PACKAGE_NAME = TAG + ".PACKAGE_NAME";
    private static final String VERSION_CODE = TAG + ".VERSION_CODE";

    /**
     * Opens the store, then the details of the given app (showDetails) or My apps (showMyApps).
     */
    public static Intent getIntentForNotification(Context context, boolean showDetails, boolean showMyApps, String packageName, int versionCode) {
        // All four extras are always written; openStore checks SHOW_DETAILS before SHOW_MY_APPS,
        // so when both are true only the details open.
        return new Intent(context, SplashActivity.class)
                .putExtra(SHOW_DETAILS, showDetails)
                .putExtra(SHOW_MY_APPS, showMyApps)
                .putExtra(PACKAGE_NAME, packageName)
                .putExtra(VERSION_CODE, versionCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        // The listeners are field initializers, which run in the constructor before onCreate, so
        // they are already set when the request is queued.
        StoreApplication.getRequestQueue().add(NetworkHelper.requestMultiStoreConfig(this, configListener, errorListener));
    }

    private Response.Listener<ConfigMultiStore> configListener = new Response.Listener<ConfigMultiStore>() {
        @Override
        public void onResponse(ConfigMultiStore config) {
            // A null configuration is handled like a failure: the stored addresses are left as
            // they are.
            if (config != null) {
                keep(config);
            }
            openStore();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            openStore();
        }
    };

    /**
     * An address the configuration leaves out goes back to its default.
     */
    private void keep(ConfigMultiStore config) {
        PreferencesHelper.setUrlListFeatured(this, config.getUrlListFeatured());
        PreferencesHelper.setUrlListWizard(this, config.getUrlListWizard());
        PreferencesHelper.setUrlListMyApps(this, config.getUrlListMyApps());
        PreferencesHelper.setUrlInfoApp(this, config.getUrlInfoApp());
        PreferencesHelper.setUrlSendStatus(this, config.getUrlSendSatusApp());
        PreferencesHelper.setUrlNotify(this, config.getUrlNotify());
        PreferencesHelper.setUpdateUrl(this, config.getUpdateUrl());
        // Integer.parseInt also throws NumberFormatException for a null string, so an absent
        // version is caught here as well as a malformed one.
        try {
            PreferencesHelper.setLastAvailableVersion(this, Integer.parseInt(config.getVresionMultiStore()));
        } catch (NumberFormatException e) {
            // no version given: the last one stays
        }
    }

    private void openStore() {
        Intent main = MainActivity.generateStartIntent(this);
        Intent extras = getIntent();
        // Example: a tap on an install notification arrives with SHOW_DETAILS true and the package
        // name, so the stack becomes MainActivity under AppDetailsActivity, and Back from the
        // details lands on the main screen; a missing version code reads as 0.
        if (extras.getBooleanExtra(SHOW_DETAILS, false)) {
            startActivities(new Intent[]{main, AppDetailsActivity.getAppDetailsIntent(this,
                    extras.getStringExtra(PACKAGE_NAME), extras.getIntExtra(VERSION_CODE, 0))});
        } else if (extras.getBooleanExtra(SHOW_MY_APPS, false)) {
            startActivities(new Intent[]{main, new Intent(this, MyAppsActivity.class)});
        } else {
            startActivity(main);
        }
        // The splash finishes in every branch, so Back from the opened screens does not return to
        // it.
        finish();
    }
}
