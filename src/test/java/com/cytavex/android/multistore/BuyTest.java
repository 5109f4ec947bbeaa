/*
 * Takes apps through details, the permissions dialog and the buying screen, then checks the
 * resulting row and download queue. accept and permissions are shared steps that other tests also
 * call, and row reads the store's row for a package off the main thread. Downloads held at the
 * server are released after each test, so a failing test cannot leave them held.
 */
package com.cytavex.android.multistore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavex.android.multistore.db.entity.MyAppsTable;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.ui.AppDetailsActivity;
import com.cytavex.android.worklib.MBuyingActivity;

import org.junit.After;
import org.junit.Test;

import host.Host;
import host.HostEnvironment;
import host.StoreServer;

/** Get an app through the buying screen */
public class BuyTest extends StoreTest {

    @After
    public void letGo() {
        StoreServer.holdDownloads(false);
    }

    /** Details of the main list's row, Install, then Accept in the permissions dialog; the details */
    static Activity accept(int row) {
        return accept(DetailsTest.openDetails(row));
    }

    /** Install on the details screen, then Accept in the permissions dialog */
    static Activity accept(Activity details) {
        // permissions has already waited for Accept to be enabled, so this click takes effect. The
        // details screen is returned even though the next screen may now be on top.
        permissions(details).performClick();
        Host.settle();
        return details;
    }

    /** Install on the details screen; the permissions dialog's Accept, once it can be pressed */
    static View permissions(Activity details) {
        Host.waitFor(() -> details.findViewById(R.id.button_install).isShown());
        details.findViewById(R.id.button_install).performClick();
        Host.settle();
        // The dialog is found by its tag, AppDetailsActivity's class name followed by
        // ".PERMISSION_DIALOG", and Accept is taken from the dialog's own view.
        View accept = ((DialogFragment) details.getFragmentManager().findFragmentByTag(AppDetailsActivity.class.getName() + ".PERMISSION_DIALOG"))
                .getView().findViewById(R.id.btnAccept);
        Host.waitFor(accept::isEnabled);
        return accept;
    }

    static App row(String packageName) {
        // Returns null when the package has no row, which the free-app test relies on while it
        // waits.
        return DetailsTest.inBackground(() -> MyAppsTable.getAppByPackage(Host.app(), packageName));
    }

    @Test
    public void aFreeAppIsQueuedForDownload() {
        HostEnvironment.signIn("reader@example.com", "secret1");
        // Downloads are held at the server, so the queued download is still counted by the
        // download manager below.
        StoreServer.holdDownloads(true);
        View accept = permissions(DetailsTest.openDetails(0));
        holdAnswers(true);
        accept.performClick();
        // The wait needs all three conditions: details back on top, a row for Notes, and a
        // download id other than 0 on that row.
        Host.waitFor(() -> Host.top() instanceof AppDetailsActivity && row("com.example.notes") != null
                && row("com.example.notes").getDownloadId() != 0);
        assertEquals(AppStateEnum.DOWNLOADING, row("com.example.notes").getAppState());
        assertEquals(1, StoreApplication.getDownloadManager().getDownloadsCount());
        try (android.database.Cursor download = Host.app().getContentResolver().query(
                android.net.Uri.parse("content://downloads/my_downloads"), new String[]{"hint"}, null, null, null)) {
            download.moveToFirst();
            // The download's hint is its target file: local/tmp plus the package name under the
            // data directory, e.g. /data/local/tmp/com.example.notes where the data directory is
            // /data.
            assertEquals(new java.io.File(android.os.Environment.getDataDirectory(), "local/tmp/com.example.notes").getPath(), download.getString(0));
        }
    }

    @Test
    public void aPaidAppStaysUnpaidWithNoDownload() {
        HostEnvironment.signIn("reader@example.com", "secret1");
        accept(1);
        Activity buying = Host.top();
        assertTrue(buying instanceof MBuyingActivity);
        ListView terms = (ListView) Host.waitFor(() -> buying.findViewById(R.id.choise_term_layout) != null
                && buying.findViewById(com.cytavex.android.worklib.R.id.choise_term_layout).getVisibility() == View.VISIBLE)
                .findViewById(com.cytavex.android.worklib.R.id.list);
        // Row 1 of the term list is expected to be PayPal. Checking it and pressing pay ends on
        // the error view with the not-received message.
        assertEquals("PayPal", terms.getItemAtPosition(1));
        terms.setItemChecked(1, true);
        buying.findViewById(com.cytavex.android.worklib.R.id.pay).performClick();
        Host.waitFor(() -> buying.findViewById(com.cytavex.android.worklib.R.id.no_content_lay).getVisibility() == View.VISIBLE);
        assertEquals("The payment for this order was not received",
                ((TextView) buying.findViewById(com.cytavex.android.worklib.R.id.buy_error_text)).getText().toString());
        // The error view's first button leads back to the details screen, and the unpaid app keeps
        // NOT_INSTALLED with nothing queued.
        buying.findViewById(com.cytavex.android.worklib.R.id.buy_error_btn1).performClick();
        assertTrue(Host.settle() instanceof AppDetailsActivity);
        assertEquals(AppStateEnum.NOT_INSTALLED, row("com.example.chess").getAppState());
        assertEquals(0, StoreApplication.getDownloadManager().getDownloadsCount());
    }

    @Test
    public void withNoAccountTheBuyingScreenSaysSo() {
        // No one is signed in here, so the buying screen's error view shows the registration
        // message.
        accept(0);
        Activity buying = Host.top();
        Host.waitFor(() -> buying.findViewById(com.cytavex.android.worklib.R.id.no_content_lay).getVisibility() == View.VISIBLE);
        assertEquals(buying.getString(com.cytavex.android.worklib.R.string.registration),
                ((TextView) buying.findViewById(com.cytavex.android.worklib.R.id.buy_error_text)).getText().toString());
    }
}
