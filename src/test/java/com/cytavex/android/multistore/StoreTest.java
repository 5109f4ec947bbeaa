package com.cytavex.android.multistore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;
import host.HostEnvironment;
import host.PlatformContentResolver;
import host.PlatformDownloadManager;
import host.StubServers;

/**
 * Runs the app on the host against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlatformDownloadManager.class, PlatformContentResolver.class})
public abstract class StoreTest {

    @BeforeClass
    public static void servers() throws Exception {
        StubServers.start();
    }

    @Before
    public void host() {
        HostEnvironment.setUp();
    }

    /** Nothing the app started is left to run into the next test. */
    @After
    public void quiet() {
        Host.quiet();
        Host.closeAll();
    }

    /** Launches the app and waits for the main screen's first list */
    protected static Activity launchMain() {
        Host.launch();
        return Host.waitFor(() -> Host.top() instanceof com.cytavex.android.multistore.ui.MainActivity
                && list(Host.top()).getCount() > 0);
    }

    /**
     * While held, the app's requests to the store wait in its queue. The details screen asks the
     * store again as the buying screen closes: a real server answers after the download queue has
     * written the app's row, the stand-in can answer before it, and the answer's state then wins.
     */
    protected static void holdAnswers(boolean hold) {
        if (hold) {
            StoreApplication.getRequestQueue().stop();
        } else {
            StoreApplication.getRequestQueue().start();
        }
    }

    protected static AbsListView list(Activity activity) {
        return (AbsListView) activity.findViewById(R.id.lv_apps);
    }

    protected static AbsListView list(View view) {
        return (AbsListView) view.findViewById(R.id.lv_apps);
    }

    /** The picture an image view shows, or null while it shows none */
    protected static Bitmap shown(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** The colour in the middle of the picture an image view shows, 0 while it shows none */
    protected static int colour(View image) {
        Bitmap picture = shown((ImageView) image);
        return picture == null ? 0 : picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }
}
