/*
 * Inserts one My Apps row through the content resolver, keyed by package name in the _ID column.
 * It queries the row back by appending that key to the content URI and reads it with
 * fetchAppFromCursor. It runs on the plain Robolectric runner, without StoreTest's server setup.
 */
package com.cytavex.android.multistore;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cytavex.android.multistore.db.entity.MyAppsTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    @Test
    public void myAppsRowIsInsertedAndQueried() {
        ContentValues values = new ContentValues();
        values.put(MyAppsTable._ID, "com.example.one");
        values.put("name", "One");
        values.put("appState", "INSTALLED");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MyAppsTable.CONTENT_URI, values);
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.withAppendedPath(MyAppsTable.CONTENT_URI, "com.example.one"), null, null, null, null);
        // The cursor starts before the first row, so it must be moved onto the single match before
        // reading.
        cursor.moveToFirst();
        assertEquals("One", MyAppsTable.fetchAppFromCursor(cursor).getName());
    }
}
