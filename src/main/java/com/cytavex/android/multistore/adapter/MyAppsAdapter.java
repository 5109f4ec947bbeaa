/*
 * Backs a list or grid of the user's apps, keeping them sorted by install state and showing live
 * download progress per row. setData appends incoming apps, and synchApps copies download id and
 * state onto them by package name; both re-sort and refresh the view. getView binds each row,
 * picks which widgets show for the app's state, and adds a header row where the state group
 * changes. For a downloading row it schedules a GetInfoRunnable every second on the shared
 * executor, which posts progress back to the UI thread. onStartRunner must run before any
 * downloading row is bound, since it creates that executor; onStopRunner shuts it down and empties
 * the list.
 */
package com.cytavex.android.multistore.adapter;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.StoreApplication;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.net.NetworkHelper;
import com.cytavex.android.multistore.ui.fragment.PermissionsDialog;
import com.cytavex.android.multistore.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Row clicks cast the context to Activity, both to show the permissions dialog and to post
 * progress to the UI thread, so it must be an Activity.
 */
public class MyAppsAdapter extends AppsBaseAdapter {

    private static final String TAG = MyAppsAdapter.class.getName();
    /**
     * Fragment tag under which the permissions dialog is shown.
     */
    private static final String PERMISSION_DIALOG = TAG + ".PERMISSION_DIALOG";

    private LayoutInflater lInflater;

    /**
     * Backing list; it is created in the constructor and never reassigned, so it is not null in
     * the methods below.
     */
    private ArrayList<App> apps;
    private Context context;

    /**
     * Created by onStartRunner and shut down by onStopRunner; it runs every progress-polling task
     * scheduled from getView.
     */
    private ScheduledExecutorService executor;

    public MyAppsAdapter(Context context) {
        this.context = context;
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        apps = new ArrayList<App>(0);
    }

    /**
     * Synchs the state of apps.
     * 
     * @param lastStateApps the list with apps
     */
    @Override
    public void synchApps(List<App> lastStateApps) {

        // An empty state list resets every app to NOT_INSTALLED with download id 0.
        if (lastStateApps.size() == 0) {
            for (int i = 0; i < apps.size(); i++) {
                apps.get(i).setDownloadId(0);
                apps.get(i).setAppState(AppStateEnum.NOT_INSTALLED);
            }
        } else {
            // For each app, scan the new states for the same package name and copy its download id
            // and state, stopping at the first match.
            for (int i = 0; i < apps.size(); i++) {
                for (int j = 0; j < lastStateApps.size(); j++) {

                    if (apps.get(i).getPackageName()
                            .equals(lastStateApps.get(j).getPackageName())) {
                        apps.get(i).setDownloadId(
                                lastStateApps.get(j).getDownloadId());
                        apps.get(i).setAppState(
                                lastStateApps.get(j).getAppState());
                        break;
                    }

                    // Reached only when the last entry did not match, because a match breaks out
                    // first. With three entries and no match, the reset happens at j = 2.
                    if (j == lastStateApps.size() - 1) {
                        apps.get(i).setDownloadId(0);
                        apps.get(i).setAppState(AppStateEnum.NOT_INSTALLED);
                    }
                }
            }
        }

        // Collections.sort is stable, so apps with equal state keep their relative order.
        Collections.sort(apps, comparatorState);
        notifyDataSetChanged();
    }

    /**
     * Sets the data in BaseAdapter.
     * 
     * @param apps list with apps to display in the application
     */
    @Override
    public void setData(List<App> apps) {
        // A null list clears the data. A non-null list is appended, not swapped in, so passing the
        // same apps twice lists them twice.
        if (apps == null) {
            this.apps.clear();
        } else {
            this.apps.addAll(apps);
        }

        this.apps.trimToSize();
        Collections.sort(this.apps, comparatorState);

        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return apps != null ? apps.size() : 0;
    }

    /**
     * Gets the app from specified position.
     * 
     * @param position the position of app
     * @return app
     */
    public App getItemApps(int position) {
        return (App) getItem(position);
    }

