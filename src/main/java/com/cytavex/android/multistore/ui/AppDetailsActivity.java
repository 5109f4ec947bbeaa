/*
 * Shows one store app's details and drives its install, open, download and uninstall controls. The
 * package name and version code come in as intent extras, and each onResume, when online, sends a
 * Volley request for the app's info. A non-empty response replaces the shared app field, fills the
 * name, description, size, developer and screenshot views, and restarts loader 2, which queries
 * the local my-apps content provider for that package. The row's download id and state are copied
 * into app, and notificationUpdate maps that state onto buttons, labels and the progress area.
 * During a download a single-thread scheduler polls progress each second and posts it to the UI
 * thread; onPause cancels network work and onDestroy stops the scheduler and loader.
 */
package com.cytavex.android.multistore.ui;

import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.StoreApplication;
import com.cytavex.android.multistore.adapter.ImagePageAdapter;
import com.cytavex.android.multistore.db.entity.MyAppsTable;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.net.NetworkHelper;
import com.cytavex.android.multistore.ui.fragment.PermissionsDialog;
import com.cytavex.android.multistore.ui.fragment.UninstallDialog;
import com.cytavex.android.multistore.util.AppUtils;
import com.cytavex.android.multistore.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AppDetailsActivity extends StoreBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{
    private static final String TAG = AppDetailsActivity.class.getName();

    private static final String PERMISSION_DIALOG = TAG + ".PERMISSION_DIALOG";

    /**
     * Shared by every listener, the loader callback and the polling task; the server response
     * replaces the object, and the loader then overwrites its download id and state.
     */
    private App app;
    private ImageView imgAppIcon;

    private TextView tvAppName;
    private TextView tvPercent;
    private TextView tvAppSizeUpdate;
    private TextView tvDescription;
    private TextView tvDevName;
    private TextView tvDownloaded;
    private TextView tvNoResponse;

    private ProgressBar pbDownload;
    private ProgressBar pbRequest;

    private ImageView imgCancelDownload;

    private Button btnInstall;
    private Button btnUninstall;

    /**
     * Kept only so onPause can cancel the in-flight info request and the icon image load.
     */
    private Request<?> request;
    private ImageLoader.ImageContainer container;

    private LinearLayout llBase;
    private RelativeLayout rlProgressStatus;

    private Gallery screenshots;

    /**
     * Non-null while download progress is being polled; it is the guard that keeps
     * notificationUpdate from scheduling a second polling task when the state is refreshed.
     */
    private ScheduledFuture<?> infoDownloadHandler;
    /**
     * Created in onCreate and shut down in onDestroy, so polling can only be scheduled in between.
     */
    private ScheduledExecutorService executor;

    public static void start(Context context, String packageName, int versionCode) {
        Intent startIntent = getAppDetailsIntent(context, packageName, versionCode);
        context.startActivity(startIntent);
    }

    /**
     * The extra keys must match the ones onCreate reads back; the version code falls back to 0
     * there if absent.
     */
    public static Intent getAppDetailsIntent(Context context, String packageName, int versionCode) {
        Intent startIntent = new Intent(context, AppDetailsActivity.class);
        startIntent.putExtra("com.cytavex.android.multistore.ui.PACKAGE_NAME_APP", packageName)
                .putExtra("com.cytavex.android.multistore.ui.VERSION_CODE_APP", versionCode);
        return startIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.isDebugMode();

        setContentView(R.layout.app_details);

        executor = Executors.newSingleThreadScheduledExecutor();

        // Holds only the package name and version code until the info request replaces it with the
        // server's full record.
        app = new App();
        String packageName = getIntent().getStringExtra("com.cytavex.android.multistore.ui.PACKAGE_NAME_APP");
        int versionCode = getIntent().getIntExtra("com.cytavex.android.multistore.ui.VERSION_CODE_APP", 0);

        app.setPackageName(packageName);
        app.setVersionCode(versionCode);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        initUI();
    }

    /**
     * Wraps the single app in a list so the same permissions dialog used for several apps can
     * confirm this install.
     */
    private View.OnClickListener onClickIntall = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<App> appsList = new ArrayList<App>();
            appsList.add(app);

            DialogFragment dialog = PermissionsDialog.newInstance(appsList);
            dialog.show(getFragmentManager(), PERMISSION_DIALOG);
        }
    };

    private View.OnClickListener onClickOpen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // A null launch intent means the package has no launchable activity on this device, so
            // a toast is shown instead.
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                AppDetailsActivity.this.startActivity(intent);
            }
            else {
                Toast.makeText(getApplicationContext(), R.string.no_such_apk_in_device, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private View.OnClickListener onClickUninstall = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UninstallDialog.newInstance(app).show(getFragmentManager(), UninstallDialog.UNINSTALL_DIALOG);
        }
    };

    private View.OnClickListener onClickCancelDownload = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancels by package name; the resulting state change is expected to reach this screen
            // through the my-apps loader.
            StoreApplication.getDownloadManager().cancel(app.getPackageName());
        }
    };

    /**
     * Runs on the executor thread once per second; the first element is read as bytes downloaded
     * and the second as the total, both shown as formatted sizes.
     */
    private Runnable runnerGetInfo = new Runnable() {
        @Override
        public void run() {
            int size[] = StoreApplication.getDownloadManager().getInfoDownload(
                    AppDetailsActivity.this, app.getDownloadId());

            // Skips the update until more than one unit has arrived, leaving the bar indeterminate
            // until then.
            if (size != null && size[0] > 1) {
                // Float division before rounding: 512 of 2048 gives 0.25 * 100 = 25, whereas
                // integer division would give 0 for any partial download.
                final int precent = Math.round(((float)size[0] / size[1]) * 100);
                final String downloadInfo = Tools.convertToStringRepresentation(AppDetailsActivity.this, String.valueOf(size[0]));
                final String downloadTotalInfo = Tools.convertToStringRepresentation(AppDetailsActivity.this, String.valueOf(size[1]));

                // Views may only be touched on the UI thread, so the computed strings and
                // percentage are posted there.
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        tvDownloaded.setText(downloadInfo
                                + getString(R.string.from) + downloadTotalInfo);
                        pbDownload.setIndeterminate(false);
                        pbDownload.setProgress(precent);
                        tvPercent.setText(precent + getString(R.string.percent));
                    }
                });
            }
        }
    };

    private Response.Listener<List<App>> responseListener = new Response.Listener<List<App>>() {
        @Override
        public void onResponse(List<App> response) {
            // An empty list means the server knows no such app; only the no-response text is shown
            // and the loader is never started.
            if (response.size() != 0) {
                app = response.get(0);

                setInfo(app);

                // Started only now, so the local state it reports is applied after setInfo has
                // drawn the server's default state.
                getLoaderManager().restartLoader(2, null, AppDetailsActivity.this);

                container = NetworkHelper.loadImage(app, imgAppIcon);
                pbRequest.setVisibility(View.GONE);
                llBase.setVisibility(View.VISIBLE);
            }
            else {
                tvNoResponse.setVisibility(View.VISIBLE);
                pbRequest.setVisibility(View.GONE);
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            pbRequest.setVisibility(View.GONE);
            onShowErrorDialog(R.string.no_response);
        }
    };

    /**
     * The request is sent again on every resume, so returning to the screen refreshes the info;
     * offline, an error dialog is shown instead.
     */
    @Override
    protected void onResume() {
        if (Tools.isOnline(getApplicationContext())) {
            request = StoreApplication.getRequestQueue().add(
                    NetworkHelper.generateRequestAppInfo(app, this, responseListener, errorListener));
        }
        else {
            onShowErrorDialog(R.string.ic_online_warning);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Both handles stay null until the first request and image load start, hence the checks.
        if (request != null) {
            request.cancel();
        }

        if (container != null) {
            container.cancelRequest();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops polling before the loader goes away, so no task is left posting progress for this
        // screen.
        shutdownAndAwaitTermination(executor);
        getLoaderManager().destroyLoader(2);
        super.onDestroy();
    }

    /**
     * Maps app's state onto the install and uninstall buttons and the progress area;
     * isSetFilePrices chooses a price label instead of the state's action text, and only states
     * listed here change the views.
     */
    private void notificationUpdate(App app, boolean isSetFilePrices) {
        // Paid styling needs both a nonzero price and price mode; a paid app refreshed from the
        // loader with false gets the free style.
        if (app.getPriceValue() != 0 && isSetFilePrices) {
            btnInstall.setBackgroundResource(R.drawable.selector_apk_install);
            btnInstall.setTextAppearance(this, R.style.TextAppearancePaid);
        } else {
            btnInstall.setBackgroundResource(R.drawable.selector_button);
            btnInstall.setTextAppearance(this, R.style.TextAppearanceFree);
        }

        if (app.getAppState() == AppStateEnum.NOT_INSTALLED) {
            btnInstall.setVisibility(View.VISIBLE);
            btnInstall.setOnClickListener(onClickIntall);
            String price;
            if (isSetFilePrices) {
                price = app.getPriceButtonString(this.getApplicationContext());
            }
            else {
                price = app.getAppState().getAction(this.getApplicationContext());
            }
            btnInstall.setText(price);
            btnUninstall.setVisibility(View.INVISIBLE);

            rlProgressStatus.setVisibility(View.INVISIBLE);
        }
        else if (app.getAppState() == AppStateEnum.DOWNLOADING) {
            btnInstall.setVisibility(View.INVISIBLE);
            btnUninstall.setVisibility(View.INVISIBLE);
            rlProgressStatus.setVisibility(View.VISIBLE);
            pbDownload.setVisibility(View.VISIBLE);
            tvPercent.setVisibility(View.VISIBLE);
            tvDownloaded.setText(app.getAppState().getAction(this.getApplicationContext()));
            pbDownload.setIndeterminate(true);
            imgCancelDownload.setVisibility(View.VISIBLE);

            // A download id of 0 means none is known yet, so polling waits until the loader
            // supplies a real id.
            if (app.getDownloadId() != 0 && infoDownloadHandler == null) {
               infoDownloadHandler = executor.scheduleAtFixedRate(runnerGetInfo, 0, 1000, TimeUnit.MILLISECONDS);
            }

        }
        else if (app.getAppState() == AppStateEnum.DOWNLOAD_FAILED) {
            btnInstall.setOnClickListener(onClickIntall);
            btnInstall.setText(app.getPriceButtonString(this.getApplicationContext()));
            btnInstall.setVisibility(View.VISIBLE);

            // Polling stops here and when installing begins; any other state leaves an already
            // scheduled task running.
            if (infoDownloadHandler != null) {
                infoDownloadHandler.cancel(true);
                infoDownloadHandler = null;
            }

            tvDownloaded.setText(app.getAppState().getStatus(this.getApplicationContext()));
            pbDownload.setVisibility(View.INVISIBLE);
            pbDownload.setIndeterminate(true);
            tvPercent.setVisibility(View.INVISIBLE);
            imgCancelDownload.setVisibility(View.INVISIBLE);
        }
        else if (app.getAppState() == AppStateEnum.INSTALLING) {
            // Download is over, stop polling its progress
            if (infoDownloadHandler != null) {
                infoDownloadHandler.cancel(true);
                infoDownloadHandler = null;
            }

            btnInstall.setVisibility(View.INVISIBLE);
            btnUninstall.setVisibility(View.INVISIBLE);
            rlProgressStatus.setVisibility(View.VISIBLE);
            pbDownload.setVisibility(View.INVISIBLE);
            tvPercent.setVisibility(View.INVISIBLE);
            imgCancelDownload.setVisibility(View.INVISIBLE);
            tvDownloaded.setText(app.getAppState().getAction(this.getApplicationContext()));
        }
        else if (app.getAppState() == AppStateEnum.INSTALLING_FAILED) {
            btnInstall.setOnClickListener(onClickIntall);
            btnInstall.setText(app.getPriceButtonString(this.getApplicationContext()));
            btnInstall.setVisibility(View.VISIBLE);

            tvDownloaded.setText(app.getAppState().getStatus(this.getApplicationContext()));
            pbDownload.setVisibility(View.INVISIBLE);
            pbDownload.setIndeterminate(true);
            tvPercent.setVisibility(View.INVISIBLE);
        }
        else if (app.getAppState() == AppStateEnum.INSTALLED) {
            btnInstall.setBackgroundResource(R.drawable.selector_apk_install);
            btnInstall.setTextAppearance(this, R.style.TextAppearancePaid);

            // Offers Open only when the package has a launchable activity; otherwise the button is
            // hidden.
            if (getPackageManager().getLaunchIntentForPackage(app.getPackageName()) == null) {
                btnInstall.setVisibility(View.INVISIBLE);
            }
            else {
                btnInstall.setVisibility(View.VISIBLE);
                btnInstall.setOnClickListener(onClickOpen);
            }
            btnInstall.setText(app.getPriceButtonString(this.getApplicationContext()));
            rlProgressStatus.setVisibility(View.INVISIBLE);

            // System apps cannot be removed by the user, so the uninstall button is hidden for
            // them.
            if (Tools.isCurrentAppSystem(getApplicationContext(), app.getPackageName())) {
                btnUninstall.setVisibility(View.INVISIBLE);
            }
            else {
                btnUninstall.setVisibility(View.VISIBLE);
            }
        }
        else if (app.getAppState() == AppStateEnum.UPDATE_AVAILABLE) {
            btnInstall.setVisibility(View.VISIBLE);
            btnInstall.setOnClickListener(onClickIntall);
            btnInstall.setText(app.getPriceButtonString(this.getApplicationContext()));
            rlProgressStatus.setVisibility(View.INVISIBLE);

            if (Tools.isCurrentAppSystem(getApplicationContext(), app.getPackageName())) {
                btnUninstall.setVisibility(View.INVISIBLE);
            }
            else {
                btnUninstall.setVisibility(View.VISIBLE);
            }
        }
        else if (app.getAppState() == AppStateEnum.UNINSTALLING) {
            btnInstall.setVisibility(View.INVISIBLE);
            btnUninstall.setVisibility(View.INVISIBLE);
            rlProgressStatus.setVisibility(View.VISIBLE);
            pbDownload.setVisibility(View.INVISIBLE);
            tvPercent.setVisibility(View.INVISIBLE);
            imgCancelDownload.setVisibility(View.INVISIBLE);
            tvDownloaded.setText(app.getAppState().getAction(this.getApplicationContext()));
        }

        // Focus goes to install if shown, else uninstall, which matters for key or remote
        // navigation.
        if (btnInstall.getVisibility() == View.VISIBLE) {
            btnInstall.requestFocus();
        }
        else if (btnUninstall.getVisibility() ==  View.VISIBLE) {
            btnUninstall.requestFocus();
        }
    }

    private void initUI() {
        screenshots = (Gallery) findViewById(R.id.apk_screenshots);
        llBase = (LinearLayout) findViewById(R.id.base_id);

        imgAppIcon = (ImageView) findViewById(R.id.image_app_avatar);
        rlProgressStatus = (RelativeLayout) findViewById(R.id.progress_status_layout);
        tvPercent = (TextView) findViewById(R.id.tv_percent);
        tvDownloaded = (TextView) findViewById(R.id.tv_downloaded_info);
        tvAppName = (TextView) findViewById(R.id.tv_app_name);
        tvDescription = (TextView) findViewById(R.id.tv_app_description);
        tvAppSizeUpdate = (TextView) findViewById(R.id.tv_app_size);
        tvNoResponse = (TextView) findViewById(R.id.tv_no_response);
        tvDevName = (TextView) findViewById(R.id.tv_developer_name);

        pbDownload = (ProgressBar) findViewById(R.id.progress_memory);
        pbRequest = (ProgressBar) findViewById(R.id.progress_bar_load);

        btnInstall = (Button) findViewById(R.id.button_install);
        btnUninstall = (Button) findViewById(R.id.button_uninstall);
        btnUninstall.setOnClickListener(onClickUninstall);

        imgCancelDownload = (ImageView) findViewById(R.id.image_cancel);
        imgCancelDownload.setOnClickListener(onClickCancelDownload);
    }

    /**
     * An empty screenshot list hides the gallery; otherwise each tapped item's tag decides between
     * a video viewer and the full-screen screenshot activity.
     */
    private void setInfo(App app) {
        if (app.getListScreenshots().size() == 0) {
            screenshots.setVisibility(View.GONE);
        }
        else {
            ImagePageAdapter adapter = new ImagePageAdapter(this, app);
            screenshots.setAdapter(adapter);

            screenshots.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter stores a MediaContent as each item view's tag, so the item's
                    // type and URL come from the view rather than the position.
                    ImagePageAdapter.MediaContent mediaCont =
                            (ImagePageAdapter.MediaContent)view.getTag();

                    if (mediaCont.getTypeContent().equals(ImagePageAdapter.MediaContent.TYPE.VIDEO)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaCont.getUrl()));
                        startActivity(intent);
                    }
                    else {
                        ScreeenShotActivity.start(AppDetailsActivity.this, mediaCont.getUrl());
                    }
                }
            });
        }

        tvAppName.setText(app.getName());
        tvDescription.setText(app.getDescription());
        tvAppSizeUpdate.setText(Tools.convertToStringRepresentation(getApplicationContext(), app.getFileSize()));
        tvDevName.setText(app.getDeveloper());

        // Draws the state from the server record with prices; the loader results that follow may
        // redraw it.
        notificationUpdate(app, true);
    }


    /**
     * Passes false for the base class's extra flag on every error dialog this screen shows.
     */
    @Override
    public void onShowErrorDialog(int resId) {
        super.onShowErrorDialog(resId, false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (id) {
            case 2:
                // The package name is appended as the URI's last segment to select that app's row.
                Uri fullUri = Uri.withAppendedPath(MyAppsTable.CONTENT_URI, app.getPackageName());
                cursorLoader = new CursorLoader(this, fullUri, null, null, null, null);

                break;

            default:
                break;
        }

        // Any id other than 2 returns null, since this screen only runs loader 2.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Rows for other packages are skipped; each matching row copies its download id and state
        // into app and redraws without prices.
        if (cursor.moveToFirst()) {
            do {
                App appInstall = MyAppsTable.fetchAppFromCursor(cursor);
                if (app.getPackageName().equals(appInstall.getPackageName())) {
                    app.setDownloadId(appInstall.getDownloadId());
                    app.setAppState(appInstall.getAppState());
                    notificationUpdate(app, false);
                }
            }
            while (cursor.moveToNext());
        }
        else {
            // No local row means the app is unknown locally, so it is reset to not installed with
            // no download id and redrawn with prices.
            app.setDownloadId(0);
            app.setAppState(AppStateEnum.NOT_INSTALLED);
            notificationUpdate(app, true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Each wait is only 10 ms, so onDestroy on the UI thread blocks briefly; if interrupted it
     * cancels outright and restores the thread's interrupt flag.
     */
    private void shutdownAndAwaitTermination(ExecutorService pool) {
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(10, TimeUnit.MILLISECONDS)) {
                pool.shutdownNow(); // Cancel currently executing tasks
            }
            // Wait a while for tasks to respond to being cancelled
            if (!pool.awaitTermination(10, TimeUnit.MILLISECONDS)) {
                System.err.println(R.string.pool_did_not_terminate);
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }
}
