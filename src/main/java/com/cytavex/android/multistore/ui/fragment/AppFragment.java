/*
 * Shows one category of store apps in a list fed by two sources. A Volley request fetches the
 * category's app list on each resume and is cancelled on pause. A CursorLoader over MyAppsTable
 * hands the stored app states to the adapter through synchApps. The category comes from an XML
 * attribute when inflated, from the arguments set by getFragment, or from saved state, and it
 * picks the adapter, which must exist before onCreateView binds it to the list. Tapping an item
 * opens AppDetailsActivity; a long press on an app that is not installed opens a permissions
 * dialog.
 */
package com.cytavex.android.multistore.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.StoreApplication;
import com.cytavex.android.multistore.adapter.AppsAdapter;
import com.cytavex.android.multistore.adapter.AppsBaseAdapter;
import com.cytavex.android.multistore.db.entity.MyAppsTable;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppCategoryEnum;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.net.NetworkHelper;
import com.cytavex.android.multistore.ui.AppDetailsActivity;
import com.cytavex.android.multistore.ui.StoreBaseActivity;
import com.cytavex.android.multistore.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment, покзывающий список программ
 * 
 */

public class AppFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = AppFragment.class.getName();
	/**
	 * Bundle key for the category id, used both for the arguments written by getFragment and for
	 * the saved instance state.
	 */
	private static final String PARAM = AppFragment.class.getName()
	        + ".Param";
	/**
	 * Set in onInflate or onCreate before the view is built, and read by every app-list request
	 * and by onSaveInstanceState.
	 */
	private AppCategoryEnum category;
	/** Коллекция программ */
	private AbsListView absLvApps;
	/** Индикатор выполнения запроса */
	private ProgressBar pbRequest;
	/** Сообщение, если список программ пуст */
	private TextView tvAppsNotAvailable;
	/** Адаптер для программ */
	private AppsBaseAdapter adapter;
	/** Запрос на получение списка программ */
	private Request<?> request;

	@Override
	public void onInflate(Activity activity, AttributeSet attrs,
	        Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		// Runs only when the fragment is declared in a layout; reads the category id from the
		// first AppFragment styleable attribute, falling back to NONE's id when the layout omits
		// it.
		TypedArray array = activity.obtainStyledAttributes(attrs,
		        R.styleable.AppFragment);
		int categoryId = array.getInt(0, AppCategoryEnum.NONE.getId());
		category = AppCategoryEnum.getCategoryById(categoryId);
        // The adapter kind depends on the category, so it is created as soon as the category is
        // known; onCreateView needs it already set.
        adapter = category.getAdapter(activity);
		// Recycled only after the value is read, since a TypedArray must not be used after
		// recycle.
		array.recycle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments from getFragment take precedence over an inflated attribute, because onCreate
		// runs after onInflate.
		if (getArguments() != null) {
			category = AppCategoryEnum.getCategoryById(getArguments().getInt(PARAM));
            adapter = category.getAdapter(getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceStte) {
		View view = inflater.inflate(R.layout.fg_apps, container, false);
		tvAppsNotAvailable = (TextView) view
		        .findViewById(R.id.tv_apps_notavailable);
		pbRequest = (ProgressBar) view.findViewById(R.id.pb_apps_request);
		absLvApps = (AbsListView) view.findViewById(R.id.lv_apps);
		absLvApps.setOnItemClickListener(onItemClick);
		absLvApps.setOnItemLongClickListener(onItemLongClickListener);
		// The adapter is given the list view before it is set as that view's adapter.
		adapter.setListView(absLvApps);
		absLvApps.setAdapter(adapter);
		return view;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        int categoryId = category.getId();
        outState.putInt(PARAM, categoryId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the category saved in onSaveInstanceState; only the field changes, and the
        // adapter created in onInflate or onCreate is kept.
        if (savedInstanceState != null && savedInstanceState.containsKey(PARAM)) {
            category = AppCategoryEnum.getCategoryById(savedInstanceState.getInt(PARAM));
        }
        // Loader id 1 is the only id onCreateLoader handles; restarting discards any earlier
        // cursor, so a fresh query of MyAppsTable runs.
        getLoaderManager().restartLoader(1, null, this);
    }

	@Override
	public void onResume() {
	    super.onResume();
		// The list is requested on every resume, and onPause cancels it.
		requestListApps();
		adapter.onStartRunner();
	}

	@Override
	public void onPause() {
		// Request is null until the first online request; cancelling keeps Volley from delivering
		// a response to the listeners after the fragment pauses.
		if (request != null) {
			request.cancel();
		}
		adapter.onStopRunner();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Destroys the loader started in onActivityCreated, so it does not keep feeding an adapter
		// whose view is gone.
		getLoaderManager().destroyLoader(1);
		super.onDestroyView();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		// Any id other than 1 yields a null loader.
		switch (id) {
		case 1:
			// Queries every row and column of MyAppsTable, with no selection and no sort order.
			loader = new CursorLoader(getActivity(),
			        MyAppsTable.CONTENT_URI, null, null, null, null);
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		ArrayList<App> lastStateApps = new ArrayList<App>();
		// Each row becomes an App; an empty table still passes an empty list, so the adapter is
		// synced either way.
		if (cursor.moveToFirst()) {
			do {
				lastStateApps.add(MyAppsTable.fetchAppFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		// Called again whenever the loader delivers a new cursor, so the adapter follows changes
		// to the stored app states.
		adapter.synchApps(lastStateApps);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Factory for instances created in code; it stores the category id under PARAM so that
	 * onCreate can recover it.
	 */
	public static AppFragment getFragment(final AppCategoryEnum appCategoryEnum) {
		AppFragment fragment = new AppFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(PARAM, appCategoryEnum.getId());
		fragment.setArguments(bundle);
		return fragment;
	}

	/** Запрос на получение списка программ */
	public void requestListApps() {
		// When offline, no request is sent and the current list and progress bar stay as they are;
		// the error dialog needs a StoreBaseActivity host.
		if (Tools.isOnline(getActivity())) {
			request = StoreApplication.getRequestQueue().add(
			        NetworkHelper.generateAppsRequest(getActivity(),
			                responseListener, errorListener, category));
			// Clears the shown list while the new request runs, so stale items do not stay beside
			// the progress bar.
			adapter.setData(null);
			pbRequest.setVisibility(View.VISIBLE);
		} else {
			if (getActivity() != null) {
				((StoreBaseActivity) getActivity())
				        .onShowErrorDialog(R.string.no_internet);
			}
		}
	}

	/** Слушатель ответа сервера */
	private Response.Listener<List<App>> responseListener = new Response.Listener<List<App>>() {

		@Override
		public void onResponse(List<App> apps) {
			// An empty response leaves the adapter with the null data set by requestListApps and
			// shows the empty-list message instead.
			if (apps.size() != 0) {
				adapter.setData(apps);
				tvAppsNotAvailable.setVisibility(View.GONE);
			} else {
				tvAppsNotAvailable.setVisibility(View.VISIBLE);
			}
			pbRequest.setVisibility(View.GONE);
		}
	};
	/** Слушатель ошибки сервера */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			pbRequest.setVisibility(View.GONE);
			// The activity may be gone by the time the error arrives, so the dialog is shown only
			// while the fragment is attached.
			if (getActivity() != null) {
				((StoreBaseActivity) AppFragment.this.getActivity())
				        .onShowErrorDialog(R.string.request_error);
			}
		}
	};
	/** Слушатель нажатия на элемент списка */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
		        int position, long id) {
			// The position maps straight to the adapter item, and the details screen is opened by
			// package name and version code.
			App app = (App) adapter.getItem(position);
			AppDetailsActivity.start(getActivity(), app.getPackageName(),
			        app.getVersionCode());
		}
	};
	/**
	 * Слушатель долгого нажатия на элемент списка
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
		        int position, long id) {
			App app = (App) adapter.getItem(position);
			// Only apps not in the INSTALLED state get the permissions dialog, which is built from
			// a one-element list.
			if (!app.getAppState().equals(AppStateEnum.INSTALLED)) {
				ArrayList<App> tempApps = new ArrayList<App>();
				tempApps.add(app);
				DialogFragment dialog = PermissionsDialog.newInstance(tempApps,
				        true);
				dialog.show(getActivity().getFragmentManager(),
				        AppsAdapter.PERMISSION_DIALOG);
			}
			// Consumed, so the long press does not also open the details.
			return true;
		}
	};

}
