/*
 * Shows the permission groups of one or more apps and lets the user accept or skip each app before
 * it is bought. Arguments supply the apps; an app whose permission list is empty, and every app
 * when several are passed, is looked up again through Volley requests whose results collect in
 * appsDetails. The first result fills the list and enables the buttons. Accept and skip then walk
 * currentApp through appsDetails. Tapping a group opens an alert listing each permission's label
 * and description. For a single app, accepting records it locally and starts the purchase through
 * BuyingCenter.
 */
package com.cytavex.android.multistore.ui.fragment;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.StoreApplication;
import com.cytavex.android.multistore.adapter.PermissionsAdapter;
import com.cytavex.android.multistore.db.entity.MyAppsTable;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.PermissionApp;
import com.cytavex.android.multistore.entity.PermissionGroupApp;
import com.cytavex.android.multistore.net.NetworkHelper;
import com.cytavex.android.multistore.ui.StoreBaseActivity;
import com.cytavex.android.multistore.util.Tools;
import com.cytavex.android.worklib.BuyingCenter;

import java.util.ArrayList;
import java.util.List;

public class PermissionsDialog extends DialogFragment {
    @SuppressWarnings("unused")
    private static final String TAG = PermissionsDialog.class.getName();
    /**
     * Bundle keys for the argument list of apps and the flag that is passed on to buyApp.
     */
    private static final String APPS = TAG + ".Apps";
    private static final String ADD_DETAILS = TAG + ".ADD_DETAILS";

    private ArrayList<App> apps;
    /**
     * Filled by responseListener in the order responses arrive, one app per response, so its order
     * can differ from apps.
     */
    private ArrayList<App> appsDetails = new ArrayList<App>();
    private boolean addDetails;
    /**
     * Index into appsDetails once details are in use, otherwise into apps; it starts at 0.
     */
    private int currentApp;

    /**
     * Every queued request is kept here so onDestroy can cancel the ones still pending.
     */
    private ArrayList<Request<?>> listRequest = new ArrayList<Request<?>>();

