/*
 * Checks the My Apps screen and Settings, both reached from the main menu, on a phone, a wide
 * tablet and a portrait tablet. Every My Apps test installs Notes and an older Weather, so three
 * apps are grouped as Update available, Installed and Not installed. The helpers try each layout's
 * list and separator ids and build rows through the adapter, so the same checks run on each
 * configuration. On the wide tablet, detailsName reads the details fragment beside the list and
 * returns null until the fragment's base layout is visible.
 */
package com.cytavex.android.multistore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cytavex.android.multistore.ui.AppDetailsActivity;
import com.cytavex.android.multistore.ui.MyAppsActivity;
import com.cytavex.android.multistore.ui.SettingsActivity;
import com.cytavex.android.multistore.ui.fragment.PermissionsDialog;
import com.cytavex.android.multistore.util.PreferencesHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;

import host.Host;

/** My apps and Settings from the main screen's menu */
public class MyAppsTest extends StoreTest {

    /** Notes installed as the catalogue has it, Weather older than the catalogue's */
    private static void install() {
        DetailsTest.installNotes();
        DetailsTest.install("com.example.weather", 10);
    }

    private static Activity openMyApps() {
        install();
        shadowOf(launchMain()).clickMenuItem(R.id.menu_myapps);
        // Waits for rows in the list, not just for the activity, before tests read them.
        return Host.waitFor(() -> Host.top() instanceof MyAppsActivity && myApps() != null && myApps().getCount() > 0);
    }

    private static AbsListView myApps() {
        View list = Host.top().findViewById(R.id.lv_apps);
        // Layouts name the list differently: lv_apps is tried first and lv_myapps otherwise.
        return (AbsListView) (list != null ? list : Host.top().findViewById(R.id.lv_myapps));
    }

    /** The row's view as the list's adapter makes it */
    private static View row(int position) {
        // Passing null as the recycled view makes the adapter build a fresh row, so rows off
        // screen can be read too.
        return myApps().getAdapter().getView(position, null, myApps());
    }

    private static String header(int position) {
        View item = row(position);
        // Separator ids also differ by layout. A hidden separator means the row starts no new
        // group, so null is returned.
        View header = item.findViewById(R.id.my_apps_separator) != null ? item.findViewById(R.id.my_apps_separator) : item.findViewById(R.id.rlSeparator);
        if (header.getVisibility() != View.VISIBLE) {
            return null;
        }
        return DetailsTest.text(item, item.findViewById(R.id.separatorState) != null ? R.id.separatorState : R.id.tvSeparator);
    }

