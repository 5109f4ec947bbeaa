/*
 * Stand-in for the device's download provider (content://downloads/my_downloads), which
 * Robolectric lacks. It keeps the rows that DownloadManager queries read, fetches each file from the
 * address in its row to the provider's own cache (as for destination 2, the purgeable cache),
 * keeps its status and byte counts, and sends the completion broadcast to the package named in
 * the row. Removing a row (DownloadManager.remove marks it deleted) stops its fetch and deletes
 * its file.
 */
package host;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadsProvider extends ContentProvider {

    private static final int STATUS_RUNNING = 192;
    private static final int STATUS_SUCCESS = 200;
    private static final int STATUS_HTTP_DATA_ERROR = 495;

    /** DownloadManager's column names over the provider's own */
    private static final Map<String, String> COLUMNS = new HashMap<String, String>();

    static {
        for (String same : new String[]{"_id", "title", "description", "uri", "status", "hint", "destination", "allow_write", "deleted", "lastmod"}) {
            COLUMNS.put(same, same);
        }
        COLUMNS.put(DownloadManager.COLUMN_LOCAL_FILENAME, "_data AS " + DownloadManager.COLUMN_LOCAL_FILENAME);
        COLUMNS.put(DownloadManager.COLUMN_MEDIA_TYPE, "mimetype AS " + DownloadManager.COLUMN_MEDIA_TYPE);
        COLUMNS.put(DownloadManager.COLUMN_TOTAL_SIZE_BYTES, "total_bytes AS " + DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
        COLUMNS.put(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, "current_bytes AS " + DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
        COLUMNS.put(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP, "lastmod AS " + DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP);
        // These columns always read null in this stub. The platform's provider fills the local uri
        // once a download finishes, and the reason for a failed or paused one.
        for (String none : new String[]{DownloadManager.COLUMN_MEDIAPROVIDER_URI, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_REASON}) {
            COLUMNS.put(none, "NULL AS " + none);
        }
    }

    /** Download ids go on rising from one provider to the next, as they do on a device */
    private static final AtomicLong NEXT_ID = new AtomicLong();
    /** Files being fetched, by every provider */
    private static final AtomicInteger FETCHING = new AtomicInteger();

    private SQLiteDatabase db;

    /** True while a file is being fetched */
    public static boolean busy() {
        return FETCHING.get() > 0;
    }

    @Override
    public boolean onCreate() {
        // A file, as the platform's provider keeps: one database that every thread sees.
        db = getContext().openOrCreateDatabase("downloads.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, hint TEXT, _data TEXT, destination INTEGER,"
                + " notificationpackage TEXT, notificationclass TEXT, visibility INTEGER, title TEXT, description TEXT, mimetype TEXT,"
                + " cookiedata TEXT, http_header_0 TEXT, allowed_network_types INTEGER, is_public_api INTEGER, allow_roaming INTEGER,"
                + " allow_write INTEGER, status INTEGER DEFAULT 190, total_bytes INTEGER DEFAULT -1, current_bytes INTEGER DEFAULT 0,"
                + " lastmod INTEGER, deleted INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("_id", NEXT_ID.incrementAndGet());
        row.put("lastmod", System.currentTimeMillis());
        final long id = db.insert("downloads", null, row);
        FETCHING.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch(id);
                } finally {
                    FETCHING.decrementAndGet();
                }
            }
        }, "download-" + id).start();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("downloads");
        builder.setProjectionMap(COLUMNS);
        if (uri.getPathSegments().size() > 1) {
            builder.appendWhere("_id=" + ContentUris.parseId(uri));
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** A row marked deleted is removed with its file at once. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("downloads", values, selection, selectionArgs);
        try (Cursor deleted = db.query("downloads", new String[]{"_data"}, "deleted=1", null, null, null, null)) {
            while (deleted.moveToNext()) {
                if (deleted.getString(0) != null) {
                    new File(deleted.getString(0)).delete();
                }
            }
        }
        db.delete("downloads", "deleted=1", null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("downloads", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri in this stub, whereas the platform's download provider answers
        // with download MIME types.
        return null;
    }

    private void set(long id, ContentValues values) {
        db.update("downloads", values, "_id=" + id, null);
    }

    private boolean exists(long id) {
        try (Cursor row = db.query("downloads", new String[]{"_id"}, "_id=" + id, null, null, null, null)) {
            return row.moveToFirst();
        }
    }

    private void fetch(long id) {
        String address;
        String header;
        String notify;
        try (Cursor row = db.query("downloads", new String[]{"uri", "http_header_0", "notificationpackage"}, "_id=" + id, null, null, null, null)) {
            row.moveToFirst();
            address = row.getString(0);
            header = row.getString(1);
            notify = row.getString(2);
        }
        // Always named by id with ".apk" in this provider's cache, whatever the hint, destination
        // or media type. The platform takes the file's name and place from those columns.
        File file = new File(new File(getContext().getCacheDir(), "downloads"), id + ".apk");
        file.getParentFile().mkdirs();
        ContentValues values = new ContentValues();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            if (header != null && header.indexOf(':') > 0) {
                connection.setRequestProperty(header.substring(0, header.indexOf(':')), header.substring(header.indexOf(':') + 1).trim());
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                values.put("status", code);
            } else {
                values.put("status", STATUS_RUNNING);
                values.put("total_bytes", connection.getContentLengthLong());
                values.put("_data", file.getPath());
                set(id, values);
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];
                    for (int n; (n = in.read(buffer)) != -1 && exists(id);) {
                        out.write(buffer, 0, n);
                        done += n;
                        values.clear();
                        values.put("current_bytes", done);
                        set(id, values);
                    }
                }
                values.clear();
                values.put("status", STATUS_SUCCESS);
            }
        } catch (IOException e) {
            values.clear();
            values.put("status", STATUS_HTTP_DATA_ERROR);
        }
        if (!exists(id)) {
            file.delete();
            return;
        }
        values.put("lastmod", System.currentTimeMillis());
        set(id, values);
        if (notify != null) {
            getContext().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(notify).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }
}
