/*
 * Reads and writes a few app settings in the default shared preferences of the given Context: the
 * active account name, a device id, a start flag and a help-message flag. Each setter opens an
 * editor, stores one value and calls commit, which writes synchronously before returning.
 */
package com.cytavex.android.worklib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {

    public static final String IS_START = "is_start";
    public static final String SHOW_CHANGE_HELP_MESSAGE = "SHOW_CHANGE_HELP_MESSAGE";
    public static final String ACTIVE_ACOUNT_NAME = "ACTIVE_ACCOUNT_NAME";
    public static final String DEVICE_ID = "deviceId";

    public static void setActiveAccountName(Context c, String name) {
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(c).edit();
        pref.putString(ACTIVE_ACOUNT_NAME, name);
        pref.commit();
    }

    public static String getActiveAccountName(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(ACTIVE_ACOUNT_NAME, null);
    }

    /**
     * Only which == 0 maps to a key; any other value stores nothing, though commit still runs.
     */
    public static void setShowHelpMassage(int which, boolean ch, Context c) {
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(c).edit();
        switch (which) {
            case 0:
                pref.putBoolean(SHOW_CHANGE_HELP_MESSAGE, ch);
                break;
        }
        pref.commit();
    }

    /**
     * Returns true both when the flag was never stored and for any which other than 0, so a
     * message counts as available unless it was switched off.
     */
    public static boolean isMessageAvailable(int which, Context c) {
        boolean ret = true;
        switch (which) {
            case 0:
                ret = PreferenceManager.getDefaultSharedPreferences(c).getBoolean(SHOW_CHANGE_HELP_MESSAGE, true);
                break;
        }

        return ret;
    }

    public static void setIsStart(Context c, boolean val) {
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(c).edit();
        pref.putBoolean(IS_START, val);
        pref.commit();
    }

    /**
     * Defaults to true until setIsStart stores a value.
     */
    public static boolean isStart(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(IS_START, true);
    }
    
    public static void setDeviceId(Context ctx,String id) {
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        pref.putString(DEVICE_ID, id);
        pref.commit();
    }
    
    /**
     * Returns null until setDeviceId has stored an id; ProceedCenter checks for that null to
     * decide whether to save one.
     */
    public static String getDeviceId(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(DEVICE_ID, null);
    }
}
