package com.cytavex.android.multistore.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.text.format.DateUtils;

import com.cytavex.android.multistore.service.NetworkService;

/**
 * Schedules the next poll of the store server's notifications.
 */
public class AlarmsHelper {

    /**
     * Replaces any scheduled poll with one in the given number of hours.
     */
    public static void scheduleNotifsUpdate(Context context, int hours) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = PendingIntent.getService(context, 0, NetworkService.getUpdateIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + hours * DateUtils.HOUR_IN_MILLIS, operation);
    }
}
