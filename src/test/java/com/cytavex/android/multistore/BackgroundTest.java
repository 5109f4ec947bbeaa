/*
 * Runs the store's background work against the test's shop and store servers and checks what it
 * leaves behind: polled messages, status reports after a row change, device registration, the
 * provider's tables and the download-notification tap. Each test starts the work through a
 * broadcast, a service call or a launch, then waits with Host.waitFor for the state it asserts.
 * The default time zone and the held-status flag are process-wide, so they are set per test and
 * put back afterwards.
 */
package com.cytavex.android.multistore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.cytavex.android.multistore.db.entity.MyAppsTable;
import com.cytavex.android.multistore.db.entity.Notifications;
import com.cytavex.android.multistore.db.entity.Updates;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.service.PackagesChangeService;
import com.cytavex.android.multistore.ui.MainActivity;
import com.cytavex.android.multistore.ui.MyAppsActivity;
import com.cytavex.android.multistore.util.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import host.Host;
import host.HostEnvironment;
import host.ShopServer;
import host.StoreServer;

/** Server notifications, status reports, device registration, the provider, a notification tap */
public class BackgroundTest extends StoreTest {

    private TimeZone zone;

    /** The store polls between 10:00 and 20:59: the day's clock is set to about 15:00. */
    @Before
    public void afternoon() {
        zone = TimeZone.getDefault();
        // The offset is 15 minus the current UTC hour, so the local clock lands on 15 with UTC's
        // minutes. At 09:40 UTC the offset is +6 and the local time is 15:40; at 23:10 UTC it is
        // -8, giving 15:10. Offsets stay within -8 to +15, which ZoneOffset.ofHours accepts.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(15 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        // Held status reports are released whatever the test's outcome, because a test that fails
        // while holding them would otherwise leave the flag set for later tests.
        StoreServer.holdStatuses(false);
    }

