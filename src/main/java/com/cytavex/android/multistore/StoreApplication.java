/*
 * Sets up process-wide services when the app process starts and exposes them through static
 * getters. The constructor sets the purchase component's app type, and onCreate then records the
 * first launch time and builds one shared HTTP client. It wraps that client in a Volley request
 * queue with a bitmap LRU image cache, creates the download manager and refreshes notification
 * info. The static getters other than getHttpClient return null until onCreate has run.
 */
package com.cytavex.android.multistore;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.cytavex.android.multistore.download.LocalDownloadManager;
import com.cytavex.android.multistore.net.NetworkHelper;
import com.cytavex.android.multistore.service.NetworkService;
import com.cytavex.android.multistore.util.AppUtils;
import com.cytavex.android.multistore.util.BitmapLruCache;
import com.cytavex.android.multistore.util.PreferencesHelper;
import com.cytavex.android.worklib.BuyingCenter;

import org.apache.http.client.HttpClient;

public class StoreApplication extends Application {
    @SuppressWarnings("unused")
    private static final String TAG = StoreApplication.class.getName();

    private static Context context;
    private static HttpClient client;
    private static RequestQueue queue;
    private static LocalDownloadManager downloadManager;
    private static ImageLoader imageLoader;
    private BuyingCenter buyingCenter;

    public StoreApplication() {
        super();
        this.buyingCenter = BuyingCenter.getInstance();
        // Runs in the constructor, before onCreate, so the purchase component has its app type
        // before anything in onCreate runs.
        this.buyingCenter.initWithAppType(BuyingCenter.APP_TYPE.MultiStore);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A stored value of 0 means no start time has been saved yet, so the current time is
        // written only on the first launch and kept afterwards.
        if (PreferencesHelper.getFirstStartTime(StoreApplication.this) == 0) {
            PreferencesHelper.setFirstStartTime(StoreApplication.this, System.currentTimeMillis());
        }
        context = getApplicationContext();
        // Goes through the lazy getter, so a client already created by an earlier getHttpClient
        // call is reused rather than replaced; that same client then backs the Volley stack below.
        client = getHttpClient();
        AppUtils.init(context);

        HttpClientStack clientStack = new HttpClientStack(client);
        queue = Volley.newRequestQueue(this, clientStack);
        imageLoader = new ImageLoader(queue, new BitmapLruCache());
        downloadManager = new LocalDownloadManager(getApplicationContext());

        NetworkService.updateNotificationsInfo(StoreApplication.this);

    }

    /**
     * Creates the client on the first call and returns the same instance afterwards; unlike the
     * other getters it works even before onCreate.
     */
    public static HttpClient getHttpClient() {
        if (null == client)
            client = NetworkHelper.createHTTPClient();
        return client;
    }

    public static RequestQueue getRequestQueue() {
        return queue;
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    public static LocalDownloadManager getDownloadManager() {
        return downloadManager;
    }

    public static Context getContext() {
        return context;
    }

}
