/*
 * Turns app install states and stored server messages into status-bar notifications, all posted by
 * the private notify method. showInstallNotification posts one per package; showAllNotifs walks
 * each NotificationType, filters by the user's settings and by isDue, shows each due message, and
 * for non-update messages records the showing through Notifications.updateShowData. A tap goes
 * through SplashActivity to the app's details, except for news messages, which open their address
 * directly.
 */
package com.cytavex.android.multistore.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.format.DateUtils;

import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.db.entity.Notifications;
import com.cytavex.android.multistore.db.entity.Updates;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.entity.Notification;
import com.cytavex.android.multistore.entity.NotificationType;
import com.cytavex.android.multistore.installer.ApplicationManager;
import com.cytavex.android.multistore.ui.SplashActivity;

import java.util.List;

/**
 * Status-bar notifications: the install state of an app, and the store server's messages.
 */
public class NotificationHelper {

    /**
     * Separate tags keep install and message notifications apart even when their numeric ids
     * coincide, since the manager keys on tag and id together.
     */
    private static final String TAG_INSTALL = NotificationHelper.class.getName() + ".INSTALL";
    private static final String TAG_MESSAGE = NotificationHelper.class.getName() + ".MESSAGE";

    /**
     * One notification per package, replaced as its state changes; a tap opens the app's
     * details. A failed install tells the package manager's reason for returnCode.
     */
    public static void showInstallNotification(Context context, App app, int returnCode) {
        if (app == null) {
            return;
        }
        String text = app.getAppState().getStatus(context);
        if (app.getAppState() == AppStateEnum.INSTALLING_FAILED) {
            text = text + ": " + ApplicationManager.getInfoError(returnCode);
        }
        Intent details = SplashActivity.getIntentForNotification(context, true, false, app.getPackageName(), app.getVersionCode());
        // The id is the package name's hash, so each later state of the same package replaces the
        // earlier notification instead of adding another.
        notify(context, TAG_INSTALL, app.getPackageName().hashCode(), app.getName(), text, details);
    }

    public static void showAllNotifs(Context context) {
        showAllNotifs(context, null);
    }

    /**
     * Shows the stored messages that the settings allow and that are due, except those of the
     * skipped type (null skips none), and records each showing.
     */
    public static void showAllNotifs(Context context, NotificationType skipped) {
        for (NotificationType type : NotificationType.values()) {
            // Example: with skipped set to URL and new-app notices turned off in the settings,
            // both NEW and URL are passed over.
            if (type == skipped || !isAllowed(context, type)) {
                continue;
            }
            // Updates come from their own table; every other type is read by type from the
            // Notifications table.
            List<Notification> notifications = type == NotificationType.UPDATE
                    ? Updates.getUpdates(context) : Notifications.getNotifsByType(context, type);
            for (Notification notification : notifications) {
                if (isDue(context, notification)) {
                    show(context, notification);
                    // Updates keep no show data: they stay due by installed version alone.
                    if (type != NotificationType.UPDATE) {
                        Notifications.updateShowData(context, notification);
                    }
                }
            }
        }
    }

    private static boolean isAllowed(Context context, NotificationType type) {
        switch (type) {
            case NEW:
                return PreferencesHelper.isNotifyNewApps(context);
            case URL:
                return PreferencesHelper.isNotifyNews(context);
            // Every type other than NEW and URL, UPDATE among them, follows the updates setting.
            default:
                return PreferencesHelper.isNotifyUpdates(context);
        }
    }

    /**
     * An update is due while the installed version is below the update's. Other messages are due
     * until their till date, at most count times, and again only once their period has passed.
     */
    private static boolean isDue(Context context, Notification notification) {
        if (notification.getNotificationType() == NotificationType.UPDATE) {
            try {
                // An app that is not installed throws NameNotFoundException and so gets no update
                // notice.
                PackageInfo info = context.getPackageManager().getPackageInfo(notification.getApplicationId(), 0);
                return info.versionCode < notification.getAppVersion();
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        long now = System.currentTimeMillis();
        // A count of 0 means no limit and a lastShowTime of 0 means never shown, so a fresh
        // message is due at once; example: count 3, showedCount 2, period 2 and last shown 50
        // hours ago gives 2 < 3 and 50 hours past the 48-hour wait, so it is due.
        return notification.validateNotif()
                && (notification.getCount() == 0 || notification.getShowedCount() < notification.getCount())
                && (notification.getLastShowTime() == 0
                        || notification.getLastShowTime() + notification.getPeriod() * DateUtils.DAY_IN_MILLIS <= now);
    }

    /**
     * A news message opens its address; a new app or an update opens the app's details.
     */
    private static void show(Context context, Notification notification) {
        Intent target;
        if (notification.getNotificationType() == NotificationType.URL) {
            target = new Intent(Intent.ACTION_VIEW, Uri.parse(notification.getUrl()));
        } else {
            target = SplashActivity.getIntentForNotification(context, true, false,
                    notification.getApplicationId(), notification.getAppVersion());
        }
        String title = notification.getAppName() != null ? notification.getAppName() : context.getString(R.string.app_name);
        // Updates use the package hash so a newer update for the same app replaces the older
        // notice; other messages use their row id, narrowed to int.
        int id = notification.getNotificationType() == NotificationType.UPDATE
                ? notification.getApplicationId().hashCode() : (int) notification.getId();
        // The type is appended to the tag, so a message whose id equals one of another type does
        // not replace it.
        notify(context, TAG_MESSAGE + notification.getNotificationType(), id, title, notification.getMessage(), target);
    }

    private static void notify(Context context, String tag, int id, String title, String text, Intent target) {
        // A notification's tap has no calling task to join, so NEW_TASK is set on every target.
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notification id doubles as the request code, so different notifications get separate
        // PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras of one that already exists
        // for the same id.
        PendingIntent open = PendingIntent.getActivity(context, id, target,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        android.app.Notification notification = new android.app.Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(tag, id, notification);
    }
}
