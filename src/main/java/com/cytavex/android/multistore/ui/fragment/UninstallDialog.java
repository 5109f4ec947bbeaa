/*
 * Asks the user to confirm uninstalling one app and, on confirmation, passes its package name to
 * InstallService.deleteApp; cancelling only closes the dialog. The app is put into the fragment
 * arguments by newInstance and read back in onCreate, so it is there again when the framework
 * recreates the fragment.
 */
package com.cytavex.android.multistore.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.service.InstallService;

public class UninstallDialog extends DialogFragment {
    private static final String TAG = UninstallDialog.class.getName();

    public static final String UNINSTALL_DIALOG = TAG + ".UNINSTALL_DIALOG";

    private static final String APP = TAG + ".App";

    private App app;

    /**
     * Builds the dialog without a title and stores the app under the APP key.
     */
    public static UninstallDialog newInstance(App app) {
	UninstallDialog uninstallDialog = new UninstallDialog();
	uninstallDialog.setStyle(STYLE_NO_TITLE, 0);

	Bundle bundel = new Bundle();
	bundel.putParcelable(APP, app);
	uninstallDialog.setArguments(bundel);
	return uninstallDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	app = getArguments().getParcelable(APP);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.uninstallDialogMessage);
	builder.setPositiveButton(R.string.uninstallDialogAcceptButton,
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) {
			InstallService.deleteApp(getActivity(), app.getPackageName());
		    }
		});
	builder.setNegativeButton(R.string.unistallDialogCancelButton,
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) {
			dialog.cancel();
		    }
		});
	return builder.create();
    }
}
