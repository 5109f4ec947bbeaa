/*
 * Lets the platform's own DownloadManager run on the host instead of Robolectric's shadow, which
 * keeps requests of its own: so DownloadManager reads and writes the download provider
 * (DownloadsProvider), as on a device. A shadow without implementations runs the real code.
 */
package host;

import android.app.DownloadManager;

import org.robolectric.annotation.Implements;

@Implements(DownloadManager.class)
public class PlatformDownloadManager {
}
