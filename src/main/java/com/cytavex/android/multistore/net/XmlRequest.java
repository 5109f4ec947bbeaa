/*
 * Fetches the app catalogue as XML through Volley and turns it into a list of App objects, working
 * out each app's install state on the parsing thread. parseNetworkResponse first indexes the
 * device's installed packages by package name and then parses the feed. For each app it merges in
 * the row stored by MyAppsTable, compares the feed and installed version codes, and writes the
 * resulting state back to the table. Headers and params both come from NetworkHelper using the
 * stored context, which is dropped once parsing ends.
 */
package com.cytavex.android.multistore.net;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cytavex.android.multistore.db.entity.MyAppsTable;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.util.xml.FeedParser;
import com.cytavex.android.multistore.util.xml.XmlPullFeedParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlRequest extends BaseRequest<List<App>> {

    private static final String TAG = XmlRequest.class.getName();
    private Context appContext;

    private XmlRequest(Context context, int method, String requestUrl, String requestBody, Response.Listener<List<App>> listener, Response.ErrorListener errorListener) {
        super(method, requestUrl, requestBody, listener, errorListener);
        this.appContext = context;
    }

    public XmlRequest(Context context, String link, String requestBody, Response.Listener<List<App>> listener, Response.ErrorListener errorListener) {
        // A null body makes a GET; any other body, even an empty string, makes a POST.
        this(context, requestBody == null ? Method.GET : Method.POST, link, requestBody, listener, errorListener);
    }


    /**
     * Passing some request headers
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return NetworkHelper.generateHeaderMap(appContext);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // The same NetworkHelper map used for the headers is also offered as the form parameters.
        return NetworkHelper.generateHeaderMap(appContext);
    }

    @Override
    protected Response<List<App>> parseNetworkResponse(NetworkResponse response) {
        try {

            // Keyed by package name so each feed entry is matched by lookup instead of by scanning
            // the installed list.
            Map<String, PackageInfo> systemApks = new HashMap<String, PackageInfo>();
            List<PackageInfo> installedPackages = appContext.getPackageManager().getInstalledPackages(0);

            for (PackageInfo packageInfo : installedPackages) {
                systemApks.put(packageInfo.packageName, packageInfo);
            }

            String responseText = new String(response.data, "utf-8");

            FeedParser feedParser = new XmlPullFeedParser(responseText);

            List<App> apps = feedParser.parse();
            for (App app : apps) {
                App fromDb = MyAppsTable.getAppByPackage(appContext, app.getPackageName());

                if (fromDb != null) {
                    // A stored transient state wins over the device: an app still downloading,
                    // installing or uninstalling keeps that state and its download id, and its row
                    // is left untouched.
                    switch (fromDb.getAppState()) {
                        case DOWNLOADING:
                        case INSTALLING:
                        case UNINSTALLING:
                            app.setAppState(fromDb.getAppState());
                            app.setDownloadId(fromDb.getDownloadId());
                            continue;
                        default: {
                            PackageInfo packageInfo = systemApks.get(app.getPackageName());
                            AppStateEnum appState;
                            if (packageInfo != null) {
                                // Example: feed version 12 against installed 10 gives
                                // UPDATE_AVAILABLE; 10 against 10, or 9 against 10, gives
                                // INSTALLED.
                                if (app.getVersionCode() > packageInfo.versionCode) {
                                    appState = AppStateEnum.UPDATE_AVAILABLE;
                                } else {
                                    appState = AppStateEnum.INSTALLED;
                                }
                            } else {
                                appState = AppStateEnum.NOT_INSTALLED;
                            }
                            app.setDownloadId(fromDb.getDownloadId());
                            app.setAppState(appState);
                            MyAppsTable.updateAppState(appContext, app.getPackageName(), appState);
                            continue;
                        }
                    }
                }

                // Apps with no stored row get their state from the device alone, and installed
                // ones are inserted into the table.
                if (systemApks.containsKey(app.getPackageName())) {
                    app.setAppState(app.getVersionCode() > systemApks.get(app.getPackageName()).versionCode ? AppStateEnum.UPDATE_AVAILABLE : AppStateEnum.INSTALLED);
                    MyAppsTable.insertNewApp(appContext, app, false);
                } else {
                    app.setAppState(AppStateEnum.NOT_INSTALLED);
                    // Apps that are not installed are only stored when mRequestBody is non-null.
                    if (mRequestBody != null) {
                        MyAppsTable.insertNewApp(appContext, app, false);
                    }
                }
            }

            return Response.success(apps, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } finally {
            // Runs after both the success and the error return, so the request keeps no reference
            // to the context once its response is handled.
            appContext = null;
        }
	}
}
