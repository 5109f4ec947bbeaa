/*
 * The start command (see README): starts the stand-in servers, lets Robolectric create the app,
 * launches its launcher activity as Android does, lets it run, and saves a PNG of each screen it
 * shows under target/screens.
 */
package host;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PlatformDownloadManager.class, PlatformContentResolver.class})
public class StoreHost {

    /** How long the app runs, in milliseconds, unless -Dstore.run says otherwise */
    private static final long RUN = Long.getLong("store.run", 8000);

    @BeforeClass
    public static void servers() throws Exception {
        StubServers.start();
    }

    @Test
    public void start() throws Exception {
        HostEnvironment.setUp();
        HostEnvironment.signIn("reader@example.com", "secret1");
        Activity shown = Host.launch();
        int screens = 0;
        long end = System.currentTimeMillis() + RUN;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Activity top = Host.settle();
            if (top != shown && shown != null) {
                save(shown, ++screens);
            }
            shown = top;
        }
        if (shown != null) {
            save(shown, ++screens);
        }
    }

    private static void save(Activity activity, int number) throws Exception {
        File file = new File("target/screens", String.format("%02d-%s.png", number, activity.getClass().getSimpleName()));
        Host.screenshot(activity, file);
        System.out.println("screen shown: " + file);
    }
}
