/*
 * Exercises the image loader library against the test store server. It covers a first load, reuse
 * of the same drawable on a second request, a copy kept on storage, and a view asked for two
 * addresses in turn. It also covers an address that fails.
 */
package com.cytavex.android.multistore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cytavex.android.multistore.util.AppUtils;
import com.galraRex.mylib.imageloader.ContentManager;
import com.galraRex.mylib.imageloader.DreamImageLoader;
import com.galraRex.mylib.imageloader.ImageStorage;

import org.junit.Test;

import host.Host;

/** The image loader library */
public class ImageLoaderTest extends StoreTest {

    @Test
    public void aPictureIsLoadedCachedKeptOnStorageAndABadAddressLeavesTheView() throws Exception {
        String files = System.getProperty(AppUtils.SERVER) + "/ws/mstore/apps/files/";
        DreamImageLoader.initAll(Host.app());
        ImageView view = new ImageView(Host.app());
        ProgressBar bar = new ProgressBar(Host.app());
        DreamImageLoader.getImage(files + "notes-1.png", view, bar, 1);
        Host.waitFor(() -> shown(view) != null);
        // The picture is 200 pixels tall. Its progress bar is hidden once the image is shown.
        assertEquals(200, shown(view).getHeight());
        assertEquals(View.GONE, bar.getVisibility());

        ImageView again = new ImageView(Host.app());
        DreamImageLoader.getImage(files + "notes-1.png", again, new ProgressBar(Host.app()), 1);
        // The same address yields the identical drawable object at once, with no wait, so it is
        // served from memory.
        assertTrue(shown(again) == shown(view));

        String icon = files + "chess-icon.png";
        ImageView iconView = new ImageView(Host.app());
        DreamImageLoader.getImage(icon, iconView, new ProgressBar(Host.app()), 4);
        // With 4 as the last argument, the test expects the file on storage, keyed by the
        // address's hashCode.
        Host.waitFor(() -> shown(iconView) != null && ContentManager.isFileExist(icon.hashCode()));
        assertNotNull(ImageStorage.getImageFromCard(icon.hashCode()));

        ImageView moved = new ImageView(Host.app());
        DreamImageLoader.getImage(files + "notes-2.png", moved, new ProgressBar(Host.app()), 1);
        // Both requests target one view, and the later address must win. The sleep and settle give
        // a late notes-2 result time to arrive.
        DreamImageLoader.getImage(files + "notes-1.png", moved, new ProgressBar(Host.app()), 1);
        Thread.sleep(500);
        Host.settle();
        assertTrue(shown(moved) == shown(view));

        ImageView bad = new ImageView(Host.app());
        ProgressBar badBar = new ProgressBar(Host.app());
        DreamImageLoader.getImage(files + "missing.png", bad, badBar, 1);
        Thread.sleep(500);
        Host.settle();
        // A missing file leaves the view empty and its progress bar still visible.
        assertNull(shown(bad));
        assertEquals(View.VISIBLE, badBar.getVisibility());
    }
}
