/*
 * Drives the store's download and install flow from the details screen. Each test runs with a
 * signed-in user and with the store server holding downloads until a test releases them. Tests
 * accept permissions through the shared download helper. They then wait on the screen's labels,
 * the app's My Apps row state and the posted notification, and release the hold when they want the
 * flow to finish. The last two tests call the install service and the saved download queue
 * directly, without the screen.
 */
package com.cytavex.android.multistore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.cytavex.android.multistore.download.DownloadRequest;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.service.InstallService;
import com.cytavex.android.multistore.ui.AppDetailsActivity;
import com.cytavex.android.multistore.util.AppUtils;
import com.cytavex.android.multistore.util.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;

import host.Host;
import host.HostEnvironment;
import host.StoreServer;

/** Download with progress, cancel, the queue, install */
public class DownloadTest extends StoreTest {

    @Before
    public void signIn() {
        HostEnvironment.signIn("reader@example.com", "secret1");
        // Downloads start held so progress can be caught part way. Tests that need a finished
        // download release the hold themselves.
        StoreServer.holdDownloads(true);
    }

    @After
    public void letGo() {
        // Released after each test so the held state is not left set for the next one.
        StoreServer.holdDownloads(false);
    }

    /**
     * Returns null when the package has no My Apps row, otherwise the row's stored state.
     */
    private static AppStateEnum state(String packageName) {
        App row = BuyTest.row(packageName);
        return row == null ? null : row.getAppState();
    }