    private TextView tvAppName;
    private Button btnAccept;
    private Button btnSkip;
    private ProgressBar pbRequest;
    private ListView lvPermissions;
    
    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
		long id) {
	    App app = null;
	    // With a single app whose permissions came with the arguments, nothing is fetched and
	    // appsDetails stays empty, so the argument list is read instead.
	    if (appsDetails.size() == 0) {
		app = apps.get(currentApp);
	    } else {
		app = appsDetails.get(currentApp);
	    }

	    PermissionGroupApp pGroup = app.getPermissions()
		    .getListPermissionGroup().get(position);

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		    .setTitle(pGroup.getLableGroup());

	    ArrayList<PermissionApp> permissions = pGroup.getPermissions();

	    // Each permission becomes a bold label line, then its description and a blank line.
	    SpannableStringBuilder ssb = new SpannableStringBuilder();
	    for (PermissionApp permission : permissions) {
		SpannableString lableSpan = new SpannableString(permission.getLable());
                lableSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, lableSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                
		ssb.append(lableSpan)
			.append("\n")
			.append(permission.getDescription()).append("\n\n");
	    }
	    
	    builder.setMessage(ssb);
	    
	    AlertDialog dialog = builder.show();
	    
	    // Layout params are applied after show(), because the window's attributes are copied from
	    // the window of the dialog already on screen.
	    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            
            // 103 is the landscape mode reported by Tools.getModeOrientation
            if (Tools.getModeOrientation(getActivity()) == 103) {
        	// In landscape the dialog is as wide as the display height rather than the full screen
        	// width.
        	lp.width = getActivity().getResources().getDisplayMetrics().heightPixels;
            } else {
        	lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            }
            window.setAttributes(lp);   
	    
	}
    };

    private View.OnClickListener onClickAccept = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	    // For one app, fetched details are used only when the argument copy had no permission
	    // groups.
	    if (apps.size() == 1) {
		if (apps.get(currentApp).getPermissions().getListPermissionGroup()
			.size() == 0) {
		    updateAllApps(appsDetails, true);
		} else {
		    updateAllApps(apps, true);
		}
	    } else if (apps.size() > 1) {
		// At the last fetched app the dialog closes; otherwise the index moves on and the list is
		// rebound to the next app.
		if (currentApp == (appsDetails.size() - 1)) {
		    updateAllApps(appsDetails, false);
		    dismiss();
		} else {
		    currentApp++;
		    tvAppName.setText(appsDetails.get(currentApp).getName()
			    + getString(R.string.permissionlDialogLable));
		    PermissionsAdapter adapterPerm = new PermissionsAdapter(
			    getActivity(), appsDetails.get(currentApp)
				    .getPermissions());
		    lvPermissions.setAdapter(adapterPerm);
		}
	    }
	}
    };

    private View.OnClickListener onClickSkip = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	    // Removing shifts later apps down, so the same index now points at the next app. Example:
	    // three apps, currentApp 1; after the removal, size is 2 and index 1 shows what was index
	    // 2.
	    appsDetails.remove(currentApp);
	    if (currentApp == appsDetails.size()) {
		// If the skipped app was the only one left, index 0, there is nothing to hand to
		// updateAllApps.
		if (currentApp != 0) {
		    updateAllApps(appsDetails, false);
		}
		dismiss();
	    } else {
		tvAppName.setText(appsDetails.get(currentApp).getName()
			+ getString(R.string.permissionlDialogLable));
		PermissionsAdapter adapterPerm = new PermissionsAdapter(
			getActivity(), appsDetails.get(currentApp)
				.getPermissions());
		lvPermissions.setAdapter(adapterPerm);
	    }
	}
    };
    private Response.Listener<List<App>> responseListener = new Response.Listener<List<App>>() {
	// The parameter shadows the apps field; inside this method apps is the response list.
	public void onResponse(List<App> apps) {
	    // An empty response adds nothing and leaves the progress bar showing.
	    if (apps.size() == 0) {
		return;
	    }
	    appsDetails.add(apps.get(0));
	    // Only the first result changes the UI; later ones are just appended and shown when accept
	    // or skip reaches them.
	    if (appsDetails.size() == 1) {
		pbRequest.setVisibility(View.GONE);
		PermissionsAdapter adapterPerm = new PermissionsAdapter(
			getActivity(), appsDetails.get(0).getPermissions());
		if (appsDetails.get(0).getPermissions()
			.getListPermissionGroup().size() == 0) {
		    tvAppName.setText(apps.get(currentApp).getName()
			    + getString(R.string.permissionlDialogLableNot));
		}
		lvPermissions.setAdapter(adapterPerm);
		btnAccept.setEnabled(true);
		btnSkip.setEnabled(true);
	    }
	}
    };
    private Response.ErrorListener errorListener = new Response.ErrorListener() {

	public void onErrorResponse(VolleyError error) {
	    // Volley may deliver after the fragment has been detached, when getActivity() is null.
	    if (getActivity() != null) {
		((StoreBaseActivity) getActivity()).onShowErrorDialog(R.string.unknownErrorMessage);
	    }
	}
    };

    public static PermissionsDialog newInstance(ArrayList<App> apps) {
	return newInstance(apps, false);
    }

    /**
     * Values go into the arguments bundle rather than fields, so they survive when the framework
     * recreates the fragment.
     */
    public static PermissionsDialog newInstance(ArrayList<App> apps, boolean addDetails) {
	PermissionsDialog dialog = new PermissionsDialog();
	dialog.setStyle(STYLE_NO_TITLE, 0);
	Bundle bundel = new Bundle();
	bundel.putParcelableArrayList(APPS, apps);
	bundel.putBoolean(ADD_DETAILS, addDetails);
	dialog.setArguments(bundel);

	return dialog;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	apps = getArguments().getParcelableArrayList(APPS);
	addDetails = getArguments().getBoolean(ADD_DETAILS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
	    Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.permissions_dialog, container, false);

	tvAppName = (TextView) view.findViewById(R.id.tvAppName);
	tvAppName.setText(apps.get(currentApp).getName()
		+ getString(R.string.permissionlDialogLable));

	btnAccept = (Button) view.findViewById(R.id.btnAccept);
	btnAccept.setOnClickListener(onClickAccept);
	// An app with no permission groups, or several apps, cannot be accepted until details arrive.
	if (apps.size() != 1 || apps.get(currentApp).getPermissions().getListPermissionGroup().size() == 0) {
	    btnAccept.setEnabled(false);
	}

	pbRequest = (ProgressBar) view.findViewById(R.id.pbRequest);

	lvPermissions = (ListView) view.findViewById(R.id.lvPermissions);
	lvPermissions.setOnItemClickListener(onItemClick);

	btnSkip = (Button) view.findViewById(R.id.btnSkip);
	// The skip button appears only for several apps and stays disabled until responseListener
	// receives the first result.
	if (apps.size() != 1) {
	    btnSkip.setOnClickListener(onClickSkip);
	    btnSkip.setVisibility(View.VISIBLE);
	    btnSkip.setEnabled(false);
	}
	return view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

	// Same orientation rule as in the group detail dialog, applied to this dialog's own window.
	if (Tools.getModeOrientation(getActivity()) == 103) {
	    getDialog().getWindow().getAttributes().width = getActivity().getResources().getDisplayMetrics().heightPixels;
	} else {
	    getDialog().getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
	}

	
	// For several apps, one request is queued per app; details for all of them are fetched even
	// when the arguments already carry permissions.
	if (apps.size() != 1) {
	    for (App app : apps) {
		if (Tools.isOnline(getActivity())) {
		    final Request<?> request = StoreApplication
			    .getRequestQueue().add(
				    NetworkHelper.generateRequestAppInfo(app,
					    getActivity(), responseListener, errorListener));
		    listRequest.add(request);
		} else {
		    if (getActivity() != null) {
			((StoreBaseActivity) getActivity()).onShowErrorDialog(R.string.noInternetMessageDialogMessage);
			dismiss();
		    }
		    // Being offline at any app stops the loop, so the apps after it get no request.
		    return;
		}
	    }
	} else {
	    App app = apps.get(currentApp);
	    // A single app is fetched only if its permission groups are missing; otherwise its list is
	    // bound at once and the progress bar is hidden.
	    if (app.getPermissions().getListPermissionGroup().size() == 0) {
		if (Tools.isOnline(getActivity())) {
		    final Request<?> request = StoreApplication
			    .getRequestQueue().add(
				    NetworkHelper.generateRequestAppInfo(app,
					    getActivity(), responseListener, errorListener));
		    listRequest.add(request);
		} else {
		    if (getActivity() != null) {
			((StoreBaseActivity) getActivity()).onShowErrorDialog(R.string.noInternetMessageDialogMessage);
			dismiss();
		    }
		}
	    } else {
		PermissionsAdapter adapterPerm = new PermissionsAdapter(
			getActivity(), app.getPermissions());
		if (app.getPermissions().getListPermissionGroup().size() == 0) {
		    tvAppName.setText(apps.get(currentApp).getName()
			    + getString(R.string.permissionlDialogLableNot));
		}
		lvPermissions.setAdapter(adapterPerm);
		
		pbRequest.setVisibility(View.GONE);
	    }
	}
    }

    @Override
    public void onDestroy() {
	// Cancelling keeps Volley from calling the listeners after the views are gone.
	for (Request<?> request : listRequest) {
	    request.cancel();
	}
	super.onDestroy();
    }

    /**
     * With isOneApp set, only the first app of the given list is used.
     */
    private void updateAllApps(final ArrayList<App> apps, boolean isOneApp) {
	if (isOneApp) {
	    final App app = apps.get(0);
	    // The database insert runs on a separate thread, so it does not block the UI thread.
	    new Thread(new Runnable(){
		@Override
		public void run() {
		    MyAppsTable.insertNewApp(getActivity(), app);
		}
	    }).start();
	    // The version code is sent as a string, and addDetails from the arguments is passed along
	    // with the app's name, developer and icon path.
	    BuyingCenter.getInstance().buyApp(app.getPackageName(),
		    String.valueOf(app.getVersionCode()), getActivity(), StoreBaseActivity.REQUEST_BUY_APP, addDetails,
		    app.getName(), app.getDeveloper(), app.getIconPath());
	    dismiss();
	    return;
	}
    }

}
