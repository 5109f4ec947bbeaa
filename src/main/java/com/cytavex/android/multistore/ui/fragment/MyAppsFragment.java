/*
 * Lists the user's apps, always in the MY_APPS category, in a single-choice list and reports the
 * chosen app to the host activity, which must implement InteractionFragment. On each start it
 * sends a Volley request for the list and starts the adapter's runner, and onStop undoes both. A
 * CursorLoader over MyAppsTable passes the stored app states to the adapter through synchApps.
 * When the server returns apps, the first one is reported automatically, so the host shows its
 * details without a tap.
 */
package com.cytavex.android.multistore.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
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
import com.cytavex.android.multistore.adapter.AppsBaseAdapter;
import com.cytavex.android.multistore.db.entity.MyAppsTable;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppCategoryEnum;
import com.cytavex.android.multistore.net.NetworkHelper;
import com.cytavex.android.multistore.storeinterface.InteractionFragment;
import com.cytavex.android.multistore.ui.StoreBaseActivity;
import com.cytavex.android.multistore.util.Tools;

import java.util.ArrayList;
import java.util.List;

/** Фрагмент отвечающий за отображение моих приложений в виде детального списка */
public class MyAppsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = MyAppsFragment.class.getName();
	private AbsListView absLvApps;
	private ProgressBar pbRequest;
	private TextView tvAppsNotAvailable;
	private AppsBaseAdapter adapter;
	/** Контейнер, которому передается выбранное приложение */
	private InteractionFragment interactionFg;
	private Request<?> request;

    /**
     * The category is fixed; unlike AppFragment, no arguments or XML attributes change it.
     */
    private AppCategoryEnum category = AppCategoryEnum.MY_APPS;

	/** Возвращает фрагмент с список приложений */
	public static MyAppsFragment getFragment() {
		// No arguments are set because the category never varies.
		MyAppsFragment fragment = new MyAppsFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Casts the host; an activity that does not implement InteractionFragment fails here with
		// a ClassCastException.
		this.interactionFg = (InteractionFragment) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fg_myapps, container, false);
		tvAppsNotAvailable = (TextView) view
		        .findViewById(R.id.tv_myapps_notavailable);
		pbRequest = (ProgressBar) view.findViewById(R.id.pb_myapps_request);
		absLvApps = (AbsListView) view.findViewById(R.id.lv_myapps);
		absLvApps.setOnItemClickListener(onItemClick);
		absLvApps.setOnItemSelectedListener(onItemSelectedListener);
		// The adapter is created here, so it exists only once the view does; onStart and the
		// loader callbacks rely on running after this.
		adapter = category.getAdapter(getActivity());
		adapter.setListView(absLvApps);
		absLvApps.setAdapter(adapter);
		// Single choice mode keeps one app checked as the one whose details are shown.
		absLvApps.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Id 1 matches the only case in onCreateLoader.
		getLoaderManager().restartLoader(1, null, this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onStopRunner in onStop, so the adapter's progress polling has its runner.
		adapter.onStartRunner();
		// When offline, the progress bar is hidden at once, because no response will arrive to
		// hide it.
		if (Tools.isOnline(getActivity())) {
			request = StoreApplication.getRequestQueue().add(
			        NetworkHelper.generateAppsRequest(getActivity(),
			                responseListener, errorListener, category));
		} else {
			pbRequest.setVisibility(View.GONE);
			if (getActivity() != null) {
				((StoreBaseActivity) getActivity())
				        .onShowErrorDialog(R.string.no_internet);
			}
		}
	}

	@Override
	public void onStop() {
		// Stops the runner started in onStart; request stays null if onStart has never found a
		// connection.
		adapter.onStopRunner();
		if (request != null) {
			request.cancel();
		}
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Destroys the loader so it does not outlive the view whose adapter it feeds.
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
		// Each row becomes an App; an empty table still gives synchApps an empty list.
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

	/** Слушатель результата сервера */
	private Response.Listener<List<App>> responseListener = new Response.Listener<List<App>>() {

		@Override
		public void onResponse(List<App> apps) {
			// сли кол-во приложений не равно 0 (есть установленные) добавляем
			if (apps.size() != 0) {
				// After setData, the first item is reported through onItemClick with a null
				// parent, so the host shows details for position 0 without a tap; the listener
				// reads only the position.
				pbRequest.setVisibility(View.GONE);
				tvAppsNotAvailable.setVisibility(View.GONE);
				// передаем в адаптер список
				adapter.setData(apps);
				// имитация клика на первый элемент
				onItemClick.onItemClick(null, adapter.getView(0, null, null), 0,
				        0);
			} else {
				// An empty response leaves the adapter as it is and only shows the empty-list
				// message.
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
			// The progress bar is hidden either way, but the dialog appears only while the
			// fragment is attached.
			if (getActivity() != null) {
				((StoreBaseActivity) getActivity())
				        .onShowErrorDialog(R.string.request_error);
			}
		}
	};
	/** Слушатель нажатия на элемент списка */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
		        int position, long id) {
			// Parent, view and id are not read, which lets the response handler call this with a
			// null parent.
			App app = (App) adapter.getItem(position);
			// оповещаем контейнер об выборе другого приложения
			interactionFg.onChangeDetails(app);

		}
	};
	/** Слушатель выбора элемента списка */
	private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		// Selection changes, not only taps, report the app to the host.
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
		        int position, long id) {
			// то же, что и при нажатии - это отобразит детали приложения
			App app = (App) adapter.getItem(position);
			// оповещаем контейнер об выборе другого приложения
			interactionFg.onChangeDetails(app);
		}

		// Clearing the selection leaves the shown details unchanged.
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

}
