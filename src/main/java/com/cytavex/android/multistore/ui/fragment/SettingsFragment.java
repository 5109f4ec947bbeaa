/*
 * Shows the general settings screen by loading preferences from the pref_general XML resource into
 * a PreferenceFragment.
 */
package com.cytavex.android.multistore.ui.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.cytavex.android.multistore.R;

public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	addPreferencesFromResource(R.xml.pref_general);
    }
}
