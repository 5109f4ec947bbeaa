/*
 * Runs two kinds of background network work, one queued intent at a time on the IntentService
 * worker thread: reporting stored app states to a server and refreshing the notification feed. For
 * a send request, apps still marked NOT_YET in MyAppsTable are reported one by one through
 * sendAppStatus, but only when an active account exists. For a notification request, work happens
 * only if at least one notify preference is on and a week has passed since first start. It then
 * fetches, at most once per calendar day and only between 10:00 and 20:59, shows notifications and
 * always re-arms the alarm with period 24 after a stored fetch or 6 otherwise. Any other action
 * throws.
 */
package com.cytavex.android.multistore.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import com.cytavex.android.multistore.db.entity.MyAppsTable;
import com.cytavex.android.multistore.db.entity.Notifications;
import com.cytavex.android.multistore.db.entity.Updates;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.entity.Notification;
import com.cytavex.android.multistore.entity.NotificationType;
import com.cytavex.android.multistore.net.NetworkHelper;
import com.cytavex.android.multistore.util.AlarmsHelper;
import com.cytavex.android.multistore.util.NotificationHelper;
import com.cytavex.android.multistore.util.PreferencesHelper;
import com.cytavex.android.multistore.util.xml.XmlPullFeedParser;
import com.cytavex.android.worklib.ProceedCenter;

import java.util.Calendar;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

public class NetworkService extends IntentService {

	private static final String TAG = NetworkService.class.getName();

	// ==============================================================================
	// NetworkService API
	// ==============================================================================

	public static void sendAllRequests(final Context context) {
		final Intent service = new Intent(context, NetworkService.class);
		service.setAction(ACTION_SEND_REQUESTS);
		context.startService(service);
	}

	/**
	 * Prefixed with the fully qualified class name; onHandleIntent matches the action by equals
	 * against this same constant.
	 */
	private static final String ACTION_SEND_REQUESTS = (TAG + ".ACTION_SEND_REQUESTS");

	public static void updateNotificationsInfo(final Context context) {
		context.startService(getUpdateIntent(context));
	}

	/**
	 * Only builds the intent without starting it, so a caller can start the service in its own
	 * way.
	 */
	public static Intent getUpdateIntent(final Context context) {
		final Intent service = new Intent(context, NetworkService.class);
		service.setAction(ACTION_UPDATE_NOTIFICATIONS);
		return service;
	}

	private static final String ACTION_UPDATE_NOTIFICATIONS = (TAG + ".ACTION_UPDATE_NOTIFICATIONS");

	// ==============================================================================
	// IntentService overrides
	// ==============================================================================

	public NetworkService() {
		// The name given to IntentService becomes the name of its worker thread.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String action = intent.getAction();
		if (ACTION_SEND_REQUESTS.equals(action)) {

			final List<App> appList = MyAppsTable.getAllAppsByMark(getApplicationContext(),
					MyAppsTable.DeliveryStatus.NOT_YET);

			// Without this check sendAppStatus would throw a NullPointerException reading .name;
			// with no account, every app keeps its NOT_YET mark.
			if (ProceedCenter.getInstance().getActiveAccount(
					getApplicationContext(), true) != null) {
				for (final App app : appList) {
					// Only an app whose request got a response is marked DELIVERED, and only while its
					// row still holds the reported state; the others are retried on a later send.
					if (sendAppStatus(app)) {
						MyAppsTable.updateDeliveryState(getApplicationContext(),
								app.getPackageName(), app.getAppState(),
								MyAppsTable.DeliveryStatus.DELIVERED);
					}
				}
			}

		} else if (ACTION_UPDATE_NOTIFICATIONS.equals(action)) {

			final boolean isUpdateEnabled = isUpdateEnabled();
			// For example, with first start at time T this becomes true only once the current time
			// is past T plus seven days.
			boolean firstWeekOver = false;
			// one week after the first start
			if (PreferencesHelper
					.getFirstStartTime(getApplicationContext())
					+ DateUtils.WEEK_IN_MILLIS < System.currentTimeMillis()) {
				firstWeekOver = true;
			}

			if (isUpdateEnabled && firstWeekOver) {
				// shorter period until a successful update
				int updatePeriod = 6;
				// If the last fetch was already today or the hour is outside 10 to 20, the alarm
				// is simply re-armed with the value 6.
				if (needUpdateNow()) {
					if (updateNotifications()) {
						PreferencesHelper.setNotifsUpdated(getApplicationContext());
						updatePeriod = 24;
						// When a week has passed since the last app-update stamp, the stamp is
						// renewed and showAllNotifs gets no type; otherwise it is passed
						// NotificationType.UPDATE.
						if (needUpdateAppUpdateNow()) {
							PreferencesHelper.setNotifsAppUpdateUpdated(getApplicationContext());
							NotificationHelper.showAllNotifs(getApplicationContext());
						} else {
							NotificationHelper.showAllNotifs(getApplicationContext(),
									NotificationType.UPDATE);
						}
					}
					// Re-armed even when the fetch failed, so a failed attempt is retried after
					// the shorter period.
					AlarmsHelper.scheduleNotifsUpdate(getApplicationContext(), updatePeriod);
				} else {
					AlarmsHelper.scheduleNotifsUpdate(getApplicationContext(), updatePeriod);
				}
			}

		} else {
			// A null action also reaches this branch, since no constant equals null.
			throw new UnsupportedOperationException(action + " unsupported action");
		}
	}

