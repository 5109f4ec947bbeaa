/*
 * Feeds a list or grid of the user's apps, kept sorted by install state so that apps sharing a
 * state sit together under one separator header. setData appends to or clears the backing list,
 * synchApps overwrites each app's download id and state from a fresh snapshot matched by package
 * name, and onStopRunner empties the list. All three end with notifyDataSetChanged, and the first
 * two re-sort before it. getView binds a recycled row and compares the app's state with the
 * previous item's to decide whether to show a header. listView, tested to hide the size column in
 * grid mode, comes from AppsBaseAdapter.
 */
package com.cytavex.android.multistore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.net.NetworkHelper;
import com.cytavex.android.multistore.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyAppsTabletsAdapter extends AppsBaseAdapter {
	
	private static final String TAG = MyAppsTabletsAdapter.class.getName();

	private Context context;
	private LayoutInflater lInflater;

	/**
	 * Backing list, created empty so that getCount and getItem answer 0 and null before any data
	 * arrives.
	 */
	private ArrayList<App> apps;
	
	/**
	 * Caches a row's child views in the row's tag so findViewById runs only when a row is first
	 * inflated; container holds the row's pending icon load so a recycled row can cancel it.
	 */
	private class ViewHolder {
		TextView tvAppName, tvAppSize, tvState, tvSeparator, tvDevName;
		Button btnAppInstall;
		ImageView imgApp, imgBuy;
		ImageLoader.ImageContainer container;
		RelativeLayout rlProgress, rlSeparator;
	}
	
	public MyAppsTabletsAdapter(Context ctx) {
		context = ctx;
		lInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		apps = new ArrayList<App>(0);
	}

	@Override
	public void synchApps(List<App> lastStateApps) {
		// An empty snapshot means no app is tracked, so every app is reset to download id 0 and
		// NOT_INSTALLED.
		if (lastStateApps.size() == 0) {
			for (int j = 0; j < apps.size(); j++) {
				apps.get(j).setDownloadId(0);
				apps.get(j).setAppState(AppStateEnum.NOT_INSTALLED);
			}
		} else {
			// Scans the snapshot for each app: the first package-name match copies its download id
			// and state and breaks. With apps [a, b] and snapshot [a], a copies a's values, while
			// b reaches j == 0 == size - 1 without a match and is reset.
			for (int i = 0; i < apps.size(); i++) {
				for (int j = 0; j < lastStateApps.size(); j++) {
					if (apps.get(i).getPackageName()
							.equals(lastStateApps.get(j).getPackageName())) {
						apps.get(i).setDownloadId(lastStateApps.get(j).getDownloadId());
						apps.get(i).setAppState(lastStateApps.get(j).getAppState());
						break;
					}
					// This test runs after the match test, so a match on the final entry breaks
					// first and is not reset.
					if (j == lastStateApps.size() - 1) {
						apps.get(i).setDownloadId(0);
						apps.get(i).setAppState(AppStateEnum.NOT_INSTALLED);
					}
				}
			}
		}
		// A changed state can move an app into another group, so the order, and with it the
		// headers, must be rebuilt.
		Collections.sort(apps, comparatorState);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return (apps != null) ? apps.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null only for an empty list; an out-of-range position on a non-empty list still
		// throws from ArrayList.get.
		return (apps != null && apps.size() != 0) ? apps.get(position) : null;
	}

	public App getItemApps(int position) {
		return (App) getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final App app = (App) getItem(position);
		if (app == null) {
			return null;
		}
		if (convertView == null) {
			convertView = lInflater.inflate(R.layout.list_item_tablet, parent, false);
			holder = new ViewHolder();
			holder.tvAppName = (TextView) convertView.findViewById(R.id.tvAppName);
			holder.tvAppSize = (TextView) convertView.findViewById(R.id.tvAppSize);
			holder.tvState = (TextView) convertView.findViewById(R.id.tvState);
			holder.tvSeparator = (TextView) convertView.findViewById(R.id.tvSeparator);
			holder.tvDevName = (TextView) convertView.findViewById(R.id.tvDevName);
			holder.btnAppInstall = (Button) convertView.findViewById(R.id.btnAppInstall);
			holder.imgApp = (ImageView) convertView.findViewById(R.id.imgApp);
			holder.imgBuy = (ImageView) convertView.findViewById(R.id.imgBuy);
			holder.rlProgress = (RelativeLayout) convertView.findViewById(R.id.rlProgress);
			holder.rlSeparator = (RelativeLayout) convertView.findViewById(R.id.rlSeparator);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row may still be loading the icon of the app it showed before, and
			// cancelling stops that image from landing on this row.
			if (holder.container != null) {
				holder.container.cancelRequest();
			}
		}
		
		if (listView instanceof GridView) {
			holder.tvAppSize.setVisibility(View.GONE);
		} else {
			holder.tvAppSize.setVisibility(View.VISIBLE);
			holder.tvAppSize.setText(Tools.convertToStringRepresentation(context, app.getFileSize()));
		}

		holder.tvDevName.setText(app.getDeveloper());
		holder.tvAppName.setText(app.getName());
		holder.tvAppSize.setText(Tools.convertToStringRepresentation(context, app.getFileSize()));
		
		// Kept so the next reuse of this row can cancel the load.
		holder.container = NetworkHelper.loadImage(app, holder.imgApp);

		holder.tvState.setVisibility(View.VISIBLE);
		holder.tvState.setText(app.getAppState().getStatus(context));
		
		holder.btnAppInstall.setVisibility(View.GONE);
		holder.rlProgress.setVisibility(View.GONE);

		// Any non-zero price shows the buy badge; INVISIBLE rather than GONE keeps the badge's
		// space in the layout.
		if (app.getPriceValue() != 0.0) {
			
			holder.imgBuy.setVisibility(View.VISIBLE);
			
		} else {
			holder.imgBuy.setVisibility(View.INVISIBLE);
		}
		
		// The list is sorted by state, so a header opens wherever the state differs from the
		// previous row's. Except at position 0, the failed states never open a header, because
		// visibleSeparator would label them NOT_INSTALLED.
		if (position == 0) {
			visibleSeparator(holder, app.getAppState());
		} else if (app.getAppState() != getItemApps(position - 1).getAppState()
				&& app.getAppState() != AppStateEnum.DOWNLOAD_FAILED
				&& app.getAppState() != AppStateEnum.INSTALLING_FAILED) {
			visibleSeparator(holder, app.getAppState());
		} else {
			holder.rlSeparator.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Orders apps by the declaration order of AppStateEnum, so groups follow that enum's order;
	 * Collections.sort is stable, so apps within one state keep their insertion order.
	 */
	private Comparator<App> comparatorState = new Comparator<App>() {
		
		@Override
		public boolean equals(Object arg0) {
			return super.equals(arg0);
		}
		
		@Override
		public int compare(App leftAppState, App rightAppState) {
			Integer left = leftAppState.getAppState().ordinal();
			Integer right = rightAppState.getAppState().ordinal();
			return left.compareTo(right);
		}
	};

	@Override
	public void setData(List<App> aApps) {
		// As in MyAppsAdapter, null clears the list and a list is appended.
		if (aApps == null) {
			apps.clear();
		} else {
			apps.addAll(aApps);
		}
		apps.trimToSize();
		Collections.sort(apps, comparatorState);
		notifyDataSetChanged();
	}

	@Override
	public void onStartRunner() {
	}
	
	@Override
	public void onStopRunner() {
		// When the runner stops the adapter drops all its data, and the view stays empty until
		// setData is called again.
		apps.clear();
		notifyDataSetChanged();
	}

	/**
	 * Shows the header and picks its label: DOWNLOADING and INSTALLING share the DOWNLOADING
	 * label, and the two failed states share the NOT_INSTALLED label.
	 */
	private void visibleSeparator(ViewHolder holder, AppStateEnum status) {
		
		holder.rlSeparator.setVisibility(View.VISIBLE);
		if (status == AppStateEnum.DOWNLOADING
				|| status == AppStateEnum.INSTALLING) {
			holder.tvSeparator.setText(AppStateEnum.DOWNLOADING.getStatus(context));
		} else if (status == AppStateEnum.DOWNLOAD_FAILED
				|| status == AppStateEnum.INSTALLING_FAILED) {
			holder.tvSeparator.setText(AppStateEnum.NOT_INSTALLED.getStatus(context));
		} else {
			holder.tvSeparator.setText(status.getStatus(context));
		}
	}
	
}