    /**
     * Each notification becomes one "title: text" string, so tests can look for a message with
     * contains and print the whole list when the check fails.
     */
    private static List<String> notifications() {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
        }
        return texts;
    }

    private static void networkComesBack() {
        // In these tests the connectivity broadcast is what starts the background poll; settling
        // afterwards lets the work it starts run before the caller checks anything.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle();
    }

    private static void usedForEightDays() {
        // 8 × 86,400,000 ms puts the first start 691,200,000 ms, eight days, in the past, beyond
        // the first week during which the store does not poll.
        PreferencesHelper.setFirstStartTime(Host.app(), System.currentTimeMillis() - 8 * 86400000L);
    }

    @Test
    public void aDuePollStoresAndShowsTheMessagesAndSetsTheNextPoll() {
        PackageInfo weather = new PackageInfo();
        weather.packageName = "com.example.weather";
        weather.versionCode = 10;
        shadowOf(Host.app().getPackageManager()).installPackage(weather);
        // Waits for every service to stop first, so the poll begins from a quiet state instead of
        // overlapping earlier work.
        Host.waitFor(() -> !Host.servicesRunning());
        usedForEightDays();
        networkComesBack();
        // Three notifications are expected: the store-wide news, and for the installed Weather
        // package both a new-in-store note and an update note.
        Host.waitFor(() -> notifications().size() == 3);
        assertTrue(notifications().toString(), notifications().contains("MultiStore: Every game is half price this week"));
        assertTrue(notifications().toString(), notifications().contains("Weather: New in the store: Weather"));
        assertTrue(notifications().toString(), notifications().contains("Weather: An update of Weather is available"));
        Host.waitFor(() -> shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm() != null);
        long next = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime;
        // The next poll is set about a day ahead. The gap in milliseconds divided by 3,600,000
        // gives hours, so a trigger 23.9 hours away still rounds to 24.
        assertEquals(24, Math.round((next - System.currentTimeMillis()) / 3600000.0));
        // After the poll, the stored URL notification has been shown once and one update row
        // exists.
        assertEquals(1, DetailsTest.inBackground(() -> Notifications.getNotifsByType(Host.app(),
                com.cytavex.android.multistore.entity.NotificationType.URL).get(0).getShowedCount()).intValue());
        assertEquals(1, DetailsTest.inBackground(() -> Updates.getUpdates(Host.app()).size()).intValue());
    }

    @Test
    public void noPollWhenTheSettingsAreOffOrBeforeTheFirstWeek() throws Exception {
        networkComesBack();
        // There is no state to wait for when nothing should happen, so the pause and the settle
        // give any poll that did start time to post notifications before the count is checked.
        Thread.sleep(500);
        Host.settle();
        assertEquals(0, notifications().size());
        usedForEightDays();
        // With eight days passed, the three notification switches are turned off; commit writes
        // them synchronously, so the next broadcast already sees them.
        android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean("pi_bool_store_news", false).putBoolean("pi_bool_news", false).putBoolean("pi_bool_my_apps_updates", false).commit();
        networkComesBack();
        Thread.sleep(500);
        Host.settle();
        assertEquals(0, notifications().size());
        assertEquals(0, DetailsTest.inBackground(() -> Notifications.getNotifsByType(Host.app(),
                com.cytavex.android.multistore.entity.NotificationType.URL).size()).intValue());
    }

    @Test
    public void aRowChangeIsReportedAndDelivered() {
        HostEnvironment.signIn("reader@example.com", "secret1");
        App reader = new App();
        reader.setPackageName("com.example.reader");
        reader.setName("Reader");
        reader.setVersionCode(5);
        DetailsTest.insert(reader);
        // Reporting the change for a package that has a row sends its status to the store server;
        // the wait ends once the row is marked DELIVERED.
        PackagesChangeService.packageChanged(Host.app(), "com.example.reader", false);
        Host.waitFor(() -> DetailsTest.inBackground(() -> MyAppsTable.getAllAppsByMark(Host.app(), MyAppsTable.DeliveryStatus.DELIVERED)).size() == 1);
        assertTrue(StoreServer.statuses().contains("com.example.reader 5 INSTALLED reader@example.com"));

        // The row changes after its INSTALLING report was read and before that report is marked.
        StoreServer.holdStatuses(true);
        DetailsTest.inBackground(() -> {
            MyAppsTable.updateAppState(Host.app(), "com.example.reader", AppStateEnum.INSTALLING, true);
            return null;
        });
        // Once the server holds the INSTALLING report, a second package change moves the row to
        // INSTALLED while that report is still held.
        Host.waitFor(() -> StoreServer.statuses().contains("com.example.reader 5 INSTALLING reader@example.com"));
        PackagesChangeService.packageChanged(Host.app(), "com.example.reader", false);
        Host.waitFor(() -> BuyTest.row("com.example.reader").getAppState() == AppStateEnum.INSTALLED);
        // Releasing the hold and waiting for quiet lets every pending report reach the server. The
        // last entry then shows which state was reported after the race, and it must be INSTALLED,
        // not the older INSTALLING.
        StoreServer.holdStatuses(false);
        Host.quiet();
        List<String> statuses = StoreServer.statuses();
        assertEquals("com.example.reader 5 INSTALLED reader@example.com", statuses.get(statuses.size() - 1));
    }

    @Test
    public void refusedRequestsGiveTheirConnectionsBack() {
        // Each of the 21 requests for a missing path must return null. The config request
        // afterwards checks that the store can still reach the server after the refused requests.
        String apps = System.getProperty(com.cytavex.android.multistore.util.AppUtils.SERVER) + "/ws/mstore/apps";
        for (int i = 0; i < 21; i++) {
            assertEquals(null, com.cytavex.android.multistore.net.NetworkHelper.makeRequest(Host.app(), apps + "/none", true));
        }
        assertTrue(com.cytavex.android.multistore.net.NetworkHelper.makeRequest(Host.app(), apps + "/config", true).contains("<Config>"));
    }

    @Test
    public void openingTheMainScreenWithAnAccountRegistersTheDevice() {
        HostEnvironment.signIn("reader@example.com", "secret1");
        // The device count is taken before launching, so the wait looks for exactly one new
        // registration, and that entry begins with the signed-in account.
        int before = ShopServer.devices().size();
        launchMain();
        Host.waitFor(() -> ShopServer.devices().size() == before + 1);
        assertTrue(ShopServer.devices().get(before).startsWith("reader@example.com D"));
    }

    @Test
    public void theProviderReadsAndWritesItsThreeTables() {
        Context context = Host.app();
        Uri myApp = Uri.withAppendedPath(MyAppsTable.CONTENT_URI, "com.example.reader");
        ContentValues values = new ContentValues();
        values.put(MyAppsTable._ID, "com.example.reader");
        values.put("appState", "NOT_INSTALLED");
        values.put("downloadId", 7);
        context.getContentResolver().insert(MyAppsTable.CONTENT_URI, values);
        values.clear();
        values.put("appState", "INSTALLED");
        // The row's _id is the package name, yet an update through the path segment 7, the row's
        // downloadId, counts one row. The second update reaches the same row through a selection
        // on _id.
        assertEquals(1, context.getContentResolver().update(Uri.withAppendedPath(MyAppsTable.CONTENT_URI, "7"), values, null, null));
        assertEquals(1, context.getContentResolver().update(MyAppsTable.CONTENT_URI, values, "_id=?", new String[]{"com.example.reader"}));
        try (Cursor row = context.getContentResolver().query(myApp, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("INSTALLED", row.getString(row.getColumnIndex("appState")));
        }
        assertEquals(1, context.getContentResolver().delete(myApp, null, null));

        values.clear();
        values.put(Notifications._ID, 5);
        values.put("message", "hello");
        context.getContentResolver().insert(Notifications.CONTENT_URI, values);
        values.put("message", "hello again");
        assertEquals(1, context.getContentResolver().update(Uri.withAppendedPath(Notifications.CONTENT_URI, "5"), values, null, null));
        try (Cursor row = context.getContentResolver().query(Uri.withAppendedPath(Notifications.CONTENT_URI, "5"), null, null, null, null)) {
            row.moveToFirst();
            assertEquals("hello again", row.getString(row.getColumnIndex("message")));
        }
        // A delete on the table URI with no selection counts the one notification row that was
        // inserted.
        assertEquals(1, context.getContentResolver().delete(Notifications.CONTENT_URI, null, null));

        values.clear();
        values.put("app_id", "com.example.weather");
        context.getContentResolver().insert(Updates.CONTENT_URI, values);
        try (Cursor rows = context.getContentResolver().query(Updates.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
        assertEquals(1, context.getContentResolver().delete(Updates.CONTENT_URI, null, null));
    }

    @Test
    public void aTapOnADownloadNotificationOpensMyApps() {
        // The system's notification-clicked broadcast for downloads opens My Apps; finishing it
        // must leave the main screen on top, which settle returns.
        Host.app().sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        Host.waitFor(() -> Host.top() instanceof MyAppsActivity);
        Host.top().finish();
        assertTrue(Host.settle() instanceof MainActivity);
    }
}
