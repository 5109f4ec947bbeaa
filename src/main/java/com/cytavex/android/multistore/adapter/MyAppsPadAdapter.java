/*
 * Backs a two-column list of store apps: setData or synchApps sorts the apps by install state into
 * four category lists, and each row then shows up to two apps from one category, with a header on
 * a category's first row. getView tries the categories in the order downloading, update available,
 * installed, not installed. It converts the row position into a row within the matching category
 * and binds both halves through setInfo. A downloading row with a download id starts a task on the
 * executor that polls the download manager every second and posts progress to the UI thread.
 * onStartRunner must create that executor before such rows are bound, and onStopRunner shuts it
 * down and empties the categories.
 */
package com.cytavex.android.multistore.adapter;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.cytavex.android.multistore.ui.AppDetailsActivity;
import com.cytavex.android.multistore.ui.fragment.PermissionsDialog;
import com.cytavex.android.multistore.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Two apps share each list row, so positions count rows, not apps; row counts come from the
 * category lists filled by sortApps, while apps keeps the full list in input order that synchApps
 * updates in place.
 */
public class MyAppsPadAdapter extends AppsBaseAdapter {

    private static final String TAG = MyAppsPadAdapter.class.getName();
    /**
     * Fragment manager tag under which the permissions dialog is shown.
     */
    private static final String PERMISSION_DIALOG = TAG + ".PERMISSION_DIALOG";
    private Context context;
    /**
     * Every app passed to setData, in input order; the category lists hold references to these
     * same objects.
     */
    private ArrayList<App> apps = new ArrayList<App>();
    private LayoutInflater lInflater;
    /**
     * Created by onStartRunner and shut down by onStopRunner; its single thread runs the polling
     * tasks of all rows in turn.
     */
    private ScheduledExecutorService executor;
    private ArrayList<App> listNotInstalled = new ArrayList<App>();
    private ArrayList<App> listInstalled = new ArrayList<App>();
    private ArrayList<App> listDownloading = new ArrayList<App>();
    private ArrayList<App> listUpdateAvailable = new ArrayList<App>();
    /**
     * Holds the four category lists themselves, so clearing or summing through it acts on the same
     * objects getView reads; its order matters only for summing and clearing, not for display
     * order.
     */
    private ArrayList<ArrayList<App>> listSortCategory = new ArrayList<ArrayList<App>>();

    public MyAppsPadAdapter(Context context) {
        this.context = context;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The lists are added once here and never replaced; sortApps clears and refills them in
        // place so these references stay valid.
        listSortCategory.add(listDownloading);
        listSortCategory.add(listInstalled);
        listSortCategory.add(listNotInstalled);
        listSortCategory.add(listUpdateAvailable);
        listSortCategory.trimToSize();
    }

    @Override
    public void setData(List<App> listApps) {

        apps.clear();
        // Sorting is what fills the category lists that getCount and getView read; apps alone does
        // not drive the row count.
        if (listApps != null) {
            apps.addAll(listApps);
            sortApps(apps);
        }
        apps.trimToSize();
        notifyDataSetChanged();
    }

    /**
     * Copies the download id and state from lastStateApps onto each app with the same package
     * name; an app with no match is reset to download id 0 and NOT_INSTALLED. lastStateApps must
     * not be null. The match is a nested scan, so cost grows with apps times lastStateApps.
     */
    @Override
    public void synchApps(List<App> lastStateApps) {

        // An empty state list gives the inner loop no last index to reach, so the reset is done
        // here for every app.
        if (lastStateApps.size() == 0) {
            for (int i = 0; i < apps.size(); i++) {
                apps.get(i).setDownloadId(0);
                apps.get(i).setAppState(AppStateEnum.NOT_INSTALLED);
            }
        } else {
            for (int i = 0; i < apps.size(); i++) {
                for (int j = 0; j < lastStateApps.size(); j++) {
                    if (apps.get(i).getPackageName().equals(lastStateApps.get(j).getPackageName())) {
                        apps.get(i).setDownloadId(lastStateApps.get(j).getDownloadId());
                        apps.get(i).setAppState(lastStateApps.get(j).getAppState());
                        break;
                    } else if (j == (lastStateApps.size() - 1)) {
                        // Reached only when the last entry was checked without a match, because a
                        // match breaks out first; with three entries and no match the reset
                        // happens at j = 2.
                        apps.get(i).setDownloadId(0);
                        apps.get(i).setAppState(AppStateEnum.NOT_INSTALLED);
                    }
                }
            }
        }

        // States may have changed, so apps are sorted into categories again before the list
        // redraws.
        sortApps(apps);
        notifyDataSetChanged();

    }

