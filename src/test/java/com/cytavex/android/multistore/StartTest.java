/*
 * Covers launch and the main screen: the config loaded on start, the Featured and Wizard pages,
 * the no-internet and request-error dialogs, and an empty list. It also checks the device header
 * and the feed parser. openMain points the Featured address at a chosen server path before
 * starting MainActivity, so one screen can be shown with a normal, empty or failing answer. apps()
 * builds the store's base address from the SERVER system property.
 */
package com.cytavex.android.multistore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.ui.MainActivity;
import com.cytavex.android.multistore.util.AppUtils;
import com.cytavex.android.multistore.util.PreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

/** Start, the main screen's pages and its lists */
public class StartTest extends StoreTest {

    @Test
    public void startLoadsTheConfigAndShowsTheFeaturedList() {
        Activity main = launchMain();
        // The info address comes from the loaded config, with its three placeholders left to be
        // formatted later.
        assertEquals(apps() + "/info?appid=%s&versionCode=%s&langCode=%s", PreferencesHelper.getUrlInfoApp(main));
        AbsListView featured = list(main);
        assertEquals(3, featured.getCount());
        assertEquals("Notes", ((App) featured.getItemAtPosition(0)).getName());
        // The second featured app is paid, so its button shows the price.
        assertEquals("1.99 EUR", ((TextView) featured.getChildAt(1).findViewById(R.id.app_install_buy)).getText().toString());
    }

    @Test
    public void aTapOnATitleTurnsToTheWizardList() {
        Activity main = launchMain();
        ViewGroup titles = (ViewGroup) main.findViewById(R.id.titles_play_indicator);
        assertEquals("Wizard", ((TextView) titles.getChildAt(1)).getText().toString());
        titles.getChildAt(1).performClick();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager_main);
        assertEquals(1, pager.getCurrentItem());
        // Page 1's fragment is found by the tag form the pager adapter gives it: android:switcher,
        // the pager id, then the position.
        View wizard = main.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager_main + ":1").getView();
        Host.waitFor(() -> list(wizard).getCount() == 3);
        assertEquals("Weather", ((App) list(wizard).getItemAtPosition(1)).getName());
        assertTrue(titles.getChildAt(1).isSelected());
    }

    @Test
    public void offlineShowsTheNoInternetDialog() {
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before launch.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.launch();
        Host.waitFor(() -> Host.top() instanceof MainActivity && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main().getString(R.string.no_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anEmptyListSaysNoAppsAreAvailable() {
        // Keeps the two %s slots the screen fills, while type=none asks for a list the test
        // expects to be empty.
        openMain("?langCode=%s&type=none%s");
        Host.waitFor(() -> Host.top().findViewById(R.id.tv_apps_notavailable).getVisibility() == View.VISIBLE);
        assertEquals(0, list(Host.top()).getCount());
    }

    @Test
    public void aServerErrorShowsTheRequestErrorDialog() {
        // The broken path makes the request fail. The error dialog must appear and the loading
        // spinner must be gone.
        openMain("/broken?langCode=%s&type=%s");
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main().getString(R.string.request_error), shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, main().findViewById(R.id.pb_apps_request).getVisibility());
    }

    @Test
    public void theMainScreenStartsFromAnyContext() {
        MainActivity.start(Host.app());
        assertTrue(Host.settle() instanceof MainActivity);
    }

    @Test
    public void theStoreIsToldTheDevicesSerialAndReadsAnAppsFileBesideItsDate() {
        // Build.SERIAL is overwritten by reflection, and generateHeaderMap must send it as
        // x-deviceid.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "SERIAL", "MY-SERIAL-7");
        assertEquals("MY-SERIAL-7", com.cytavex.android.multistore.net.NetworkHelper.generateHeaderMap(Host.app()).get("x-deviceid"));
        // The FileName must still be read when a ModifyDate element follows it in the same Apk.
        App notes = new com.cytavex.android.multistore.util.xml.XmlPullFeedParser("<FEED><Apk><id>com.example.notes</id>"
                + "<FileName>http://host/notes.apk</FileName><ModifyDate>2026-12-01</ModifyDate></Apk></FEED>").parse().get(0);
        assertEquals("http://host/notes.apk", notes.getFileName());
    }

    /** The main screen, with the Featured list asked at the given address */
    private static void openMain(String featured) {
        // The address is stored in preferences before the activity starts, so the first request
        // already uses it.
        PreferencesHelper.setUrlListFeatured(Host.app(), apps() + featured);
        Host.app().startActivity(MainActivity.generateStartIntent(Host.app()).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        Host.settle();
    }

    private static String apps() {
        return System.getProperty(AppUtils.SERVER) + "/ws/mstore/apps";
    }

    private static Activity main() {
        return Host.top();
    }
}
