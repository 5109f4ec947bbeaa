/*
 * Shows a category of apps, MY_APPS by default, in the same fg_apps layout that AppFragment uses,
 * but without item click handling. The category comes from an XML attribute when inflated or from
 * arguments set by getFragment, and it decides the adapter. On each start it requests the app list
 * through Volley and starts the adapter's runner, and onStop undoes both. A CursorLoader over
 * MyAppsTable passes the stored app states to the adapter through synchApps.
 */
package com.cytavex.android.multistore.ui.fragment;

import android.app.Activity;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.StoreApplication;
import com.cytavex.android.multistore.adapter.AppsBaseAdapter;
import com.cytavex.android.multistore.db.entity.MyAppsTable;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppCategoryEnum;
import com.cytavex.android.multistore.net.NetworkHelper;
import com.cytavex.android.multistore.ui.StoreBaseActivity;
import com.cytavex.android.multistore.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Фрагмент отвечающий за отображение Моих приложений в виде детального списка
 */

public class MyAppsPadFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = MyAppsPadFragment.class.getName();
	/**
	 * The key string is built from AppFragment's class name, so the arguments written by either
	 * factory use the same key.
	 */
	private static final String PARAM = AppFragment.class.getName()
	        + ".Param";
	/**
	 * Default category when neither onInflate nor the arguments supply one.
	 */
	private AppCategoryEnum category = AppCategoryEnum.MY_APPS;
	private AbsListView absLvApps;
	private ProgressBar pbRequest;
	private TextView tvAppsNotAvailable;
	private AppsBaseAdapter adapter;
	private Request<?> request;

	@Override
	public void onInflate(Activity activity, AttributeSet attrs,
	        Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		TypedArray array = activity.obtainStyledAttributes(attrs,
		        R.styleable.AppFragment);
		// Reads the first AppFragment styleable attribute, defaulting to NONE's id when the layout
		// omits it.
		int categoryId = array.getInt(0, AppCategoryEnum.NONE.getId());
		category = AppCategoryEnum.getCategoryById(categoryId);
        // The adapter must exist before onCreateView binds it to the list.
        adapter = category.getAdapter(activity);
		array.recycle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments from getFragment override an inflated attribute, as onCreate runs after
		// onInflate.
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
		// No item click or long-click listeners are attached here.
		adapter.setListView(absLvApps);
		absLvApps.setAdapter(adapter);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Id 1 is the only loader id onCreateLoader handles.
		getLoaderManager().restartLoader(1, null, this);
	}

	@Override
	public void onStart() {
		// The list is requested on every start, and onStop cancels it.
		requestListApps();
		adapter.onStartRunner();
		super.onStart();
	}

	@Override
	public void onStop() {
		// Cancelling keeps Volley from delivering a response to the listeners after the fragment
		// stops; request is null if no online request was made yet.
		if (request != null) {
			request.cancel();
		}
		adapter.onStopRunner();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		getLoaderManager().destroyLoader(1);
		super.onDestroyView();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		switch (id) {
		case 1:
			// Queries all rows of MyAppsTable, with no selection and no sort order.
			loader = new CursorLoader(getActivity(),
			        MyAppsTable.CONTENT_URI, null, null, null, null);
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		ArrayList<App> lastStateApps = new ArrayList<App>();
		// An empty table still syncs the adapter with an empty list.
		if (cursor.moveToFirst()) {
			do {
				lastStateApps.add(MyAppsTable.fetchAppFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		adapter.synchApps(lastStateApps);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Stores the category id under PARAM for onCreate; unlike MyAppsFragment, the caller chooses
	 * the category.
	 */
	public static MyAppsPadFragment getFragment(
	        final AppCategoryEnum appCategoryEnum) {
		MyAppsPadFragment fragment = new MyAppsPadFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(PARAM, appCategoryEnum.getId());
		fragment.setArguments(bundle);
		return fragment;
	}

	public void requestListApps() {
		// When offline, no request is sent and the progress bar is left unchanged; the dialog
		// requires a StoreBaseActivity host.
		if (Tools.isOnline(getActivity())) {
			request = StoreApplication.getRequestQueue().add(
			        NetworkHelper.generateAppsRequest(getActivity(),
			                responseListener, errorListener, category));
			// Clears the list before the response arrives, so only the new data is shown.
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
			// An empty response leaves the adapter cleared and shows the empty-list message; the
			// progress bar is hidden in both branches.
			if (apps.size() != 0) {
				adapter.setData(apps);
				pbRequest.setVisibility(View.GONE);
				tvAppsNotAvailable.setVisibility(View.GONE);
			} else {
				pbRequest.setVisibility(View.GONE);
				tvAppsNotAvailable.setVisibility(View.VISIBLE);
			}
		}
	};
	/** Слушатель ошибки сервера */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			pbRequest.setVisibility(View.GONE);
			// Skipped when the fragment has detached before the error arrives.
			if (getActivity() != null) {
				((StoreBaseActivity) MyAppsPadFragment.this.getActivity())
				        .onShowErrorDialog(R.string.request_error);
			}
		}
	};
}