	// ==============================================================================
	// private methods
	// ==============================================================================

	private boolean sendAppStatus(final App app) {
		boolean result = false;
		final AppStateEnum appState = app.getAppState();
		// An UPDATE_AVAILABLE app returns false without a request, so it is never marked
		// DELIVERED.
		if (!AppStateEnum.UPDATE_AVAILABLE.equals(appState)) {
			String url = PreferencesHelper.getUrlSendStatus(getApplicationContext());

			final ProceedCenter proceed = ProceedCenter.getInstance();
			final String userId = proceed.getActiveAccount(getApplicationContext(), true).name;
			try {
				// The template takes five arguments in this order: package name, version code,
				// state name, account name and language code; extra arguments are ignored, while a
				// bad or unmatched specifier throws IllegalFormatException and the default
				// template is used instead.
				url = String.format(url, app.getPackageName(), app.getVersionCode(),
						appState.name(), userId, Locale.getDefault().getLanguage());
			} catch (final IllegalFormatException e) {
				Log.e(TAG, "Illegal url format, used default");
				url = String.format(NetworkHelper.DEFAULT_SERVER_SEND_STATUS, app.getPackageName(),
						app.getVersionCode(), appState.name(), userId, Locale.getDefault()
								.getLanguage());
			}
			final String response = NetworkHelper.makeRequest(getApplicationContext(), url,
					true);
			// Any non-null response counts as delivered, an empty string included.
			result = (response != null);
		}
		return result;
	}

	/**
	 * Returns true only when the response parses into at least one notification; a null response
	 * or an empty or null list leaves both stored tables untouched.
	 */
	private boolean updateNotifications() {
		boolean result = false;

		String url = PreferencesHelper.getUrlNotify(getApplicationContext());
		try {
			url = String.format(url, Locale.getDefault().getLanguage());
		} catch (final IllegalFormatException e) {
			Log.e(TAG, "Illegal url format, used default");
			url = String.format(NetworkHelper.DEFAULT_SERVER_NOTIFY, Locale.getDefault().getLanguage());
		}

		final String response = NetworkHelper.makeRequest(getApplicationContext(), url, false);
		if (response != null) {
			final XmlPullFeedParser parser = new XmlPullFeedParser(response);
			final List<Notification> notifs = parser.parseNotifications();
			if (notifs != null && notifs.size() > 0) {
				result = true;
				// Updates is emptied before storing, so it holds only the items of this feed; each
				// UPDATE item goes there and every other type goes to Notifications.
				Updates.clear(getApplicationContext());
				for (final Notification notif : notifs) {
					if (NotificationType.UPDATE.equals(notif.getNotificationType())) {
						Updates.insertNew(getApplicationContext(), notif);
					} else {
						Notifications.insertNew(getApplicationContext(), notif);
					}
				}
			}
		}
		return result;
	}

	/**
	 * For example, with the last fetch yesterday at 23:00, this is false at 09:30 because the hour
	 * is not above 9, and true at 10:00.
	 */
	private boolean needUpdateNow() {
		final long updateTime = PreferencesHelper.getNotifsUpdateTime(getApplicationContext());
		final Calendar updateCal = Calendar.getInstance();
		updateCal.setTimeInMillis(updateTime);
		return !checkIsToday(updateCal) && isAcceptableTime();
	}

	private boolean needUpdateAppUpdateNow() {
		final long updateTime = PreferencesHelper
				.getNotifsAppUpdateTime(getApplicationContext());
		long nowTime = System.currentTimeMillis();
		// one week since the last app update check
		return (updateTime + DateUtils.WEEK_IN_MILLIS) <= nowTime;
	}

	/**
	 * True only when cal lies strictly between today's local midnight and 24 hours later, so a
	 * time at exactly midnight counts as not today.
	 */
	public static boolean checkIsToday(final Calendar cal) {
		final Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		boolean result = today.before(cal);
		today.add(Calendar.HOUR_OF_DAY, 24);
		result = result && today.after(cal);
		return result;
	}

	private static boolean isAcceptableTime() {
		final Calendar currTime = Calendar.getInstance();
		// Hours 10 through 20 pass, meaning 10:00 up to 20:59 local time.
		return ((currTime.get(Calendar.HOUR_OF_DAY) > 9)
				&& (currTime.get(Calendar.HOUR_OF_DAY) < 21));
	}

	/**
	 * True if any one of the three notify preferences is on.
	 */
	private boolean isUpdateEnabled() {
		final Context context = getApplicationContext();
		return (PreferencesHelper.isNotifyNewApps(context)
				|| PreferencesHelper.isNotifyNews(context) || PreferencesHelper
				.isNotifyUpdates(context));
	}
}
