/*
 * Stores Notification objects in the Notifications table keyed by their id, with insertNew acting
 * as an upsert: it queries the id's URI and inserts when no row comes back, otherwise it updates
 * that row. updateShowData raises the shown count and last-shown time on the object and writes it
 * back through insertNew, so show tracking stays in the same row. getNotifsByType filters rows by
 * the type's ordinal and fetchFromCursor rebuilds each Notification. Because the type is stored as
 * an ordinal, reordering NotificationType constants changes what stored rows mean.
 */
package com.cytavex.android.multistore.db.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.cytavex.android.multistore.db.MultiStoreProvider;
import com.cytavex.android.multistore.entity.Notification;
import com.cytavex.android.multistore.entity.NotificationType;
import com.cytavex.android.multistore.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class Notifications implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://" + MultiStoreProvider.AUTHORITY + "/Notifications");

    public static void insertNew(Context ctx, Notification notification) {
        Tools.ensureNotOnMainThread();

        // A notification that fails validateNotif is dropped without any write or error.
        if(notification.validateNotif()) {
            Cursor cur = ctx.getContentResolver().query(
                    Uri.withAppendedPath(CONTENT_URI, String.valueOf(notification.getId())),
                    null,
                    null,
                    null,
                    null);

            boolean exists = false;
            if (cur != null) {
                try {
                    // A row counts as existing only when the cursor has a first row and at least
                    // one column.
                    if (cur.moveToFirst() && cur.getColumnCount() != 0)
                        exists = true;

                } finally {
                    cur.close();
                }
            }

            ContentValues values = new ContentValues();
            values.put(Notifications._ID, notification.getId());
            values.put("action", notification.getNotificationType().ordinal());
            values.put("app_id", notification.getApplicationId());
            values.put("app_name", notification.getAppName());
            values.put("message", notification.getMessage());
            values.put("url", notification.getUrl());
            values.put("count", notification.getCount());
            values.put("period", notification.getPeriod());
            values.put("appVersion", notification.getAppVersion());
            values.put("till", notification.getExpirationTime());

            // last_show and showed_count are put only when non-zero, so a zero on the object never
            // overwrites a stored value during an update.
            if(notification.getLastShowTime() != 0)
                values.put("last_show", notification.getLastShowTime());

            if(notification.getShowedCount() != 0)
                values.put("showed_count", (long) notification.getShowedCount());

            // The existence check picks the write: insert for a new id, update on the id's URI for
            // a known one.
            if (!exists)
                ctx.getContentResolver().insert(CONTENT_URI, values);
            else
                ctx.getContentResolver().update(Uri.withAppendedPath(CONTENT_URI, String.valueOf(notification.getId())), values, null, null);
        }
    }

    /**
     * The selection compares the stored ordinal, e.g. a type with ordinal 2 yields action = 2; no
     * matches or a null cursor give an empty list.
     */
    public static List<Notification> getNotifsByType(Context ctx, NotificationType notificationType) {
        Tools.ensureNotOnMainThread();
        final ArrayList<Notification> lst = new ArrayList<>();
        Cursor cur = ctx.getContentResolver().query(
                CONTENT_URI,
                null,
                "action = " + notificationType.ordinal(),
                null,
                null);
        if(cur != null) {
            try {
                if (cur.moveToFirst()) {
                    do {
                        lst.add(fetchFromCursor(cur));
                    } while (cur.moveToNext());
                }
            } finally {
                cur.close();
            }
        }
        return lst;
    }

    /**
     * A null argument is ignored; otherwise the passed object is changed in place, e.g. showed
     * count 3 becomes 4 with last show set to now, and the write is skipped if validateNotif
     * fails.
     */
    public static void updateShowData(Context ctx, Notification notification) {
        if (notification != null) {
            notification.setShowedCount(notification.getShowedCount() + 1);
            notification.setLastShowTime(System.currentTimeMillis());
            insertNew(ctx, notification);
        }
    }

    private static Notification fetchFromCursor(Cursor cur) {
        Notification notification = new Notification();

        notification.setId(cur.getLong(cur.getColumnIndex(Notifications._ID)));
        // getByOrdinal turns the stored integer back into a type, mirroring the ordinal written by
        // insertNew.
        notification.setNotificationType(NotificationType.getByOrdinal(
                cur.getInt(cur.getColumnIndex("action"))
        ));
        notification.setApplicationId(cur.getString(cur.getColumnIndex("app_id")));
        notification.setAppName(cur.getString(cur.getColumnIndex("app_name")));
        notification.setMessage(cur.getString(cur.getColumnIndex("message")));
        notification.setAppVersion(cur.getInt(cur.getColumnIndex("appVersion")));
        notification.setUrl(cur.getString(cur.getColumnIndex("url")));
        notification.setCount(cur.getInt(cur.getColumnIndex("count")));
        notification.setPeriod(cur.getInt(cur.getColumnIndex("period")));
        notification.setExpirationTime(cur.getLong(cur.getColumnIndex("till")));
        notification.setLastShowTime(cur.getLong(cur.getColumnIndex("last_show")));
        notification.setShowedCount(cur.getInt(cur.getColumnIndex("showed_count")));
        return notification;
    }
}
