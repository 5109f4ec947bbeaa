/*
 * Opens app details from the main list or straight from an intent and checks what the screen shows
 * and does: screenshots and video, permission groups, Open, Update, Uninstall and the messages for
 * bad answers. Its static helpers are shared with other tests. openDetails, install and
 * installNotes set up the screen and the package manager, text reads a TextView, and inBackground
 * runs store database calls on a worker thread and waits for their result. Each test drives the
 * UI, then waits through Host.waitFor for the state it asserts.
 */
package com.cytavex.android.multistore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavex.android.multistore.db.entity.MyAppsTable;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.ui.AppDetailsActivity;
import com.cytavex.android.multistore.ui.ScreeenShotActivity;
import com.cytavex.android.multistore.util.AppUtils;
import com.cytavex.android.multistore.util.PreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import host.Host;

/** Details, screenshots, the permissions dialog, open and uninstall */
public class DetailsTest extends StoreTest {

    /** Taps the main list's row and waits for its details */
    static Activity openDetails(int row) {
        AbsListView list = list(launchMain());
        // The row index serves as both position and id for the click. The wait ends only once the
        // details' base view is visible, not merely when the activity starts.
        list.performItemClick(list.getChildAt(row), row, row);
        return Host.waitFor(() -> Host.top() instanceof AppDetailsActivity
                && Host.top().findViewById(R.id.base_id).getVisibility() == View.VISIBLE);
    }

