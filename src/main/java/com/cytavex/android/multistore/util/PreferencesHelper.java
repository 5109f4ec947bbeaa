/*
 * Keeps the store client's persistent state in a private preferences file: update flags, server
 * URLs, notification timestamps and the download queue. It also reads user notification and
 * network choices from the app's default preferences. Getters and setters for each value are
 * linked only by the shared key strings. Writes use apply, so later reads in this process see them
 * at once while the disk write happens in the background. saveDownloadQueue flattens the queue
 * into numbered slots and loadDownloadQueue rebuilds it, so the two must agree on the count key
 * and the slot layout.
 */
package com.cytavex.android.multistore.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.download.DownloadRequest;
import com.cytavex.android.multistore.net.NetworkHelper;

import java.util.Map;

public class PreferencesHelper {

    private static final String TAG = PreferencesHelper.class.getName();
    /**
     * The file is named after the fully qualified class name, so renaming or moving this class
     * switches to a new, empty file.
     */
    private static final String PREFS_NAME = PreferencesHelper.class.getName();

    /**
     * Returns 0 until setFirstStartTime has stored a value.
     */
    public static long getFirstStartTime(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong("FIRST_APP_START_TIME", 0);
    }

    public static void setFirstStartTime(Context context, long firstStartTime) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong("FIRST_APP_START_TIME", firstStartTime).apply();
    }

    public static int getLastAvailbaleVersion(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("APP_LAST_AVAILABLE_VERSION", 0);
    }

    public static void setLastAvailableVersion(Context context, int value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("APP_LAST_AVAILABLE_VERSION", value).apply();
    }

    public static String getUpdateUrl(Context context) {
        // Null means no update URL has been stored.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("APP_UPDATE_URL", null);
    }

    public static void setUpdateUrl(Context context, String updateUrl) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("APP_UPDATE_URL", updateUrl).apply();
    }

    public static boolean isStoreInUpdate(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("APP_IN_UPDATE", false);
    }

    public static void setStoreUpdateState(Context context, boolean isInUpdate) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("APP_IN_UPDATE", isInUpdate).apply();
    }

    public static boolean isAppDownloading(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("APP_DOWNLOADING", false);
    }

    public static void setDownloadingStatus(Context context, boolean isInDownloadin) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("APP_DOWNLOADING", isInDownloadin).apply();
    }
    
    public static void setUrlListMyApps(Context ctx, String url) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("APP_URL_LIST_MYAPPS", url).apply();
    }

    /**
     * Until a URL is stored, this getter and the other URL getters below return the matching
     * NetworkHelper default. Storing null removes the key, which brings the default back.
     */
    public static String getUrlListMyApps(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("APP_URL_LIST_MYAPPS", NetworkHelper.DEFAULT_SERVER_MY_APPS);
    }    
    
    public static void setUrlListWizard(Context ctx, String url) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("APP_URL_LIST_WIZARD", url).apply();
    }

    public static String getUrlListWizard(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("APP_URL_LIST_WIZARD", NetworkHelper.DEFAULT_SERVER_WIZARD);
    }
    
    public static void setUrlListFeatured(Context ctx, String url) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("APP_URL_LIST_FEATURED", url).apply();
    }

    public static String getUrlListFeatured(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("APP_URL_LIST_FEATURED", NetworkHelper.DEFAULT_SERVER_FEATURED);
    }    
    
    public static void setUrlInfoApp(Context ctx, String url) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("APP_URL_INFO", url).apply();
    }

    public static String getUrlInfoApp(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("APP_URL_INFO", NetworkHelper.DEFAULT_SERVER_APP_INFO);
    }    
    
    public static void setUrlSendStatus(Context ctx, String url) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("APP_URL_SEND_STATUS", url).apply();
    }

    public static String getUrlSendStatus(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("APP_URL_SEND_STATUS", NetworkHelper.DEFAULT_SERVER_SEND_STATUS);
    } 
    
    public static void setUrlNotify(Context ctx, String url) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("APP_URL_NOTIFY", url).apply();
    }

    public static String getUrlNotify(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("APP_URL_NOTIFY", NetworkHelper.DEFAULT_SERVER_NOTIFY);
    }
    
    public static void setNotifsAppUpdateUpdated(Context ctx) {       
        SharedPreferences.Editor settingsEditor = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Stamps the current wall-clock time in milliseconds. The getter returns 0 if it was never
        // stamped, so any elapsed-time check sees a very large gap on first run.
        settingsEditor.putLong("NOTIFS_LAST_APP_UPDATE_TIME", System.currentTimeMillis()).apply();
    }
    
    public static long getNotifsAppUpdateTime(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong("NOTIFS_LAST_APP_UPDATE_TIME", 0);
    }    
    
    public static void setNotifsUpdated(Context ctx) {
        SharedPreferences.Editor settingsEditor = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        settingsEditor.putLong("NOTIFS_LAST_UPDATE_TIME", System.currentTimeMillis()).apply();
    }
    
    public static long getNotifsUpdateTime(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong("NOTIFS_LAST_UPDATE_TIME", 0);
    }    
    
    /**
     * Slot 0 holds the running request and slots 1 to n hold the queued ones in the map's
     * iteration order. With one running request and two queued ones the count is 3. When
     * runnedRequest is null the count is written as 0, so a later load restores an empty queue
     * even though the queued slots were written.
     */
    public static void saveDownloadQueue(Context ctx, DownloadRequest runnedRequest, Map<String,DownloadRequest> requests) {        
        SharedPreferences.Editor settingsEditor = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (runnedRequest != null)
            runnedRequest.writeToPrefs(settingsEditor, 0);

        settingsEditor.putInt("DOWNLOAD_REQUEST_COUNT", runnedRequest != null ? (1 + requests.size()) : 0);        
        int i = 1;
        for (DownloadRequest r : requests.values()) {
            r.writeToPrefs(settingsEditor, i++);
        }
        // Slots left over from an earlier, larger save stay in the file but are never read,
        // because loading stops at the stored count.
        settingsEditor.apply();
    }
    
    public static DownloadRequest loadDownloadQueue(Context ctx, DownloadRequest runnedResult, Map<String,DownloadRequest> queuedRequests) {
        DownloadRequest runnedRequest = null;

        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        int totalRequests = settings.getInt("DOWNLOAD_REQUEST_COUNT", 0);
        if (totalRequests > 0) {
            // Slot 0 is the returned request; with a stored count of 0 the method returns null.
            runnedRequest = DownloadRequest.readFromPrefs(settings, 0);
        }
        // The caller's map is emptied even when nothing is stored, so it ends up matching the
        // saved queue.
        queuedRequests.clear();
        if (totalRequests > 1) {                        
            
            // With a count of 3, slots 1 and 2 are read. Entries with the same package name
            // overwrite each other, and the later slot wins.
            for (int i = 1; i < totalRequests; i++) {
                DownloadRequest r = DownloadRequest.readFromPrefs(settings, i);
                queuedRequests.put(r.getPackageName(), r);
            }
            
        } 

        return runnedRequest;
    }

    public static boolean isNotifyNewApps(Context context) {
        return readBoolPref(context, context.getString(R.string.pi_bool_store_news));
    }

    public static boolean isSelfUpdateOnlyByFiWi(Context context) {
        return readBoolPref(context, context.getString(R.string.pi_bool_by_fi_wi));
    }

    public static boolean isNotifyUpdates(Context context) {
        return readBoolPref(context, context.getString(R.string.pi_bool_my_apps_updates));
    }

    public static boolean isNotifyNews(Context context) {
        return readBoolPref(context, context.getString(R.string.pi_bool_news));
    }

    /**
     * A missing key reads as true, so each of these user options counts as enabled until false is
     * stored under its resource-named key.
     */
    private static boolean readBoolPref(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(key, true);
    }
}