    /**
     * Matches on the notification's content title, so callers pass the app's display name, such as
     * Notes, not its package. Returns the first match's text, or null.
     */
    private static String notification(String packageName) {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (packageName.equals(shadowOf(notification).getContentTitle().toString())) {
                return shadowOf(notification).getContentText().toString();
            }
        }
        return null;
    }

    private static int downloads() {
        // Counts the download provider's rows. The try-with-resources closes the cursor even
        // though only the count is read.
        try (Cursor rows = Host.app().getContentResolver().query(Uri.parse("content://downloads/my_downloads"), null, null, null, null)) {
            return rows.getCount();
        }
    }

    /**
     * Install and Accept on the details screen, with the app's store requests held until the
     * download shows the given progress (see StoreTest.holdAnswers)
     */
    private static Activity download(Activity details, String progress) {
        View accept = BuyTest.permissions(details);
        holdAnswers(true);
        accept.performClick();
        // Blocks until the downloaded-info label reads exactly the given text, then releases the
        // held answers so later steps are not stalled.
        Host.waitFor(() -> progress.equals(DetailsTest.text(details, R.id.tv_downloaded_info)));
        holdAnswers(false);
        return details;
    }

    @Test
    public void aDownloadShowsItsProgressThenInstalls() {
        // Notes is item 0 and stops at 375 of its 751 bytes. That is about 49.9 percent, which the
        // percent label must show as 50%.
        Activity details = download(DetailsTest.openDetails(0), "375 B of 751 B");
        Host.waitFor(() -> "50%".equals(DetailsTest.text(details, R.id.tv_percent))
                && "375 B of 751 B".equals(DetailsTest.text(details, R.id.tv_downloaded_info)));
        // Releasing the hold lets the download finish. The test then waits for both the INSTALLED
        // row state and the Installed notification.
        StoreServer.holdDownloads(false);
        Host.waitFor(() -> state("com.example.notes") == AppStateEnum.INSTALLED && "Installed".equals(notification("Notes")));
        Host.waitFor(() -> details.findViewById(R.id.button_uninstall).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, details.findViewById(R.id.progress_status_layout).getVisibility());
        assertTrue(DetailsTest.installed("com.example.notes"));
        // Once Notes is installed, the install button reads Launch. Clicking it must send an
        // intent for the app's Main activity, taken as the last intent sent outside the store.
        assertEquals(details.getString(R.string.label_launch), DetailsTest.text(details, R.id.button_install));
        details.findViewById(R.id.button_install).performClick();
        Host.settle();
        assertEquals("com.example.notes.Main", Host.outside.get(Host.outside.size() - 1).getComponent().getClassName());
    }

    @Test
    public void aBadPackageFailsToInstallAndARetryShowsItsProgress() {
        // Released from the start, so item 2's download runs straight through to the install step.
        StoreServer.holdDownloads(false);
        Activity details = DetailsTest.openDetails(2);
        // No status report rewrites the row by its package: the screen hears only the install's own writes.
        PreferencesHelper.setUrlSendStatus(Host.app(), System.getProperty(AppUtils.SERVER) + "/none");
        BuyTest.accept(details);
        // The failure must reach both the row state and a notification that carries the
        // installer's reason.
        Host.waitFor(() -> state("com.example.puzzle") == AppStateEnum.INSTALLING_FAILED && "Installation failed: Package archive file is invalid".equals(notification("Puzzle")));
        Host.waitFor(() -> details.getString(R.string.status_installing_failed).equals(DetailsTest.text(details, R.id.tv_downloaded_info)));
        assertEquals(View.VISIBLE, details.findViewById(R.id.button_install).getVisibility());
        // Holding again catches the retry at half of its 300 bytes. This shows a failed install
        // does not stop a second download.
        StoreServer.holdDownloads(true);
        download(details, "150 B of 300 B");
    }

    @Test
    public void cancelStopsTheDownload() {
        Activity details = download(DetailsTest.openDetails(0), "375 B of 751 B");
        Host.waitFor(() -> "50%".equals(DetailsTest.text(details, R.id.tv_percent)));
        // Cancel must reset the row to NOT_INSTALLED and remove the provider's download. After the
        // release, the store's own manager must also be empty.
        details.findViewById(R.id.image_cancel).performClick();
        Host.waitFor(() -> state("com.example.notes") == AppStateEnum.NOT_INSTALLED && downloads() == 0);
        StoreServer.holdDownloads(false);
        Host.waitFor(() -> details.findViewById(R.id.button_install).getVisibility() == View.VISIBLE);
        assertEquals(0, StoreApplication.getDownloadManager().getDownloadsCount());
    }

    @Test
    public void twoAppsDownloadOneAfterTheOther() {
        Activity details = download(DetailsTest.openDetails(0), "375 B of 751 B");
        Host.waitFor(() -> "50%".equals(DetailsTest.text(details, R.id.tv_percent)));
        details.onBackPressed();
        Host.waitFor(() -> Host.top() != details && list(Host.top()).getCount() == 3);
        list(Host.top()).performItemClick(list(Host.top()).getChildAt(2), 2, 2);
        View accept = BuyTest.permissions(Host.waitFor(() -> Host.top() instanceof AppDetailsActivity && Host.top() != details));
        holdAnswers(true);
        accept.performClick();
        // The second accept queues Puzzle. The store's manager counts two requests while the
        // provider holds only one download, and Puzzle already reads DOWNLOADING.
        Host.waitFor(() -> StoreApplication.getDownloadManager().getDownloadsCount() == 2);
        assertEquals(1, downloads());
        assertEquals(AppStateEnum.DOWNLOADING, state("com.example.puzzle"));
        holdAnswers(false);
        StoreServer.holdDownloads(false);
        // After the release the queue drains in order: Notes installs and Puzzle fails as in the
        // invalid-package test.
        Host.waitFor(() -> state("com.example.notes") == AppStateEnum.INSTALLED && state("com.example.puzzle") == AppStateEnum.INSTALLING_FAILED);
    }

    @Test
    public void aMissingPackageFileFailsToInstall() {
        App notes = new App();
        notes.setPackageName("com.example.notes");
        notes.setName("Notes");
        // The install service finds the row by this download id. The apk path given to it does not
        // exist, so install must fail with the invalid-URI message.
        notes.setDownloadId(77);
        DetailsTest.insert(notes);
        InstallService.startInstall(Host.app(), "/no/such/notes.apk", 77);
        Host.waitFor(() -> state("com.example.notes") == AppStateEnum.INSTALLING_FAILED
                && "Installation failed: URI passed in is invalid".equals(notification("Notes")));
    }

    @Test
    public void aRequestWithoutADestinationIsKeptInTheSavedQueue() {
        // All destination arguments are null. The round trip must still return the request by its
        // package.
        DownloadRequest request = new DownloadRequest("com.example.notes", Uri.parse("http://host/notes.apk"), "Notes",
                null, null, null, null, null, false, false, true);
        PreferencesHelper.saveDownloadQueue(Host.app(), request, new HashMap<String, DownloadRequest>());
        assertEquals("com.example.notes", PreferencesHelper.loadDownloadQueue(Host.app(), null, new HashMap<String, DownloadRequest>()).getPackageName());
    }
}