    static String text(Activity activity, int id) {
        // Looks the id up from the window's decor view, so any TextView in the activity's
        // hierarchy can be read.
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aTapOnARowShowsTheDetailsAndAScreenshotWhole() {
        Activity details = openDetails(0);
        assertEquals("Notes", text(details, R.id.tv_app_name));
        assertEquals("Example Labs", text(details, R.id.tv_developer_name));
        assertEquals("751 B", text(details, R.id.tv_app_size));
        assertTrue(text(details, R.id.tv_app_description).startsWith("Write notes"));
        Gallery screenshots = (Gallery) details.findViewById(R.id.apk_screenshots);
        assertEquals(2, screenshots.getCount());
        // Screenshots load asynchronously, so the test waits for the first one's colour to match
        // before tapping it. The full-size screen must then show the same colour.
        Host.waitFor(() -> colour(screenshots.getChildAt(0)) == 0xFFFFF59D);
        screenshots.performItemClick(screenshots.getChildAt(0), 0, 0);
        Activity whole = Host.settle();
        assertTrue(whole instanceof ScreeenShotActivity);
        // The full screen gets its image address through an extra named after
        // ScreeenShotActivity's class plus ".URL".
        assertTrue(whole.getIntent().getStringExtra(ScreeenShotActivity.class.getName() + ".URL").endsWith("/files/notes-1.png"));
        Host.waitFor(() -> colour(((android.view.ViewGroup) whole.findViewById(android.R.id.content)).getChildAt(0)) == 0xFFFFF59D);
    }

    @Test
    public void aVideoOpensItsAddress() {
        Gallery screenshots = (Gallery) openDetails(1).findViewById(R.id.apk_screenshots);
        // Row 1's first gallery item is a video. Tapping it leaves the store with an ACTION_VIEW
        // intent, which is the last one Host.outside recorded.
        screenshots.performItemClick(screenshots.getChildAt(0), 0, 0);
        Host.settle();
        Intent video = Host.outside.get(Host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://video.example/chess-master.mp4", video.getDataString());
    }

    @Test
    public void thePriceButtonShowsThePermissionGroupsAndATapShowsAGroupsPermissions() {
        Activity main = launchMain();
        // The price button on a row opens the permissions dialog under the adapter's
        // PERMISSION_DIALOG tag without leaving the main screen.
        list(main).getChildAt(0).findViewById(R.id.app_install_buy).performClick();
        Host.settle();
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag(
                com.cytavex.android.multistore.adapter.AppsAdapter.PERMISSION_DIALOG);
        ListView groups = (ListView) dialog.getView().findViewById(R.id.lvPermissions);
        assertEquals(3, groups.getCount());
        assertEquals("Network communication", text(groups.getChildAt(0), R.id.tvNameGroupPermission));
        // Tapping group 1 opens an alert titled with the group's name. Its message starts with the
        // first permission's label, a line break, then that permission's description.
        groups.performItemClick(groups.getChildAt(1), 1, 1);
        AlertDialog group = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Contacts", shadowOf(group).getTitle().toString());
        assertTrue(shadowOf(group).getMessage().toString().startsWith("read your contacts\nAllows the app"));
    }

    @Test
    public void aLongPressOpensOnlyThePermissionsDialog() {
        Activity main = launchMain();
        AbsListView list = list(main);
        AdapterView.OnItemLongClickListener longClick = list.getOnItemLongClickListener();
        // The long-click listener must return true, consuming the press so that no item click
        // follows. The main screen stays on top, with only the dialog added.
        assertTrue(longClick.onItemLongClick(list, list.getChildAt(2), 2, 2));
        Host.settle();
        assertTrue(main.getFragmentManager().findFragmentByTag(com.cytavex.android.multistore.adapter.AppsAdapter.PERMISSION_DIALOG) != null);
        assertEquals(main, Host.top());
    }

    @Test
    public void withSeveralAppsAcceptWaitsForTheirDetails() {
        Activity main = launchMain();
        java.util.ArrayList<com.cytavex.android.multistore.entity.App> apps = new java.util.ArrayList<>();
        apps.add((com.cytavex.android.multistore.entity.App) list(main).getItemAtPosition(0));
        apps.add((com.cytavex.android.multistore.entity.App) list(main).getItemAtPosition(2));
        // Answers are held before the dialog is shown, so it cannot have the apps' details yet and
        // Accept must start disabled. Releasing the answers lets Accept turn on.
        holdAnswers(true);
        com.cytavex.android.multistore.ui.fragment.PermissionsDialog.newInstance(apps).show(main.getFragmentManager(), "several");
        Host.settle();
        View accept = main.getFragmentManager().findFragmentByTag("several").getView().findViewById(R.id.btnAccept);
        assertFalse(accept.isEnabled());
        holdAnswers(false);
        Host.waitFor(accept::isEnabled);
    }

    @Test
    public void openStartsTheInstalledAppOrSaysItCannot() {
        installNotes();
        Activity details = openDetails(0);
        // For an installed app the install button becomes Open, labelled label_launch, and a click
        // starts the package's launcher activity.
        Host.waitFor(() -> details.findViewById(R.id.button_install).getVisibility() == View.VISIBLE);
        Button open = (Button) details.findViewById(R.id.button_install);
        assertEquals(details.getString(R.string.label_launch), open.getText().toString());
        open.performClick();
        Host.settle();
        assertEquals("com.example.notes", Host.outside.get(Host.outside.size() - 1).getComponent().getPackageName());

        // Removing the launcher filter leaves no activity to start, so the same click now only
        // shows the no_such_apk_in_device toast.
        shadowOf(Host.app().getPackageManager()).clearIntentFilterForActivity(NOTES_LAUNCHER);
        open.performClick();
        assertEquals(details.getString(R.string.no_such_apk_in_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOlderVersionIsOfferedItsUpdate() {
        // With Notes installed at version 2, the screen shows Uninstall and relabels the install
        // button as Update.
        install("com.example.notes", 2);
        Activity details = openDetails(0);
        Host.waitFor(() -> details.findViewById(R.id.button_uninstall).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, details.findViewById(R.id.button_install).getVisibility());
        assertEquals(details.getString(R.string.label_update), text(details, R.id.button_install));
    }

    @Test
    public void anUpdateOfferedAgainAfterItsDownloadShowsItsButton() {
        install("com.example.weather", 10);
        com.cytavex.android.multistore.entity.App weather = new com.cytavex.android.multistore.entity.App();
        weather.setPackageName("com.example.weather");
        weather.setAppState(AppStateEnum.DOWNLOADING);
        // A DOWNLOADING row makes the screen show progress in place of the install button.
        insert(weather);
        Activity details = details("com.example.weather", APPS_INFO);
        Host.waitFor(() -> details.findViewById(R.id.progress_status_layout).getVisibility() == View.VISIBLE
                && details.findViewById(R.id.button_install).getVisibility() != View.VISIBLE);
        inBackground(() -> {
            // Switching the row to UPDATE_AVAILABLE while the screen is open must bring the button
            // back and hide the progress, which becomes INVISIBLE rather than GONE.
            MyAppsTable.updateAppState(Host.app(), "com.example.weather", AppStateEnum.UPDATE_AVAILABLE);
            return null;
        });
        Host.waitFor(() -> details.findViewById(R.id.button_install).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, details.findViewById(R.id.progress_status_layout).getVisibility());
    }

    @Test
    public void uninstallRemovesTheApp() {
        installNotes();
        Activity details = openDetails(0);
        Host.waitFor(() -> details.findViewById(R.id.button_uninstall).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.button_uninstall).performClick();
        Host.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The state read inside the wait is kept because a lambda cannot assign a local variable.
        // It is asserted afterwards, so a failure shows the last value seen.
        AtomicReference<AppStateEnum> state = new AtomicReference<>();
        Host.waitFor(() -> {
            state.set(inBackground(() -> MyAppsTable.getAppByPackage(Host.app(), "com.example.notes").getAppState()));
            return state.get() == AppStateEnum.NOT_INSTALLED && !installed("com.example.notes");
        });
        assertEquals(AppStateEnum.NOT_INSTALLED, state.get());
        assertFalse(installed("com.example.notes"));
    }

    @Test
    public void badAnswersGiveTheScreensOwnMessages() {
        // Three bad cases, each with its own message. An unknown app shows the screen's
        // no-response text, an answer from a broken path shows an alert with no_response, and no
        // active network shows the online warning at once.
        Activity missing = details("com.example.missing", APPS_INFO);
        Host.waitFor(() -> missing.findViewById(R.id.tv_no_response).getVisibility() == View.VISIBLE);

        details("com.example.notes", "/broken?appid=%s&versionCode=%s&langCode=%s");
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(Host.app().getString(R.string.no_response), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        details("com.example.notes", APPS_INFO);
        assertEquals(Host.app().getString(R.string.ic_online_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Path and query appended to the apps base address; the three %s slots stand for the appid,
     * versionCode and langCode parameters named beside them.
     */
    private static final String APPS_INFO = "/info?appid=%s&versionCode=%s&langCode=%s";

    private static Activity details(String packageName, String info) {
        // The info address is stored before the screen starts; it is built from the server
        // property, the apps path and the given template.
        PreferencesHelper.setUrlInfoApp(Host.app(), System.getProperty(AppUtils.SERVER) + "/ws/mstore/apps" + info);
        // The intent is started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        Host.app().startActivity(AppDetailsActivity.getAppDetailsIntent(Host.app(), packageName, 1).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return Host.settle();
    }

    /** The launch activity that installNotes gives Notes */
    static final ComponentName NOTES_LAUNCHER = new ComponentName("com.example.notes", "com.example.notes.Main");

    /** Notes as installed by the user, with a launcher activity */
    static void installNotes() {
        install("com.example.notes", 3);
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(NOTES_LAUNCHER);
        // A MAIN action with the LAUNCHER category makes the launcher activity resolvable; the
        // open test removes this filter to leave Notes with nothing to launch.
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(NOTES_LAUNCHER, filter);
    }

    /** A package as installed by the user, at the given version */
    static void install(String packageName, int versionCode) {
        PackageInfo installed = new PackageInfo();
        installed.packageName = packageName;
        installed.versionCode = versionCode;
        shadowOf(Host.app().getPackageManager()).installPackage(installed);
    }

    static boolean installed(String packageName) {
        // Checks the package manager's current list, so it turns false as soon as the uninstall
        // has removed the package.
        return Host.app().getPackageManager().getInstalledPackages(0).stream().anyMatch(p -> p.packageName.equals(packageName));
    }

    /** Writes the app's row as the store does, off the main thread */
    static void insert(com.cytavex.android.multistore.entity.App app) {
        inBackground(() -> {
            MyAppsTable.insertNewApp(Host.app(), app);
            return null;
        });
    }

    static <T> T inBackground(java.util.concurrent.Callable<T> work) {
        try {
            // Each call runs the work on a fresh single-thread executor and blocks on its result,
            // so the caller gets the value as if the work ran inline. Any failure, including one
            // thrown by the work itself, surfaces as an AssertionError that fails the test.
            return java.util.concurrent.Executors.newSingleThreadExecutor().submit(work).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