    @Override
    public Object getItem(int position) {
        // ArrayList.get throws for a position outside 0..size-1.
        return apps != null ? apps.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is re-sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        App app = (App) getItem(position);

        View view = convertView;

        ViewHolder viewHolder;

        // A new row is inflated only when there is no recycled view; its child views are looked up
        // once and cached in the holder kept as the view's tag.
        if (view == null) {
            view = lInflater.inflate(R.layout.listitem_myapp, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.tvAppName = (TextView) view
                    .findViewById(R.id.otsAppName);
            viewHolder.tvDevName = (TextView) view
                    .findViewById(R.id.otsDevName);

            viewHolder.tvAppSize = (TextView) view
                    .findViewById(R.id.otsSize);

            viewHolder.tvState = (TextView) view
                    .findViewById(R.id.otsState);

            viewHolder.tvSeparator = (TextView) view.findViewById(R.id.separatorState);

            viewHolder.tvDownload = (TextView) view
                    .findViewById(R.id.otsDownload);
            viewHolder.tvPercent = (TextView) view
                    .findViewById(R.id.otsDownloadPercent);

            viewHolder.pbDownload = (ProgressBar) view
                    .findViewById(R.id.otsProgress);

            viewHolder.btnAppInstall = (Button) view
                    .findViewById(R.id.otsInstall);

            viewHolder.imgBtnCancelDownload = (ImageView) view
                    .findViewById(R.id.otsCancel);

            viewHolder.imgApp = (ImageView) view.findViewById(R.id.otsImage);
            viewHolder.imgBuy = (ImageView) view.findViewById(R.id.otsBuy);

            viewHolder.rlProgress = (RelativeLayout) view
                    .findViewById(R.id.otsRLProgress);

            viewHolder.rlSeparator = (RelativeLayout) view
                    .findViewById(R.id.my_apps_separator);

            view.setTag(viewHolder);
        } else {
            // A recycled row may still have an image request in flight for its previous app.
            // Cancelling it stops that image from landing in this row.
            viewHolder = (ViewHolder) view.getTag();
            if (viewHolder.container != null) {
                viewHolder.container.cancelRequest();
            }
        }

        viewHolder.tvDevName.setText(app.getDeveloper());
        viewHolder.tvAppName.setText(app.getName());
        viewHolder.tvAppSize.setText(Tools.convertToStringRepresentation(context,
                app.getFileSize()));
        // The returned container is kept so the request can be cancelled when this row is
        // recycled.
        viewHolder.container = NetworkHelper.loadImage(app, viewHolder.imgApp);

        viewHolder.btnAppInstall.setText(app.getAppState().getAction(context));
        // The position in the tag lets onClickInstall find the app that was clicked.
        viewHolder.btnAppInstall.setTag(position);
        viewHolder.btnAppInstall.setOnClickListener(onClickInstall);
        viewHolder.btnAppInstall.setTextAppearance(context,
                R.style.TextAppearanceBold);

        // The package name in the tag is what onClickCancelDownload passes to the download
        // manager.
        viewHolder.imgBtnCancelDownload.setTag(app.getPackageName());
        viewHolder.imgBtnCancelDownload.setOnClickListener(onClickCancelDownload);

        // Stops any polling task from this holder's previous binding; otherwise it would keep
        // writing another app's progress into these views. cancel(true) also interrupts a run in
        // progress.
        if (viewHolder.infoFuture != null) {
            viewHolder.infoFuture.cancel(true);
        }

        // Any non-zero price shows the buy icon.
        if (app.getPriceValue() != 0)
            viewHolder.imgBuy.setVisibility(View.VISIBLE);

        else
            viewHolder.imgBuy.setVisibility(View.INVISIBLE);

        // Each state sets the install button, the state text and the progress block. INSTALLED
        // uses GONE while the other states use INVISIBLE, so only installed rows give up that
        // space.
        if (app.getAppState() == AppStateEnum.DOWNLOADING) {

            viewHolder.btnAppInstall.setVisibility(View.INVISIBLE);
            viewHolder.tvState.setVisibility(View.INVISIBLE);

            viewHolder.rlProgress.setVisibility(View.VISIBLE);
            viewHolder.imgBtnCancelDownload.setFocusable(false);

            // The bar stays indeterminate at 0% until the first progress update arrives.
            viewHolder.pbDownload.setIndeterminate(true);
            viewHolder.tvPercent.setText("0%");
            viewHolder.tvDownload.setText(app.getAppState().getAction(context));

            // A download id of 0, which synchApps sets for apps with no recorded download,
            // schedules no polling. Otherwise the first poll runs at once and then every 1000 ms.
            if (app.getDownloadId() != 0) {
                viewHolder.infoFuture = executor.scheduleAtFixedRate(
                        new GetInfoRunnable(app.getDownloadId(),
                                viewHolder.tvDownload, viewHolder.tvPercent,
                                viewHolder.pbDownload), 0, 1000,
                        TimeUnit.MILLISECONDS);
            }

        } else if (app.getAppState() == AppStateEnum.DOWNLOAD_FAILED) {

            viewHolder.btnAppInstall.setVisibility(View.VISIBLE);
            viewHolder.rlProgress.setVisibility(View.INVISIBLE);
            viewHolder.tvState.setVisibility(View.INVISIBLE);

        } else if (app.getAppState() == AppStateEnum.INSTALLING) {

            viewHolder.btnAppInstall.setVisibility(View.INVISIBLE);
            viewHolder.tvState.setVisibility(View.VISIBLE);
            viewHolder.tvState.setText(app.getAppState().getAction(context));
            viewHolder.rlProgress.setVisibility(View.INVISIBLE);

        } else if (app.getAppState() == AppStateEnum.INSTALLING_FAILED) {

            viewHolder.btnAppInstall.setVisibility(View.VISIBLE);

            viewHolder.tvState.setVisibility(View.INVISIBLE);
            viewHolder.rlProgress.setVisibility(View.INVISIBLE);

        } else if (app.getAppState() == AppStateEnum.INSTALLED) {

            viewHolder.btnAppInstall.setVisibility(View.GONE);

            viewHolder.tvState.setVisibility(View.VISIBLE);
            viewHolder.tvState.setText(app.getAppState().getStatus(context));
            viewHolder.rlProgress.setVisibility(View.GONE);

        } else if (app.getAppState() == AppStateEnum.NOT_INSTALLED) {

            viewHolder.btnAppInstall.setVisibility(View.VISIBLE);

            viewHolder.tvState.setVisibility(View.INVISIBLE);
            viewHolder.rlProgress.setVisibility(View.INVISIBLE);

        } else if (app.getAppState() == AppStateEnum.UNINSTALLING) {

            viewHolder.btnAppInstall.setVisibility(View.INVISIBLE);
            viewHolder.tvState.setVisibility(View.VISIBLE);
            viewHolder.tvState.setText(app.getAppState().getAction(context));
            viewHolder.rlProgress.setVisibility(View.INVISIBLE);

        } else if (app.getAppState() == AppStateEnum.UPDATE_AVAILABLE) {

            viewHolder.btnAppInstall.setVisibility(View.VISIBLE);

            viewHolder.tvState.setVisibility(View.INVISIBLE);
            viewHolder.rlProgress.setVisibility(View.INVISIBLE);

        }


        // The list is sorted by state, so rows of one state are contiguous. A header goes on the
        // first row and wherever the state differs from the row above, except for failed states,
        // which never open a new header unless they are first.
        if (position == 0) {
            visibleSeparator(viewHolder, app.getAppState());

        } else {

            if (app.getAppState() != getItemApps(position - 1).getAppState()
                    && app.getAppState() != AppStateEnum.DOWNLOAD_FAILED
                    && app.getAppState() != AppStateEnum.INSTALLING_FAILED) {
                visibleSeparator(viewHolder, app.getAppState());
            } else
                viewHolder.rlSeparator.setVisibility(View.GONE);

        }

        // In a grid the size label is hidden.
        if (listView instanceof GridView) {
            viewHolder.tvAppSize.setVisibility(View.GONE);
        } else {
            viewHolder.tvAppSize.setVisibility(View.VISIBLE);
            viewHolder.tvAppSize.setText(Tools.convertToStringRepresentation(context,
                    app.getFileSize()));
        }

        return view;
    }

    @Override
    public void onStartRunner() {
        // A single thread means the polling tasks of all downloading rows run one at a time.
        executor = Executors.newSingleThreadScheduledExecutor();

    }

    @Override
    public void onStopRunner() {
        // Shutting down here cancels all polling before the list is emptied; the view is then
        // refreshed to show no rows.
        shutdownAndAwaitTermination(executor);
        apps.clear();
        notifyDataSetChanged();
    }

    /**
     * Opens the permissions dialog for the clicked app alone, wrapped in a one-element list.
     */
    private View.OnClickListener onClickInstall = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int position = (Integer) v.getTag();

            ArrayList<App> tempApps = new ArrayList<App>();
            tempApps.add(apps.get(position));
            DialogFragment df = PermissionsDialog.newInstance(tempApps, true);
            df.show(((Activity) context).getFragmentManager(), PERMISSION_DIALOG);
        }
    };

    /**
     * Cancels by package name, not by download id.
     */
    private View.OnClickListener onClickCancelDownload = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String packageName = (String) v.getTag();

            StoreApplication.getDownloadManager().cancel(packageName);
        }

    };

    /**
     * Orders apps by ascending ordinal of their state, so the order of the AppStateEnum constants
     * decides the order of the groups on screen.
     */
    private Comparator<App> comparatorState = new Comparator<App>() {

        @Override
        public int compare(App object1, App object2) {
            Integer p1 = object1.getAppState().ordinal();
            Integer p2 = object2.getAppState().ordinal();

            return p1.compareTo(p2);
        }

        @Override
        public boolean equals(Object object) {
            return super.equals(object);
        }
    };

    /**
     * Each wait lasts only 10 ms. Tasks still running after the first wait are interrupted by
     * shutdownNow, and if they outlast the second wait, only a message is printed.
     */
    private void shutdownAndAwaitTermination(ExecutorService pool) {
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(10, TimeUnit.MILLISECONDS)) {
                pool.shutdownNow(); // Cancel currently executing tasks
            }

            // Wait a while for tasks to respond to being cancelled
            if (!pool.awaitTermination(10, TimeUnit.MILLISECONDS))
                System.err.println(context.getString(R.string.pool_did_not_terminate));

        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Gets progress with information about downloading.
     */
    private class GetInfoRunnable implements Runnable {

        /**
         * Id of the download whose progress this task polls.
         */
        private long downloadID;

        private TextView tv_download;
        private TextView tv_percent;
        private ProgressBar pb_download;

        public GetInfoRunnable(long downloadID, TextView tv_download,
                               TextView tv_percent, ProgressBar pb_download) {
            this.downloadID = downloadID;
            this.tv_download = tv_download;
            this.pb_download = pb_download;
            this.tv_percent = tv_percent;
        }

        /**
         * Runs on the executor thread. The first element of the result is read as the amount done
         * and the second as the total; a null result, or a first value of 1 or less, skips the
         * update.
         */
        @Override
        public void run() {

            int[] result = StoreApplication.getDownloadManager().getInfoDownload(
                    context, downloadID);

            if (result == null || result[0] <= 1) {
                return;
            }

            // The float cast avoids integer division. For example, 512 of 2048 gives 0.25 * 100 =
            // 25. Both sizes are formatted here, off the UI thread, before being posted.
            final int precent = Math.round((float) result[0] / result[1] * 100);
            final String downloadInfo = Tools.convertToStringRepresentation(
                    context, String.valueOf(result[0]));
            final String downloadTotalInfo = Tools.convertToStringRepresentation(
                    context, String.valueOf(result[1]));

            ((Activity) context).runOnUiThread(new Runnable() {

                // The views may only be changed on the UI thread, so this block is posted through
                // the activity.
                @Override
                public void run() {

                    tv_download.setText(downloadInfo
                            + context.getString(R.string.of)
                            + downloadTotalInfo);

                    // The first real update switches the bar from indeterminate to determinate.
                    pb_download.setIndeterminate(false);
                    pb_download.setProgress(precent);
                    tv_percent.setText(precent
                            + context.getString(R.string.download_percent));
                }
            });
        }
    }

    /**
     * Picks the header label for a state. INSTALLING shares the DOWNLOADING label, and both failed
     * states share the NOT_INSTALLED label, so a failed row that opens the list is headed as not
     * installed.
     */
    private void visibleSeparator(ViewHolder viewHolder, AppStateEnum appStatus) {
        viewHolder.rlSeparator.setVisibility(View.VISIBLE);

        if (appStatus == AppStateEnum.DOWNLOADING || appStatus == AppStateEnum.INSTALLING)
            viewHolder.tvSeparator.setText(AppStateEnum.DOWNLOADING.getStatus(context));
        else
            if (appStatus == AppStateEnum.DOWNLOAD_FAILED || appStatus == AppStateEnum.INSTALLING_FAILED)
                viewHolder.tvSeparator.setText(AppStateEnum.NOT_INSTALLED.getStatus(context));
            else
                viewHolder.tvSeparator.setText(appStatus.getStatus(context));
    }

    /**
     * Helper class for keep View elements of item layouts.
     */
    private class ViewHolder {
        /**
         * Child views of one row, looked up once at inflation and reused while the row is
         * recycled.
         */
        TextView tvAppName;
        TextView tvDevName;
        TextView tvAppSize;

        TextView tvState;
        TextView tvSeparator;

        TextView tvDownload;
        TextView tvPercent;
        ProgressBar pbDownload;
        Button btnAppInstall;
        ImageView imgBtnCancelDownload;
        /**
         * Pending image request for this row, cancelled when the row is rebound.
         */
        ImageLoader.ImageContainer container;
        ImageView imgApp;
        ImageView imgBuy;

        RelativeLayout rlProgress;
        RelativeLayout rlSeparator;

        /**
         * Polling task scheduled for this row's current download, cancelled on each rebind.
         */
        ScheduledFuture<?> infoFuture;
    }

}
