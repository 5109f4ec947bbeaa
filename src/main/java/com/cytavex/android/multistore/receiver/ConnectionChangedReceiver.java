/*
 * Reacts to connectivity changes: once the device reports being online, it asks NetworkService to
 * resend its requests and then to refresh its notification info.
 */
package com.cytavex.android.multistore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cytavex.android.multistore.service.NetworkService;
import com.cytavex.android.multistore.util.Tools;

public class ConnectionChangedReceiver extends BroadcastReceiver {

	private static final String TAG = ConnectionChangedReceiver.class.getName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			// Losing a connection fires the same action, so nothing runs unless the device is
			// online.
			if (Tools.isOnline(context)) {

				NetworkService.sendAllRequests(context);
				
				// update notifications
				NetworkService.updateNotificationsInfo(context);
			}
		}
	}
}
