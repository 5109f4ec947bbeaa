package com.cytavex.android.multistore.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import com.cytavex.android.multistore.StoreApplication;
import com.cytavex.android.multistore.db.entity.MyAppsTable;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.ui.fragment.ErrorDialogFragment;
import com.cytavex.android.worklib.MBuyingActivity;
import com.cytavex.android.worklib.model.ToDownloadDownloads;

/**
 * Base of the store's screens: shows their error dialogs, goes back on the action bar's Up, and
 * queues the download of an app once the buying screen has got it.
 */
public class StoreBaseActivity extends Activity {

    private static final String TAG = StoreBaseActivity.class.getName();
    private static final String ERROR_DIALOG = TAG + ".ERROR_DIALOG";

    /**
     * The request code PermissionsDialog starts the buying screen with.
     */
    public static final int REQUEST_BUY_APP = 123;

    public void onShowErrorDialog(int resId) {
        onShowErrorDialog(resId, true);
    }

    /**
     * @param isMainActivity as ErrorDialogFragment takes it: true only closes the dialog on OK,
     *                       false also finishes this screen
     */
    public void onShowErrorDialog(int resId, boolean isMainActivity) {
        ErrorDialogFragment.newInstance(null, resId, isMainActivity).show(getFragmentManager(), ERROR_DIALOG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A bought app comes back with its package name and the download the shop released; the
     * app's row, written when the purchase began, gets that address and is queued.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BUY_APP && resultCode == RESULT_OK) {
            final String packageName = data.getStringExtra("productId");
            final ToDownloadDownloads download = data.getParcelableExtra(MBuyingActivity.RESULT_DOWNLOAD);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    App app = MyAppsTable.getAppByPackage(getApplicationContext(), packageName);
                    if (app != null) {
                        app.setApkName(download.getUrl());
                        StoreApplication.getDownloadManager().enqueue(app);
                    }
                }
            }).start();
        }
    }
}
