/*
 * Keeps a list of update messages in the Updates table, written and returned as Notification
 * objects. insertNew stores only app id, name, message and version and leaves _ID out of the
 * values; getUpdates reads every row back, and fetchFromCursor takes the id from the stored _ID
 * and always sets the type to UPDATE. clear removes all rows.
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

public class Updates implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://" + MultiStoreProvider.AUTHORITY + "/Updates");

    public static void insertNew(Context ctx, Notification notification) {
        Tools.ensureNotOnMainThread();
        // Invalid notifications are skipped without a write; the id, type, url and show counters
        // of a valid one are not stored here.
        if(notification.validateNotif()) {
            ContentValues values = new ContentValues();
            values.put("app_id", notification.getApplicationId());
            values.put("app_name", notification.getAppName());
            values.put("message", notification.getMessage());
            values.put("appVersion", notification.getAppVersion());

            ctx.getContentResolver().insert(CONTENT_URI, values);
        }
    }

    /**
     * No selection, so every row is returned; a null cursor or empty table gives an empty list.
     */
    public static List<Notification> getUpdates(Context ctx) {
        Tools.ensureNotOnMainThread();

        final ArrayList<Notification> lst = new ArrayList<>();
        Cursor cur = ctx.getContentResolver().query(
                CONTENT_URI,
                null,
                null,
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

    private static Notification fetchFromCursor(Cursor cur) {
        Notification notification = new Notification();

        notification.setId(cur.getLong(cur.getColumnIndex(Updates._ID)));
        notification.setApplicationId(cur.getString(cur.getColumnIndex("app_id")));
        notification.setAppName(cur.getString(cur.getColumnIndex("app_name")));
        notification.setMessage(cur.getString(cur.getColumnIndex("message")));
        notification.setAppVersion(cur.getInt(cur.getColumnIndex("appVersion")));
        // The type is not a column in this table, so every row read back is marked UPDATE.
        notification.setNotificationType(NotificationType.UPDATE);
        return notification;
    }

    /**
     * Deletes all rows because no selection is passed.
     */
    public static void clear(Context context) {
        Tools.ensureNotOnMainThread();
        context.getContentResolver().delete(CONTENT_URI, null, null);
    }
}
