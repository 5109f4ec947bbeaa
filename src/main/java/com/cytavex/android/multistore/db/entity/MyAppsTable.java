/*
 * Static helpers that read and write rows of the MyApps table through the content resolver,
 * converting between App objects and the row's named columns. A single row is addressed by
 * appending either a package name or a download id to CONTENT_URI, so both lookups share one URI
 * shape and differ only in the segment text. Inserts and state updates call
 * NetworkService.sendAllRequests after writing, while updateDeliveryState and clear do not. Most
 * methods first call Tools.ensureNotOnMainThread; getAllAppsByMark and fetchAppFromCursor do not.
 * A delivery status is set to NOT_YET when a state change is flagged, and updateDeliveryState
 * moves it on only while the row still holds the expected state.
 */
package com.cytavex.android.multistore.db.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.cytavex.android.multistore.db.MultiStoreProvider;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppStateEnum;
import com.cytavex.android.multistore.service.NetworkService;
import com.cytavex.android.multistore.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class MyAppsTable implements BaseColumns {
    /**
     * Stored as the constant's name() in the deliveryStatus column; this class writes NOT_YET or
     * DELIVERED itself, while NONE only comes in as a caller's argument to getAllAppsByMark or
     * updateDeliveryState.
     */
    public enum DeliveryStatus{
        NONE,
        NOT_YET,
        DELIVERED
    }

    public static final Uri CONTENT_URI = Uri.parse("content://" + MultiStoreProvider.AUTHORITY + "/MyApps");

    /**
     * The selection is built by putting the enum name between quotes, so DELIVERED yields
     * deliveryStatus='DELIVERED'; a null cursor or no matching rows gives an empty list, never
     * null.
     */
    public static List<App> getAllAppsByMark(Context context, DeliveryStatus deliveryStatus) {
        final ArrayList<App> lst = new ArrayList<>();
        Cursor cur = context.getContentResolver().query(
                CONTENT_URI,
                null,
                "deliveryStatus='" + deliveryStatus.name() + "'",
                null,
                null);
        if(cur != null) {
            try {
                // moveToFirst followed by do-while maps the first row and then each later row
                // exactly once, and the finally block closes the cursor even if mapping a row
                // throws.
                if (cur.moveToFirst()) {
                    do {
                        App app = fetchAppFromCursor(cur);
                        lst.add(app);
                    } while (cur.moveToNext());
                }
            } finally {
                cur.close();
            }
        }

        return lst;
    }


    /**
     * Returns the first row for the package or null when there is no row or the cursor is null;
     * the package name is the row key written as _ID by insertNewApp.
     */
    public static App getAppByPackage(Context context, String packageName) {
        Tools.ensureNotOnMainThread();

        Uri uri = Uri.withAppendedPath(CONTENT_URI, packageName);
        Cursor cur = context.getContentResolver().query(
                uri,
                null,
                null,
                null,
                null);
        App app = null;
        if(cur != null) {
            try {
                if (cur.moveToFirst()) {
                    app = fetchAppFromCursor(cur);
                }
            } finally {
                cur.close();
            }
        }

        return app;
    }

    public static App getAppByDownloadId(Context context, long id) {
        Tools.ensureNotOnMainThread();

        // The numeric id becomes a path segment, e.g. 42 gives .../MyApps/42.
        Uri uri = Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
        Cursor cur = context.getContentResolver().query(
                uri,
                null,
                null,
                null,
                null);
        App app = null;
        if(cur != null) {
            try {
                if (cur.moveToFirst()) {
                    app = fetchAppFromCursor(cur);
                }

            } finally {
                cur.close();
            }
        }

        return app;
    }


    public static void insertNewApp(Context context, App app) {
        insertNewApp(context, app, false);
    }

    /**
     * With the flag false the deliveryStatus column is left out of the values entirely; with it
     * true, DOWNLOADING maps to NOT_YET and any other state maps to DELIVERED.
     */
    public static void insertNewApp(Context context, App app, boolean deliveryStatus) {
        Tools.ensureNotOnMainThread();

        final ContentValues values = new ContentValues();
        // The package name serves as the row key that getAppByPackage, updateAppState and
        // updateDeliveryState address.
        values.put(MyAppsTable._ID, app.getPackageName());
        values.put("name", app.getName());
        values.put("description", app.getDescription());
        values.put("icon_uri", app.getIconPath());
        values.put("fileSize", app.getFileSize());
        values.put("versionCode", app.getVersionCode());
        values.put("versionName", app.getVersionName());
        values.put("developer", app.getDeveloper());
        // Saved by name so fetchAppFromCursor can rebuild it with valueOf; renaming a constant
        // makes earlier rows unreadable.
        values.put("appState", app.getAppState().name());
        values.put("downloadId", app.getDownloadId());

        if(deliveryStatus) {
            values.put("deliveryStatus",
                    (app.getAppState() == AppStateEnum.DOWNLOADING)
                            ?DeliveryStatus.NOT_YET.name()
                            :DeliveryStatus.DELIVERED.name());
        }

        context.getContentResolver().insert(CONTENT_URI, values);
        // Runs after the insert so the pending requests are sent with the new row already stored.
        NetworkService.sendAllRequests(context);
    }

    /**
     * Reads only the cursor's current row, so the caller must have positioned it; columns are
     * found by name, so their order in the result does not matter.
     */
    public static App fetchAppFromCursor(Cursor cur) {
        final App app = new App();
        app.setFileSize(cur.getString(cur.getColumnIndex("fileSize")));
        app.setPackageName(cur.getString(cur.getColumnIndex(MyAppsTable._ID)));
        app.setName(cur.getString(cur.getColumnIndex("name")));
        app.setDescription(cur.getString(cur.getColumnIndex("description")));
        app.setIconPath(cur.getString(cur.getColumnIndex("icon_uri")));
        app.setVersionCode(cur.getInt(cur.getColumnIndex("versionCode")));
        app.setVersionName(cur.getString(cur.getColumnIndex("versionName")));
        app.setDeveloper(cur.getString(cur.getColumnIndex("developer")));
        // Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant
        // and NullPointerException for a null value.
        app.setAppState(AppStateEnum.valueOf(cur.getString(cur.getColumnIndex("appState"))));
        app.setDownloadId(cur.getInt(cur.getColumnIndex("downloadId")));
        return app;
    }


    public static void updateAppState(Context context, String packageName, AppStateEnum appState) {
        updateAppState(context, packageName, appState, false);
    }

    /**
     * With deliveryStat true the delivery status is reset to NOT_YET in the same update as the new
     * state; with false the stored status is left as it was.
     */
    public static void updateAppState(Context context, String packageName, AppStateEnum appState, boolean deliveryStat) {
        Tools.ensureNotOnMainThread();

        ContentValues contentValues = new ContentValues();
        contentValues.put("appState", appState.name());

        if(deliveryStat)
            contentValues.put("deliveryStatus", DeliveryStatus.NOT_YET.name());

        Uri uri = Uri.withAppendedPath(CONTENT_URI, packageName);
        context.getContentResolver().update(uri, contentValues, null, null);
        NetworkService.sendAllRequests(context);
    }

    /**
     * Unlike updateAppState, this variant always resets the delivery status to NOT_YET, and it
     * finds the row by download id instead of package name.
     */
    public static void updateAppStateDownloadId(Context context, long downloadId, AppStateEnum appState) {
        Tools.ensureNotOnMainThread();

        ContentValues contentValues = new ContentValues();
        contentValues.put("appState", appState.name());
        contentValues.put("deliveryStatus", DeliveryStatus.NOT_YET.name());

        Uri uri = Uri.withAppendedPath(CONTENT_URI, String.valueOf(downloadId));
        context.getContentResolver().update(uri, contentValues, null, null);
        NetworkService.sendAllRequests(context);
    }

    /**
     * Changes the row only while it still holds appState, so a newer state keeps its own status.
     */
    public static void updateDeliveryState(Context context, String packageName, AppStateEnum appState, DeliveryStatus deliveryStatus) {
        Tools.ensureNotOnMainThread();

        final ContentValues contentValues = new ContentValues();
        contentValues.put("deliveryStatus", deliveryStatus.name());

        Uri uri = Uri.withAppendedPath(CONTENT_URI, packageName);
        // The expected state is bound to the placeholder, so if the row holds DOWNLOADING but
        // DOWNLOADING was expected no longer, the update matches zero rows and changes nothing.
        context.getContentResolver().update(uri, contentValues, "appState=?", new String[]{appState.name()});
    }

    /**
     * Deletes every row, since no selection is given, and triggers no network send.
     */
    public static void clear(Context context) {
        Tools.ensureNotOnMainThread();
        context.getContentResolver().delete(CONTENT_URI, null, null);
    }
}