    /**
     * Sums rows, not apps: with 3 downloading, 0 installed, 4 not installed and 1 update available
     * the count is 2 + 0 + 2 + 1 = 5.
     */
    @Override
    public int getCount() {
        int count = 0;

        for (ArrayList<App> list : listSortCategory) {
            count += getCountItemForCategory(list);
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        return apps != null ? apps.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids change whenever the apps are sorted again.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder tempHolder;
        ViewHolder tempHolder2;
        // A new row inflates one layout holding both app halves and builds a holder for each; a
        // recycled row reuses the holders stored in its tags.
        if (view == null) {
            view = lInflater.inflate(R.layout.item_my_apps_pad, parent, false);

            tempHolder = new ViewHolder();
            tempHolder2 = new ViewHolder();

            tempHolder.tvAppName = (TextView) view.findViewById(R.id.tvAppName);
            tempHolder.tvDevName = (TextView) view.findViewById(R.id.tvDevName);
            tempHolder.tvAppSize = (TextView) view.findViewById(R.id.tvAppSize);
            tempHolder.tvState = (TextView) view.findViewById(R.id.tvState);
            tempHolder.tvSeparator = (TextView) view.findViewById(R.id.tvSeparator);
            tempHolder.tvDownload = (TextView) view.findViewById(R.id.tvDownload);
            tempHolder.tvPercent = (TextView) view.findViewById(R.id.tvPercent);
            tempHolder.pbDownload = (ProgressBar) view.findViewById(R.id.pbDownload);
            tempHolder.btnAppInstall = (Button) view.findViewById(R.id.btnAppInstall);
            tempHolder.imgBtnCancelDownload = (ImageView) view.findViewById(R.id.imgBtnCancelDownload);
            tempHolder.imgApp = (ImageView) view.findViewById(R.id.imgApp);
            tempHolder.imgBuy = (ImageView) view.findViewById(R.id.imgBuy);
            tempHolder.rlProgress = (RelativeLayout) view.findViewById(R.id.rlProgress);
            tempHolder.rlSeparator = (RelativeLayout) view.findViewById(R.id.rlSeparator);
            tempHolder.rlBase = (RelativeLayout) view.findViewById(R.id.rlApp1);

            tempHolder2.tvAppName = (TextView) view.findViewById(R.id.tvAppName1);
            tempHolder2.tvDevName = (TextView) view.findViewById(R.id.tvDevName1);
            tempHolder2.tvAppSize = (TextView) view.findViewById(R.id.tvAppSize1);
            tempHolder2.tvState = (TextView) view.findViewById(R.id.tvState1);
            tempHolder2.tvDownload = (TextView) view.findViewById(R.id.tvDownload1);
            tempHolder2.tvPercent = (TextView) view.findViewById(R.id.tvPercent1);
            // Both holders look up the same separator ids, so they share one header; only the
            // first holder's separator is set in fillingItems.
            tempHolder2.tvSeparator = (TextView) view.findViewById(R.id.tvSeparator);
            tempHolder2.pbDownload = (ProgressBar) view.findViewById(R.id.pbDownload1);
            tempHolder2.btnAppInstall = (Button) view.findViewById(R.id.btnAppInstall1);
            tempHolder2.imgBtnCancelDownload = (ImageView) view.findViewById(R.id.imgBtnCancelDownload1);
            tempHolder2.imgApp = (ImageView) view.findViewById(R.id.imgApp1);
            tempHolder2.imgBuy = (ImageView) view.findViewById(R.id.imgBuy1);
            tempHolder2.rlProgress = (RelativeLayout) view.findViewById(R.id.rlProgress1);
            tempHolder2.rlSeparator = (RelativeLayout) view.findViewById(R.id.rlSeparator);
            tempHolder2.rlBase = (RelativeLayout) view.findViewById(R.id.rlApp2);

            // Keyed tags let one view carry two holders; the keys are resource ids, as the keyed
            // setTag requires.
            view.setTag(R.string.holder1, tempHolder);
            view.setTag(R.string.holder2, tempHolder2);
        } else {
            tempHolder = (ViewHolder) view.getTag(R.string.holder1);
            tempHolder2 = (ViewHolder) view.getTag(R.string.holder2);
            // Cancels image loads still pending for the apps the row showed before, so a late
            // image can't land on the app now bound to it.
            if (tempHolder.container != null) {
                tempHolder.container.cancelRequest();
            }
            if (tempHolder2.container != null) {
                tempHolder2.container.cancelRequest();
            }
        }

        // Categories are tried in display order; each test converts the row position into a row
        // within that category and accepts it if it falls below the category's row count.
        if (getPositionForCategory(position, AppStateEnum.DOWNLOADING.ordinal()) < getCountItemForCategory(listDownloading)) {
            fillingItems(position, listDownloading, AppStateEnum.DOWNLOADING, tempHolder, tempHolder2);

        } else if (getPositionForCategory(position, AppStateEnum.UPDATE_AVAILABLE.ordinal()) < getCountItemForCategory(listUpdateAvailable)) {
            fillingItems(position, listUpdateAvailable, AppStateEnum.UPDATE_AVAILABLE, tempHolder, tempHolder2);

        } else if (getPositionForCategory(position, AppStateEnum.INSTALLED.ordinal()) < getCountItemForCategory(listInstalled)) {
            fillingItems(position, listInstalled, AppStateEnum.INSTALLED, tempHolder, tempHolder2);

        } else if (getPositionForCategory(position, AppStateEnum.NOT_INSTALLED.ordinal()) < getCountItemForCategory(listNotInstalled)) {
            fillingItems(position, listNotInstalled, AppStateEnum.NOT_INSTALLED, tempHolder, tempHolder2);

        }
        // If no category matches, the row is returned with whatever it showed before.
        return view;
    }

    @Override
    public void onStartRunner() {
        // setInfo schedules polling on this executor, so this must run before any downloading row
        // with a nonzero download id is bound.
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void onStopRunner() {
        // Stops polling tasks first, then empties the categories so getCount returns 0 and the
        // list redraws empty; apps keeps its contents until the next setData or synchApps sorts it
        // again.
        shutdownAndAwaitTermination(executor);
        for (ArrayList<App> list : listSortCategory) {
            list.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Views of one half of a row, plus handles to the work started for it: infoFuture is the
     * progress polling task and container the image request, both cancelled when the holder is
     * bound again.
     */
    private class ViewHolder {
        TextView tvAppName;
        TextView tvDevName;
        TextView tvAppSize;
        TextView tvState;
        TextView tvSeparator;
        TextView tvDownload;
        TextView tvPercent;
        Button btnAppInstall;
        ProgressBar pbDownload;
        RelativeLayout rlProgress;
        RelativeLayout rlSeparator;
        ImageView imgApp;
        ImageView imgBuy;
        ImageView imgBtnCancelDownload;
        ScheduledFuture<?> infoFuture;
        RelativeLayout rlBase;
        ImageLoader.ImageContainer container;
    }

    /**
     * Binds one app into one half of a row: text, icon, click tags and the widgets shown for its
     * state. Each listener reads what it needs from the clicked view's tag, so the tags set here
     * must match what onClickApp, onClickInstall and onClickCancelDownload cast them to.
     */
    private void setInfo(final ViewHolder holder, final App app) {

        holder.tvDevName.setText(app.getDeveloper());
        holder.tvAppName.setText(app.getName());
        holder.tvAppSize.setText(Tools.convertToStringRepresentation(context, (app.getFileSize())));

        holder.container = NetworkHelper.loadImage(app, holder.imgApp);

        holder.rlBase.setTag(app);
        holder.rlBase.setOnClickListener(onClickApp);
        holder.btnAppInstall.setText(app.getAppState().getAction(context));
        holder.btnAppInstall.setTag(app);
        holder.btnAppInstall.setOnClickListener(onClickInstall);
        holder.imgBtnCancelDownload.setTag(app.getPackageName());
        holder.imgBtnCancelDownload.setOnClickListener(onClickCancelDownload);
        // A recycled holder may still be polling for its previous app; cancelling with interrupt
        // stops that task before a new one is scheduled for this app.
        if (holder.infoFuture != null) {
            holder.infoFuture.cancel(true);
        }

        // Any nonzero price marks the app as paid and shows the buy icon.
        if (app.getPriceValue() != 0)
            holder.imgBuy.setVisibility(View.VISIBLE);
        else
            holder.imgBuy.setVisibility(View.INVISIBLE);

        // The size text set above is hidden for every state.
        holder.tvAppSize.setVisibility(View.GONE);

        // Each state sets the button, status text and progress block explicitly, because a
        // recycled holder keeps whatever visibility its previous app left.
        if (app.getAppState() == AppStateEnum.DOWNLOADING) {
            holder.btnAppInstall.setVisibility(View.INVISIBLE);
            holder.tvState.setVisibility(View.INVISIBLE);
            holder.rlProgress.setVisibility(View.VISIBLE);
            holder.imgBtnCancelDownload.setFocusable(false);
            // Progress starts indeterminate at 0% and becomes determinate only once the polling
            // task reports sizes.
            holder.pbDownload.setIndeterminate(true);
            holder.tvPercent.setText("0%");
            holder.tvDownload.setText(app.getAppState().getAction(context));
            // A download id of 0 is what synchApps assigns when no download is known, so nothing
            // is polled and the bar stays indeterminate.
            if (app.getDownloadId() != 0) {
                // Polls immediately and then every 1000 ms until the future is cancelled or the
                // executor shuts down.
                holder.infoFuture = executor.scheduleAtFixedRate(new GetInfoRunnable(app.getDownloadId(), holder.tvDownload, holder.tvPercent, holder.pbDownload),
                        0, 1000, TimeUnit.MILLISECONDS);
            }
        } else {
            // Both failure states show the action button, whose text comes from the state, with no
            // status text or progress.
            if (app.getAppState() == AppStateEnum.DOWNLOAD_FAILED) {
                holder.btnAppInstall.setVisibility(View.VISIBLE);
                holder.rlProgress.setVisibility(View.INVISIBLE);
                holder.tvState.setVisibility(View.INVISIBLE);
            } else {
                if (app.getAppState() == AppStateEnum.INSTALLING) {

                    holder.btnAppInstall.setVisibility(View.INVISIBLE);
                    holder.tvState.setVisibility(View.VISIBLE);
                    holder.tvState.setText(app.getAppState().getAction(context));
                    holder.rlProgress.setVisibility(View.INVISIBLE);
                } else {
                    if (app.getAppState() == AppStateEnum.INSTALLING_FAILED) {
                        holder.btnAppInstall.setVisibility(View.VISIBLE);
                        holder.tvState.setVisibility(View.INVISIBLE);
                        holder.rlProgress.setVisibility(View.INVISIBLE);
                    } else {
                        // Installed apps show their status text instead of a button, and collapse
                        // the button and progress block with GONE rather than INVISIBLE.
                        if (app.getAppState() == AppStateEnum.INSTALLED) {
                            holder.btnAppInstall.setVisibility(View.GONE);
                            holder.tvState.setVisibility(View.VISIBLE);
                            holder.tvState.setText(app.getAppState().getStatus(context));
                            holder.rlProgress.setVisibility(View.GONE);
                        } else {
                            if (app.getAppState() == AppStateEnum.NOT_INSTALLED) {
                                holder.btnAppInstall.setVisibility(View.VISIBLE);
                                holder.tvState.setVisibility(View.INVISIBLE);
                                holder.rlProgress.setVisibility(View.INVISIBLE);
                            } else {
                                if (app.getAppState() == AppStateEnum.UNINSTALLING) {

                                    holder.btnAppInstall.setVisibility(View.INVISIBLE);
                                    holder.tvState.setVisibility(View.VISIBLE);
                                    holder.tvState.setText(app.getAppState().getAction(context));
                                    holder.rlProgress.setVisibility(View.INVISIBLE);
                                } else {
                                    // A state not handled in this chain leaves the visibilities
                                    // from the holder's previous binding.
                                    if (app.getAppState() == AppStateEnum.UPDATE_AVAILABLE) {
                                        holder.btnAppInstall.setVisibility(View.VISIBLE);
                                        holder.tvState.setVisibility(View.INVISIBLE);
                                        holder.rlProgress.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }

    }

    /**
     * Opens the permissions dialog for just the tapped app; the context must be an Activity
     * because the cast below takes its fragment manager.
     */
    private View.OnClickListener onClickInstall = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            App app = (App) v.getTag();
            // The app is wrapped in a one-element list because the dialog takes a list.
            ArrayList<App> tempApps = new ArrayList<App>();
            tempApps.add(app);

            DialogFragment newFragment = PermissionsDialog.newInstance(tempApps, true);
            newFragment.show(((Activity) context).getFragmentManager(), PERMISSION_DIALOG);
        }
    };

    private View.OnClickListener onClickCancelDownload = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String packageName = (String) v.getTag();
            // Cancels by package name, the tag setInfo put on this button, not by download id.
            StoreApplication.getDownloadManager().cancel(packageName);
        }
    };

    private View.OnClickListener onClickApp = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            App app = (App) v.getTag();
            // Uses the package name and version code of the App tagged on the tapped row half.
            AppDetailsActivity.start(context, app.getPackageName(), app.getVersionCode());
        }
    };

    /**
     * Each wait lasts 10 ms, so the calling thread blocks about 20 ms at most before reporting
     * that tasks are still running; shutdownNow interrupts polling tasks still in progress.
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
                System.err.println(context.getString(R.string.app_store_client_pool_did_not_terminate));
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Clears all four lists, then places every app by state, keeping input order within each list.
     * INSTALLING joins the downloading group, UNINSTALLING the installed group, and both failure
     * states the not-installed group; an app in any other state goes into no list and gets no row.
     */
    private void sortApps(ArrayList<App> list) {

        for (ArrayList<App> tempList : listSortCategory) {
            tempList.clear();
        }

        for (App app : list) {
            if (app.getAppState() == AppStateEnum.DOWNLOADING || app.getAppState() == AppStateEnum.INSTALLING)
                listDownloading.add(app);
            else if (app.getAppState() == AppStateEnum.INSTALLED || app.getAppState() == AppStateEnum.UNINSTALLING)
                listInstalled.add(app);
            else if (app.getAppState() == AppStateEnum.NOT_INSTALLED || app.getAppState() == AppStateEnum.DOWNLOAD_FAILED
                    || app.getAppState() == AppStateEnum.INSTALLING_FAILED)
                listNotInstalled.add(app);
            else if (app.getAppState() == AppStateEnum.UPDATE_AVAILABLE)
                listUpdateAvailable.add(app);
        }

    }

    // Each row shows two apps
    private int getCountItemForCategory(ArrayList<App> list) {
        // Rounds up so an odd app gets its own row: 5 apps give ceil(2.5) = 3 rows, 0 apps give 0.
        return (int) Math.ceil((double) list.size() / 2d);
    }

    /**
     * Turns a list position into a row index within one category by subtracting the rows of the
     * categories shown before it; a result below 0 or not below that category's row count means
     * the position belongs elsewhere.
     */
    private int getPositionForCategory(int position, int category) {
        int positionForCategory = 0;

        switch (category) {
            // Case 0 needs no offset, and any value not listed leaves the result at 0.
            case 0:
                positionForCategory = position;
                break;
            case 2:
                positionForCategory = position - getCountItemForCategory(listDownloading);
                break;
            // Position 5 with 3 downloading apps (2 rows) and 1 update app (1 row) gives 5 - 2 - 1
            // = 2.
            case 3:
                positionForCategory = position - getCountItemForCategory(listDownloading) - getCountItemForCategory(listUpdateAvailable);
                break;
            case 4:
                positionForCategory = position - getCountItemForCategory(listDownloading) - getCountItemForCategory(listUpdateAvailable) - getCountItemForCategory(listInstalled);
                break;
        }
        return positionForCategory;
    }

    /**
     * Binds one row's pair of apps from a single category: row r shows indices 2r and 2r + 1.
     */
    private void fillingItems(int position, ArrayList<App> list, AppStateEnum appState, ViewHolder tempHolder, ViewHolder tempHolder2) {
        int pos = getPositionForCategory(position, appState.ordinal());

        // For row 2 of a five-app list this is index 4.
        App app = list.get(pos * 2);
        setInfo(tempHolder, app);

        // The first row of a category carries the category header, labelled with the state's
        // status text; later rows hide it.
        if (pos == 0) {
            tempHolder.rlSeparator.setVisibility(View.VISIBLE);
            tempHolder.tvSeparator.setText(appState.getStatus(context));
        } else {
            tempHolder.rlSeparator.setVisibility(View.GONE);
        }

        // In the five-app example index 5 doesn't exist, so the second half is hidden without
        // being rebound.
        if ((pos * 2 + 1) < list.size()) {
            tempHolder2.rlBase.setVisibility(View.VISIBLE);
            App app2 = list.get(pos * 2 + 1);
            setInfo(tempHolder2, app2);
        } else {
            tempHolder2.rlBase.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Polling task run on the executor thread: reads the download's progress and, only when there
     * is some, posts the text and bar update to the UI thread, since views may only be changed
     * there. It holds the row's views directly, so it relies on setInfo cancelling it before those
     * views are reused for another app.
     */
    private class GetInfoRunnable implements Runnable {

        private long downloadID;
        private TextView tvDownload;
        private TextView tvPercent;
        private ProgressBar pbDownload;

        public GetInfoRunnable(long downloadID, TextView tvDownload, TextView tvPercent, ProgressBar pbDownload) {
            this.downloadID = downloadID;
            this.tvDownload = tvDownload;
            this.tvPercent = tvPercent;
            this.pbDownload = pbDownload;
        }

        @Override
        public void run() {

            int[] size = StoreApplication.getDownloadManager().getInfoDownload(context, downloadID);
            // The code treats size[0] as the amount done and size[1] as the total; nothing is
            // posted while the amount is 0 or 1 or the query returns null, which leaves the bar
            // indeterminate.
            if (size != null && size[0] > 1) {
                // Float division before rounding: 512 of 2048 gives 0.25 * 100 = 25.
                final int percent = Math.round((float) size[0] / size[1] * 100);
                // Sizes are formatted on the worker thread; only the view changes are posted.
                final String downloadInfo = Tools.convertToStringRepresentation(context, String.valueOf(size[0]));
                final String downloadTotalInfo = Tools.convertToStringRepresentation(context, String.valueOf(size[1]));
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        tvDownload.setText(downloadInfo + context.getString(R.string.app_store_client_fraction)
                                + downloadTotalInfo);
                        // Switching to determinate here is what replaces the 0% placeholder set in
                        // setInfo.
                        pbDownload.setIndeterminate(false);
                        pbDownload.setProgress(percent);
                        tvPercent.setText(percent + context.getString(R.string.app_store_client_percentage));
                    }
                });
            }

        }
    }
}
