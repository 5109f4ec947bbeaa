/*
 * Shows the details of one app and keeps its install controls in step with its state. onStart
 * reads the App from the fragment arguments and calls update, which sends a Volley info request. A
 * non-empty response replaces the app, fills the views through setInfo and restarts a cursor
 * loader on MyAppsTable keyed by package name. Each matching row copies download id and state into
 * the app, and notificationUpdate then switches buttons and progress views. While the state is
 * DOWNLOADING with a known download id, runnerGetInfo polls progress once a second on a
 * single-thread executor and posts the result to the UI thread; the polling is cancelled on
 * download failure, on installing and when the view is destroyed.
 */
package com.cytavex.android.multistore.ui.fragment;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.cytavex.android.multistore.ui.ScreeenShotActivity;
import com.cytavex.android.multistore.ui.StoreBaseActivity;
import com.cytavex.android.multistore.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The Class AppDetailsFragment.
 * 
 */
public class AppDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /** The Constant TAG. */
    public final static String TAG = AppDetailsFragment.class.getName();

    /** The Constant tag install dialog */
    private final static String PERMISSION_DIALOG = TAG + ".PERMISSION_DIALOG";

    /** The tag app, for transfer application at fragment */
    private final static String APP = TAG + "App";

    /**
     * App currently shown. onStart sets it from the arguments, update sets it, and a successful
     * response replaces it with the first returned element; onLoadFinished writes download id and
     * state into it.
     */
    private App app;

    private Gallery screenshots;

    /**
     * pbDownload shows download progress; pbRequest stays visible until the info request answers
     * or fails, or update gets null.
     */
    private ProgressBar pbDownload, pbRequest;

    private TextView tvPercent, tvDownloaded;

    private TextView tvDescription, tvAppSizeUpdate, tvDevName, tvAppName;

    private ImageView imgAppIcon, imgCancelDownload;

    private RelativeLayout rlProgressStatus;

    /**
     * This is non-null while polling is scheduled. It is cancelled and cleared when a download
     * fails, when installing starts, and when the view is destroyed.
     */
    private ScheduledFuture<?> infoDownloadHandler;

    private LinearLayout llBase;

    /**
     * Handle of the icon load started in responseListener, kept so onDestroyView can cancel it.
     */
    private ImageLoader.ImageContainer container;

    /**
     * Pending info request. It is cancelled on stop and before update sends a new one, so only one
     * is in flight.
     */
    private Request<?> request;

    private TextView tvNoResponse;

    private Button btnInstall, btnUninstall;

    /**
     * Created anew in every onCreateView, because onDestroyView shuts the previous one down and a
     * shut-down executor rejects new schedules.
     */
    private ScheduledExecutorService executor;

    /**
     * Instantiates a new app details fragment.
     * 
     * @return the app details fragment
     */
    public static AppDetailsFragment newInstance(App app) {
        // With a null app no arguments are attached, so onStart sets app to null and sends no
        // request.
        AppDetailsFragment fg = new AppDetailsFragment();
        if (app != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(APP, app);
            fg.setArguments(bundle);
        }
        return fg;
    }

    /**
     * Instantiates a new app details fragment.
     */
    public AppDetailsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appdetails, container, false);
        // Must exist before any state change, since notificationUpdate schedules polling on it.
        executor = Executors.newSingleThreadScheduledExecutor();
        initUI(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the info request is sent again after each stop; update keeps the
        // arguments current so this reloads the latest app.
        if (getArguments() != null) {
            app = getArguments().getParcelable(APP);
            update(app);
        } else {
            app = null;
        }
    }

    @Override
    public void onStop() {
        // The content stays hidden until a fresh response makes it visible again; cancelling the
        // request keeps Volley from delivering a callback after the fragment stopped.
        llBase.setVisibility(View.INVISIBLE);
        if (request != null)
            request.cancel();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (container != null) {
            container.cancelRequest();
        }

        // Polling is cancelled before the executor shuts down, and the field is cleared so a new
        // view can schedule again.
        if (infoDownloadHandler != null) {
            infoDownloadHandler.cancel(true);
            infoDownloadHandler = null;
        }

        shutdownAndAwaitTermination(executor);
        // Same loader id that responseListener restarts and onCreateLoader handles.
        getLoaderManager().destroyLoader(2);
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only id 2 yields a loader; any other id returns null. The selection matches the _id
        // column against the package name, so app must already be set, which holds because only
        // responseListener restarts the loader, after assigning app.
        Loader<Cursor> loader = null;
        switch (id) {
        case 2:
            loader = new CursorLoader(getActivity(), MyAppsTable.CONTENT_URI, null, "_id=?",
                    new String[] { app.getPackageName() }, null);
            break;
        default:
            break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each row whose package equals the shown app overwrites its download id and state and
        // refreshes the views; other rows are skipped. With no row the app is reset to
        // NOT_INSTALLED with download id 0, which also keeps notificationUpdate from starting
        // polling.
        if (cursor.moveToFirst()) {
            do {
                App appInstall = MyAppsTable.fetchAppFromCursor(cursor);
                if (app != null && app.getPackageName().equals(appInstall.getPackageName())) {
                    app.setDownloadId(appInstall.getDownloadId());
                    app.setAppState(appInstall.getAppState());
                    notificationUpdate(app);
                }
            } while (cursor.moveToNext());
        } else {
            if (app != null) {
                app.setDownloadId(0);
                app.setAppState(AppStateEnum.NOT_INSTALLED);
                notificationUpdate(app);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private View.OnClickListener onClickInstall = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The single app is wrapped in a list because PermissionsDialog takes a list of apps.
            ArrayList<App> apps = new ArrayList<App>();
            apps.add(app);
            DialogFragment dialog = PermissionsDialog.newInstance(apps);
            dialog.show(getFragmentManager(), PERMISSION_DIALOG);
        }
    };

    private View.OnClickListener onClickUninstall = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogFragment dialog = UninstallDialog.newInstance(app);
            dialog.show(getFragmentManager(), UninstallDialog.UNINSTALL_DIALOG);
        }
    };

    private View.OnClickListener onClickCancelDownload = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Cancels by package name, not by download id.
            StoreApplication.getDownloadManager().cancel(app.getPackageName());
        }
    };

    private View.OnClickListener onClickOpen = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The launch intent is null when the package has no launchable activity, in which case
            // a toast is shown instead of starting anything.
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent != null) {
                // We found the activity now start the activity
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), R.string.app_notfound_open, Toast.LENGTH_SHORT).show();
            }

        }
    };

    private Runnable runnerGetInfo = new Runnable() {

        @Override
        public void run() {
            // Runs on the executor thread. The returned pair is used as amount done at index 0 and
            // total at index 1.
            int[] infoDownload = StoreApplication.getDownloadManager().getInfoDownload(getActivity(), app.getDownloadId());

            // Nothing changes until more than one unit is reported or while the fragment is
            // detached, so the bar stays indeterminate as set in notificationUpdate.
            if (infoDownload != null && infoDownload[0] > 1 && getActivity() != null) {
                // The float cast avoids integer division: 250 done of 1000 gives 0.25 times 100,
                // so 25; without it 250 / 1000 would be 0.
                final int precent = Math.round((float) infoDownload[0] / infoDownload[1] * 100);

                final String downloadInfo = Tools.convertToStringRepresentation(getActivity(), String.valueOf(infoDownload[0]));
                final String downloadTotalInfo = Tools.convertToStringRepresentation(getActivity(), String.valueOf(infoDownload[1]));

                // Views may only be touched on the UI thread, so the computed strings and percent
                // are posted there.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        tvDownloaded.setText(downloadInfo + getString(R.string.downloade_devider)
                                + downloadTotalInfo);

                        pbDownload.setIndeterminate(false);
                        pbDownload.setProgress(precent);

                        tvPercent.setText(precent + getString(R.string.dowload_percent));
                    }
                });
            }
        }
    };

    /**
     * notification about updated application state.
     * 
     * @param app
     *            the application
     */
    private void notificationUpdate(App app) {
        // Each branch sets buttons, progress area and click listeners for one state. A state no
        // branch matches leaves the views unchanged.
        if (app.getAppState() == AppStateEnum.NOT_INSTALLED) {
            btnInstall.setVisibility(View.VISIBLE);
            btnInstall.setOnClickListener(onClickInstall);
            btnInstall.setText(app.getAppState().getAction(getActivity()));
            btnUninstall.setVisibility(View.INVISIBLE);
            rlProgressStatus.setVisibility(View.INVISIBLE);
        } else if (app.getAppState() == AppStateEnum.DOWNLOADING) {
            btnInstall.setVisibility(View.INVISIBLE);
            btnUninstall.setVisibility(View.INVISIBLE);
            rlProgressStatus.setVisibility(View.VISIBLE);
            pbDownload.setVisibility(View.VISIBLE);
            tvPercent.setVisibility(View.VISIBLE);
            tvDownloaded.setText(app.getAppState().getAction(getActivity()));

            // displayed progress if want immediately downloaded information
            pbDownload.setIndeterminate(true);

            imgCancelDownload.setVisibility(View.VISIBLE);

            // Polling starts only when a download id is known and none is scheduled yet, so
            // repeated DOWNLOADING reports from the loader do not stack tasks; first run is
            // immediate, then every 1000 ms.
            if (app.getDownloadId() != 0 && infoDownloadHandler == null)
                infoDownloadHandler = executor.scheduleAtFixedRate(runnerGetInfo, 0, 1000, TimeUnit.MILLISECONDS);
        } else if (app.getAppState() == AppStateEnum.DOWNLOAD_FAILED) {
            btnInstall.setText(app.getAppState().getAction(getActivity()));
            btnInstall.setVisibility(View.VISIBLE);
            btnInstall.setOnClickListener(onClickInstall);

            // Stopping polling here keeps later ticks from replacing the failure status with
            // progress; cancel(true) also interrupts a tick that is running.
            if (infoDownloadHandler != null) {
                infoDownloadHandler.cancel(true);
                infoDownloadHandler = null;
            }

            tvDownloaded.setText(app.getAppState().getStatus(getActivity()));

            // for remove information about downloaded
            pbDownload.setVisibility(View.INVISIBLE);
            pbDownload.setIndeterminate(true);
            tvPercent.setVisibility(View.INVISIBLE);

            imgCancelDownload.setVisibility(View.INVISIBLE);
        } else if (app.getAppState() == AppStateEnum.INSTALLING) {
            // Downloading is over once installing starts, so progress polling is stopped.
            if (infoDownloadHandler != null) {
                infoDownloadHandler.cancel(true);
                infoDownloadHandler = null;
            }

            btnInstall.setVisibility(View.INVISIBLE);
            btnUninstall.setVisibility(View.INVISIBLE);
            rlProgressStatus.setVisibility(View.VISIBLE);

            // for remove information about downloaded
            pbDownload.setVisibility(View.INVISIBLE);
            tvPercent.setVisibility(View.INVISIBLE);
            imgCancelDownload.setVisibility(View.INVISIBLE);
            tvDownloaded.setText(app.getAppState().getAction(getActivity()));

        } else if (app.getAppState() == AppStateEnum.INSTALLING_FAILED) {
            btnInstall.setText(app.getAppState().getAction(getActivity()));
            btnInstall.setVisibility(View.VISIBLE);
            btnInstall.setOnClickListener(onClickInstall);

            tvDownloaded.setText(app.getAppState().getStatus(getActivity()));

            // for remove information about downloaded
            pbDownload.setVisibility(View.INVISIBLE);
            pbDownload.setIndeterminate(true);
            tvPercent.setVisibility(View.INVISIBLE);
        } else if (app.getAppState() == AppStateEnum.INSTALLED) {
            // Open is offered only when a launch intent exists; the button text is still set even
            // when it is hidden.
            if (getActivity().getPackageManager().getLaunchIntentForPackage(app.getPackageName()) == null) {
                btnInstall.setVisibility(View.INVISIBLE);
            } else {
                btnInstall.setVisibility(View.VISIBLE);
                btnInstall.setOnClickListener(onClickOpen);
            }
            btnInstall.setText(app.getAppState().getAction(getActivity()));
            rlProgressStatus.setVisibility(View.INVISIBLE);
            // system applications cannot be uninstalled
            if (Tools.isCurrentAppSystem(getActivity(), app.getPackageName())) {
                btnUninstall.setVisibility(View.INVISIBLE);
            } else {
                btnUninstall.setVisibility(View.VISIBLE);
            }
        } else if (app.getAppState() == AppStateEnum.UPDATE_AVAILABLE) {
            btnInstall.setVisibility(View.VISIBLE);
            btnInstall.setOnClickListener(onClickInstall);
            btnInstall.setText(app.getAppState().getAction(getActivity()));
            rlProgressStatus.setVisibility(View.INVISIBLE);

            // Same system-app check as for INSTALLED, so system apps get no uninstall button.
            if (Tools.isCurrentAppSystem(getActivity(), app.getPackageName())) {
                btnUninstall.setVisibility(View.INVISIBLE);
            } else {
                btnUninstall.setVisibility(View.VISIBLE);
            }
        } else if (app.getAppState() == AppStateEnum.UNINSTALLING) {
            btnInstall.setVisibility(View.INVISIBLE);
            btnUninstall.setVisibility(View.INVISIBLE);
            rlProgressStatus.setVisibility(View.VISIBLE);
            // remove information about downloading
            pbDownload.setVisibility(View.INVISIBLE);
            tvPercent.setVisibility(View.INVISIBLE);
            imgCancelDownload.setVisibility(View.INVISIBLE);
            tvDownloaded.setText(app.getAppState().getAction(getActivity()));
        }
    }

    /**
     * init view fragment.
     * 
     * @param view
     *            the fragment
     */
    private void initUI(View view) {
        // Only binds views and the fixed listeners; the install button gets its listener per state
        // in notificationUpdate because it may mean install or open.
        screenshots = (Gallery) view.findViewById(R.id.gallery_screenshots);

        llBase = (LinearLayout) view.findViewById(R.id.ll_base);

        imgAppIcon = (ImageView) view.findViewById(R.id.appdetails_img);

        rlProgressStatus = (RelativeLayout) view.findViewById(R.id.rl_downloading);
        tvPercent = (TextView) view.findViewById(R.id.amount_percent);
        tvDownloaded = (TextView) view.findViewById(R.id.downloading);
        tvAppName = (TextView) view.findViewById(R.id.nametext);
        tvDescription = (TextView) view.findViewById(R.id.appdetails_description);
        tvAppSizeUpdate = (TextView) view.findViewById(R.id.size);

        tvNoResponse = (TextView) view.findViewById(R.id.no_respone);

        tvDevName = (TextView) view.findViewById(R.id.devname_textview);

        pbDownload = (ProgressBar) view.findViewById(R.id.progressBar);

        pbRequest = (ProgressBar) view.findViewById(R.id.progressBar_app);
        btnInstall = (Button) view.findViewById(R.id.details_install);

        btnUninstall = (Button) view.findViewById(R.id.details_uninstall);
        btnUninstall.setOnClickListener(onClickUninstall);

        imgCancelDownload = (ImageView) view.findViewById(R.id.image_cancel);
        imgCancelDownload.setOnClickListener(onClickCancelDownload);
    }

    /**
     * set information about application.
     * 
     * @param app
     *            the application
     */
    private void setInfo(App app) {
        // An empty screenshot list hides the gallery entirely.
        if (app.getListScreenshots().size() == 0) {
            screenshots.setVisibility(View.GONE);
        } else {
            screenshots.setVisibility(View.VISIBLE);

            // set adapter for ImageView
            ImagePageAdapter adapter = new ImagePageAdapter(getActivity(), app);

            screenshots.setAdapter(adapter);
            screenshots.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter stores a MediaContent in each item's tag; video entries open by
                    // URL with ACTION_VIEW, all others go to the screenshot viewer.
                    ImagePageAdapter.MediaContent content = (ImagePageAdapter.MediaContent) view.getTag();
                    if (content.getTypeContent().equals(ImagePageAdapter.MediaContent.TYPE.VIDEO)) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(content.getUrl())));
                    } else {
                        ScreeenShotActivity.start(getActivity(), content.getUrl());
                    }
                }
            });

        }

        tvAppName.setText(app.getName());
        tvDescription.setText(app.getDescription());
        // File size goes through the same size formatting as the download progress text.
        tvAppSizeUpdate.setText(Tools.convertToStringRepresentation(getActivity(), app.getFileSize()));
        tvDevName.setText(app.getDeveloper());
        // Shows the state carried by the response; the loader started afterwards may replace it
        // with the stored state.
        notificationUpdate(app);
    }

    /**
     * update view fragment.
     * 
     * @param app
     *            the application
     */
    public void update(App app) {
        // A null app sends nothing and only hides the request spinner.
        if (app != null) {
            // Kept, also for onStart, which would otherwise go back to the app it was made with.
            this.app = app;
            if (getArguments() != null) {
                getArguments().putParcelable(APP, app);
            }
            // Offline, the activity is cast to StoreBaseActivity to show an error dialog, so the
            // host must be one.
            if (Tools.isOnline(getActivity())) {
                // An answer still coming for the app shown before would replace this one.
                if (request != null) {
                    request.cancel();
                }
                request = StoreApplication.getRequestQueue()
                        .add(NetworkHelper.generateRequestAppInfo(app, getActivity(), responseListener, errorListener));
            } else if (getActivity() != null) {
                ((StoreBaseActivity) getActivity()).onShowErrorDialog(R.string.no_internet_connection);
            }
        } else {
            pbRequest.setVisibility(View.GONE);
        }
    }

    /**
     * Shuts the pool down, waiting briefly for its tasks to finish.
     * 
     * @param pool
     *            the pool executors
     */
    private void shutdownAndAwaitTermination(ExecutorService pool) {
        // Waits 10 ms after shutdown and 10 ms more after shutdownNow, so destroying the view is
        // barely delayed by a running tick.
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a little bit for existing tasks to terminate
            if (!pool.awaitTermination(10, TimeUnit.MILLISECONDS)) {
                pool.shutdownNow(); // Cancel currently executing tasks
            }
            // Wait a little bit for tasks to respond to being cancelled
            if (!pool.awaitTermination(10, TimeUnit.MILLISECONDS))
                System.err.println(R.string.pool_did_not_terminate);
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    private Response.Listener<List<App>> responseListener = new Response.Listener<List<App>>() {

        @Override
        public void onResponse(List<App> apps) {
            // The first returned app replaces this.app before the loader restarts, since
            // onCreateLoader reads its package name.
            if (apps.size() != 0) {

                app = apps.get(0);
                setInfo(app);

                getLoaderManager().restartLoader(2, null, AppDetailsFragment.this);

                // Kept so onDestroyView can cancel an icon load still running.
                container = NetworkHelper.loadImage(app, imgAppIcon);

                llBase.setVisibility(View.VISIBLE);
                pbRequest.setVisibility(View.GONE);
            } else {
                // An empty list shows the no-response text as the layout defines it, unlike the
                // error path, which sets its text first.
                tvNoResponse.setVisibility(View.VISIBLE);
                pbRequest.setVisibility(View.GONE);
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Any Volley error ends the request with the no-response message and hides the request
            // spinner; the content stays hidden.
            tvNoResponse.setText(getActivity().getString(R.string.no_response));
            tvNoResponse.setVisibility(View.VISIBLE);

            pbRequest.setVisibility(View.GONE);
        }

    };

}
