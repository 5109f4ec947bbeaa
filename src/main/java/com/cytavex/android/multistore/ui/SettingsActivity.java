/*
 * Hosts SettingsFragment straight in the window's content view; startForResult opens it so the
 * calling activity gets onActivityResult with its request code when the screen closes.
 */
package com.cytavex.android.multistore.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cytavex.android.multistore.ui.fragment.SettingsFragment;

/**
 * Shows the store's settings (SettingsFragment), which PreferencesHelper reads.
 */
public class SettingsActivity extends StoreBaseActivity {

    public static void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SettingsActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so replacing again
        // would only rebuild it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
