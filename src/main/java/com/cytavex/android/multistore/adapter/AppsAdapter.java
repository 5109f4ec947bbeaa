/*
 * Feeds a list or grid of store apps. Each row shows name, developer, size and icon, plus either
 * an install/buy button or a status text chosen from the app's state. setData replaces the backing
 * list, and synchApps later refreshes states, either from a list of last known states or, when
 * that list is empty, by asking the package manager whether each app is still present. Tapping a
 * row's button opens a permissions dialog for that single app, so the adapter must be built with
 * an Activity context.
 */
package com.cytavex.android.multistore.adapter;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.net.NetworkHelper;
import com.cytavex.android.multistore.ui.fragment.PermissionsDialog;
import com.cytavex.android.multistore.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class AppsAdapter extends AppsBaseAdapter {

    private static final String TAG = AppsAdapter.class.getName();
    /**
     * Fragment tag under which the permissions dialog is shown.
     */
    public static final String PERMISSION_DIALOG = TAG + ".PERMISSION_DIALOG";

    private Context context;
    private LayoutInflater lInflater;
    private ArrayList<App> apps;

    public AppsAdapter(Context context) {
        this.context = context;
        lInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        apps = new ArrayList<App>();
    }

    /**
     * Cached row views; container holds the row's pending icon request so it can be cancelled when
     * the row is recycled.
     */
    private static class ViewHolder {
        public Button btnAppInstall;
        public ImageLoader.ImageContainer container;
        public ImageView imgApp;
        public TextView tvAppName;
        public TextView tvDevName;
        public TextView tvAppSize;
        public TextView tvState;
    }

    /**
     * Works in place on the current apps list, matching entries by package name, and notifies the
     * view at the end in both branches.
     */
    public void synchApps(List<App> lastStateApps) {
        // With no state information, only entries not already marked NOT_INSTALLED are checked; a
        // package the package manager cannot find is reset to NOT_INSTALLED, and every other state
        // is left alone.
        if (lastStateApps.size() == 0) {
            PackageManager packageManager = context.getPackageManager();
            App app;
            for (int i = 0; i < apps.size(); i++) {
                app = apps.get(i);
                if (AppStateEnum.NOT_INSTALLED != app.getAppState()) {
                    try {
                        packageManager.getPackageInfo(app.getPackageName(), 0);
                    } catch (NameNotFoundException e) {
                        app.setAppState(AppStateEnum.NOT_INSTALLED);
                    }
                }
            }
        } else {
            for (int i = 0; i < apps.size(); i++) {
                // Each current app scans the incoming list for the same package; on a match it
                // copies download id and state and stops scanning. If the last element is reached
                // without a match, the app is reset to download id 0 and NOT_INSTALLED. Example:
                // apps [a, b], lastStateApps [b]: for a, j = 0 is the last index and does not
                // match, so a is reset; for b, j = 0 matches and b takes the incoming state.
                for (int j = 0; j < lastStateApps.size(); j++) {
                    if (apps.get(i).getPackageName()
                            .equals(lastStateApps.get(j).getPackageName())) {
                        apps.get(i).setDownloadId(lastStateApps.get(j).getDownloadId());
                        apps.get(i).setAppState(lastStateApps.get(j).getAppState());
                        break;
                    } else {
                        if (j == lastStateApps.size() - 1) {
                            apps.get(i).setDownloadId(0);
                            apps.get(i).setAppState(AppStateEnum.NOT_INSTALLED);
                        }
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * A null list just empties the adapter; trimToSize releases spare capacity left by a larger
     * earlier list.
     */
    public void setData(List<App> listApp) {
        apps.clear();
        if (listApp != null) {
            apps.addAll(listApp);
        }
        apps.trimToSize();
        notifyDataSetChanged();
    }

    public int getCount() {
        return apps != null ? apps.size() : 0;
    }

    public Object getItem(int position) {
        return apps != null ? apps.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        App app = (App) getItem(position);

        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.list_item_apps, parent, false);
            holder = new ViewHolder();
            holder.tvAppName = (TextView) view.findViewById(R.id.appName);
            holder.tvDevName = (TextView) view.findViewById(R.id.devName);
            holder.tvAppSize = (TextView) view.findViewById(R.id.app_size);
            holder.tvState = (TextView) view.findViewById(R.id.status);
            holder.btnAppInstall = (Button) view.findViewById(R.id.app_install_buy);
            holder.imgApp = (ImageView) view.findViewById(R.id.imgApp);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            // A recycled row may still have an icon request in flight for the app it showed
            // before; cancelling it keeps that image from landing on this row.
            if (null != holder.container) {
                holder.container.cancelRequest();
            }
        }
        holder.tvDevName.setText(app.getDeveloper());
        holder.tvAppName.setText(app.getName());
        // In grid mode the size label is hidden; if setListView was never called, listView is null
        // and the list layout with size is used.
        if (listView instanceof GridView) {
            holder.tvAppSize.setVisibility(View.GONE);
        } else {
            holder.tvAppSize.setVisibility(View.VISIBLE);
            holder.tvAppSize.setText(Tools.convertToStringRepresentation(context,
                    app.getFileSize()));
        }
        holder.container = NetworkHelper.loadImage(app, holder.imgApp);

        holder.btnAppInstall.setText(app.getPriceButtonString(context));
        // The row position travels on the button's tag; onClickInstall reads it back to find the
        // app, so it only stays correct while the data is unchanged.
        holder.btnAppInstall.setTag(Integer.valueOf(position));
        holder.btnAppInstall.setOnClickListener(onClickInstall);
        // A price of 0 gets the free styling, any other value the paid styling.
        if (app.getPriceValue() == 0) {
            holder.btnAppInstall.setBackgroundResource(R.drawable.btn_install);
            holder.btnAppInstall.setTextAppearance(context, R.style.TextAppearanceFree);
        } else {
            holder.btnAppInstall.setBackgroundResource(R.drawable.btn_paid);
            holder.btnAppInstall.setTextAppearance(context, R.style.TextAppearancePaid);
        }

        // States with an action in progress (downloading, installing, uninstalling) and INSTALLED
        // hide the button and show a status text; the failed, not installed and update states show
        // the button instead.
        if (app.getAppState() == AppStateEnum.DOWNLOADING) {
            holder.btnAppInstall.setVisibility(View.GONE);
            holder.tvState.setVisibility(View.VISIBLE);
            holder.tvState.setText(app.getAppState().getAction(context));
        } else if (app.getAppState() == AppStateEnum.DOWNLOAD_FAILED) {
            holder.btnAppInstall.setVisibility(View.VISIBLE);
            holder.tvState.setVisibility(View.GONE);
        } else if (app.getAppState() == AppStateEnum.INSTALLING) {
            holder.btnAppInstall.setVisibility(View.GONE);
            holder.tvState.setVisibility(View.VISIBLE);
            holder.tvState.setText(app.getAppState().getAction(context));
        } else if (app.getAppState() == AppStateEnum.INSTALLING_FAILED) {
            holder.btnAppInstall.setVisibility(View.VISIBLE);
            holder.tvState.setVisibility(View.GONE);
        } else if (app.getAppState() == AppStateEnum.INSTALLED) {
            holder.btnAppInstall.setVisibility(View.GONE);
            holder.tvState.setVisibility(View.VISIBLE);
            holder.tvState.setText(R.string.statInstalled);
        } else if (app.getAppState() == AppStateEnum.NOT_INSTALLED) {
            holder.btnAppInstall.setVisibility(View.VISIBLE);
            holder.tvState.setVisibility(View.GONE);
        } else if (app.getAppState() == AppStateEnum.UPDATE_AVAILABLE) {
            holder.btnAppInstall.setVisibility(View.VISIBLE);
            holder.tvState.setVisibility(View.GONE);
        } else if (app.getAppState() == AppStateEnum.UNINSTALLING) {
            holder.btnAppInstall.setVisibility(View.GONE);
            holder.tvState.setVisibility(View.VISIBLE);
            holder.tvState.setText(app.getAppState().getAction(context));
        }
        return view;
    }

    /**
     * This adapter has no background work, so both runner hooks are empty.
     */
    public void onStartRunner() {
        // nothing
    }

    public void onStopRunner() {
        // nothing
    }

    private View.OnClickListener onClickInstall = new View.OnClickListener() {
        public void onClick(View v) {
            // Casts the tag set in getView back to a position and wraps the single app in a list
            // because the dialog takes a list of apps; the cast of context to Activity fails if
            // the adapter was built with another context type.
            int position = (Integer) v.getTag();
            ArrayList<App> tempApps = new ArrayList<App>();
            tempApps.add(apps.get(position));
            DialogFragment dialog = PermissionsDialog.newInstance(tempApps, true);
            dialog.show(((Activity) context).getFragmentManager(), PERMISSION_DIALOG);

        }
    };

}