    @Test
    public void onAPhoneTheUsersAppsAreGroupedByStateAndInstallAsksForPermissions() {
        openMyApps();
        assertEquals(3, myApps().getCount());
        assertEquals("Update available", header(0));
        assertEquals("Installed", header(1));
        assertEquals("Not installed", header(2));
        assertEquals("Reader", DetailsTest.text(row(2), R.id.otsAppName));
        // Reader is the one not-installed app. Its install button must open the PermissionsDialog
        // fragment on the current screen.
        row(2).findViewById(R.id.otsInstall).performClick();
        Host.settle();
        assertTrue(Host.top().getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PermissionsDialog));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void onAWideTabletTheDetailsStandBesideTheList() {
        Activity myApps = openMyApps();
        assertEquals("Update available", header(0));
        assertEquals("Installed", header(1));
        // The pane first shows Weather, the top row, with an Update button.
        Host.waitFor(() -> "Weather".equals(detailsName(myApps)));
        View pane = myApps.getFragmentManager().findFragmentById(R.id.myapps_details).getView();
        assertEquals(View.VISIBLE, pane.findViewById(R.id.details_install).getVisibility());
        assertEquals("Update", DetailsTest.text(pane, R.id.details_install));
        // Waits until the gallery's first screenshot reports exactly this colour value.
        Host.waitFor(() -> colour(((android.widget.Gallery) pane.findViewById(R.id.gallery_screenshots)).getChildAt(0)) == 0xFF81D4FA);
        // Removing Notes' launcher filter leaves it installed but not launchable, and the pane
        // must then hide its install button.
        shadowOf(Host.app().getPackageManager()).clearIntentFilterForActivity(DetailsTest.NOTES_LAUNCHER);
        myApps().performItemClick(row(1), 1, 1);
        Host.waitFor(() -> "Notes".equals(detailsName(myApps)) && pane.findViewById(R.id.details_install).getVisibility() != View.VISIBLE);
        myApps().performItemClick(row(0), 0, 0);
        Host.waitFor(() -> "Weather".equals(detailsName(myApps)) && "Update".equals(DetailsTest.text(pane, R.id.details_install)));
        assertEquals(View.VISIBLE, pane.findViewById(R.id.details_install).getVisibility());
        // Choosing Reader changes the pane in place. My Apps must stay the top activity.
        myApps().performItemClick(row(2), 2, 2);
        Host.waitFor(() -> "Reader".equals(detailsName(myApps)));
        assertEquals(myApps, Host.top());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void onAWideTabletAnUpdateChosenAfterADownloadShowsItsButton() {
        com.cytavex.android.multistore.entity.App reader = new com.cytavex.android.multistore.entity.App();
        reader.setPackageName("com.example.reader");
        reader.setAppState(com.cytavex.android.multistore.entity.AppStateEnum.DOWNLOADING);
        // A Reader row already DOWNLOADING makes the pane open on Reader with its downloading
        // block shown. Choosing Weather must swap that block for the Update button.
        DetailsTest.insert(reader);
        Activity myApps = openMyApps();
        View pane = Host.waitFor(() -> "Reader".equals(detailsName(myApps))).getFragmentManager().findFragmentById(R.id.myapps_details).getView();
        Host.waitFor(() -> pane.findViewById(R.id.rl_downloading).getVisibility() == View.VISIBLE);
        myApps().performItemClick(row(1), 1, 1);
        Host.waitFor(() -> "Weather".equals(detailsName(myApps)) && "Update".equals(DetailsTest.text(pane, R.id.details_install)));
        assertEquals(View.VISIBLE, pane.findViewById(R.id.details_install).getVisibility());
        assertEquals(View.INVISIBLE, pane.findViewById(R.id.rl_downloading).getVisibility());
    }

    private static String detailsName(Activity myApps) {
        Fragment details = myApps.getFragmentManager().findFragmentById(R.id.myapps_details);
        // A missing fragment or a hidden base layout both count as no app shown.
        return details == null || details.getView().findViewById(R.id.ll_base).getVisibility() != View.VISIBLE
                ? null : DetailsTest.text(details.getView(), R.id.nametext);
    }

    @Test
    @Config(qualifiers = "w768dp-h1024dp-xlarge-port-mdpi")
    public void onAPadATapOnAnAppOpensItsDetails() {
        openMyApps();
        View first = row(0);
        assertEquals("Weather", DetailsTest.text(first, R.id.tvAppName));
        // On a portrait tablet a tap opens AppDetailsActivity, with the package passed in the
        // PACKAGE_NAME_APP extra.
        first.findViewById(R.id.rlApp1).performClick();
        Activity details = Host.settle();
        assertTrue(details instanceof AppDetailsActivity);
        assertEquals("com.example.weather", details.getIntent().getStringExtra("com.cytavex.android.multistore.ui.PACKAGE_NAME_APP"));
    }

    @Test
    public void settingsShowTheFourSwitchesThatPreferencesHelperReads() {
        shadowOf(launchMain()).clickMenuItem(R.id.menu_settings);
        Activity settings = Host.settle();
        assertTrue(settings instanceof SettingsActivity);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Exactly four switches. The one at position 1 backs isNotifyNews, which starts on;
        // tapping it turns only that setting off and leaves isNotifyNewApps on.
        assertEquals(4, fragment.getPreferenceScreen().getPreferenceCount());
        assertTrue(PreferencesHelper.isNotifyNews(settings));
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertFalse(((SwitchPreference) fragment.getPreferenceScreen().getPreference(1)).isChecked());
        assertFalse(PreferencesHelper.isNotifyNews(settings));
        assertTrue(PreferencesHelper.isNotifyNewApps(settings));
    }
}
