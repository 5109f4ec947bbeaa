package com.cytavex.android.multistore.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cytavex.android.multistore.R;

/**
 * Диалоговое окно для отображения ошибки
 * 
 */

public class ErrorDialogFragment extends DialogFragment {

	private static final String TAG = ErrorDialogFragment.class.getName();
	private static final String TITLE = TAG + ".Title";
	private static final String MSG = TAG + ".Msg";
	private static final String IS_PARENT_ACTIVITY = TAG + ".IsParenActivity";
	/** Флаг обозначает является ли активность до диалогового окна главной */
	private boolean isParentActivity;
	/**
	 * Held only in this field, not in the arguments, so a dialog re-created by the system from
	 * saved state has no listener.
	 */
	private DialogInterface.OnClickListener clickListener;
	/**
	 * String resource id, passed to setMessage.
	 */
	private int msg;
	private String title;

	/**
	 * @param isMainActivity
	 *            - если true, то даный диалог используется для отображения пред
	 *            главной активити и по нажатию на кнопку OK он скрывается,
	 *            если false - предыдущая активити отличная от главной и на
	 *            кнопку ОК идет завершение её
	 */
	public static ErrorDialogFragment newInstance(final String title,
	        final int msg, final boolean isMainActivity) {
		// Same as the four-argument form with no OK listener.
		return newInstance(title, msg, isMainActivity, null);
	}

	/**
	 * @param isMainActivity
	 *            - если true, то даный диалог используется для отображения пред
	 *            главной активити и по нажатию на кнопку OK он скрывается,
	 *            если false - предыдущая активити отличная от главной и на
	 *            кнопку ОК идет завершение её
	 */
	public static ErrorDialogFragment newInstance(final String title,
	        final int msg, final boolean isMainActivity,
	        final DialogInterface.OnClickListener clickListener) {
		ErrorDialogFragment frag = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putInt(MSG, msg);
		args.putString(TITLE, title);
		args.putBoolean(IS_PARENT_ACTIVITY, isMainActivity);
		frag.setArguments(args);
		frag.setOnclickListener(clickListener);
		return frag;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// если обена активность не главная, то закрываем её
		if (!isParentActivity) {
			// Back or a touch outside acts like OK when the parent is not the main activity: the
			// host activity is finished.
			getActivity().finish();
		}
	}

	@Override
	public void onPause() {
		// The dialog is dismissed on every pause, so it never stays up once its host leaves the
		// foreground.
		dismiss();
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		msg = getArguments().getInt(MSG);
		title = getArguments().getString(TITLE);
		isParentActivity = getArguments().getBoolean(IS_PARENT_ACTIVITY);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null title falls back to the default error title.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		        .setTitle(
		                title == null ? getString(R.string.error_dialog_title)
		                        : title)
		        .setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg);
		// если - предыдущая активити главная
		if (isParentActivity) {
			// Main parent: OK only dismisses, then forwards the click to the optional listener.
			builder.setPositiveButton(R.string.ok,
			        new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog,
				                int whichButton) {
					        dismiss();
					        // если в параметре был передан OnclickListener
					        // - оповещаем о нажатии
					        if (clickListener != null) {
						        clickListener.onClick(dialog, whichButton);
					        }
				        }
			        });
		} else {
			// Other parent: OK finishes the activity where the error happened, and the listener is
			// not called.
			builder.setPositiveButton(R.string.ok,
			        new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog,
				                int whichButton) {
					        // закрываем активити где произошла ошибка
					        getActivity().finish();
				        }
			        });
		}
		return builder.create();
	}

	/** Устанавливает слушатель кнопки ОК */
	private void setOnclickListener(DialogInterface.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
}
