package com.cytavex.android.multistore.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.cytavex.android.worklib.net.NetUtils;

/**
 * Process-wide facts about the running app, set up once by StoreApplication.
 */
public class AppUtils {

    /**
     * The one setting that points the app at other servers than the ones the code names: a
     * system property holding a base address, e.g. "http://127.0.0.1:8080". The store catalogue
     * is then asked under base + "/ws/mstore/apps" and the shop server at base +
     * "/remote-api-json". Unset, the named addresses stay.
     */
    public static final String SERVER = "multistore.server";

    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
        if (System.getProperty(SERVER) != null) {
            NetUtils.setTestingURL(System.getProperty(SERVER) + "/remote-api-json");
        }
    }

    /**
     * The base address of the store catalogue server, or the given default when SERVER is unset.
     */
    public static String getServer(String defaultServer) {
        return System.getProperty(SERVER, defaultServer);
    }

    /**
     * True when the app was built debuggable. False before init.
     */
    public static boolean isDebugMode() {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
