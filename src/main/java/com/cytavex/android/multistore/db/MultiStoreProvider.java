/*
 * Exposes the SQLite tables MyApps, Notifications and Updates through a content provider whose
 * URIs match to numeric codes. Insert, update, delete and query each map the code to a table. For
 * single-row URIs they build a where clause from the last path segment and join any caller
 * selection to it with "and". They then run the clause on the database from MultistoreSqliteHelper
 * and notify observers of the URI. Each operation accepts only some codes and throws
 * IllegalArgumentException for the rest.
 */
package com.cytavex.android.multistore.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.cytavex.android.multistore.db.entity.MyAppsTable;

public class MultiStoreProvider extends ContentProvider {

	private static final String TAG = MultiStoreProvider.class.getName();

	public static final String AUTHORITY = MultiStoreProvider.class.getName();
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		// Codes: 1 is the MyApps table, 2 a MyApps row by numeric download id, 3 a MyApps row by
		// text _id, 4 the Notifications table, 5 a Notifications row by _id, and 6 the Updates
		// table.
		sURIMatcher.addURI(AUTHORITY, "MyApps", 1);
		sURIMatcher.addURI(AUTHORITY, "MyApps/#", 2);
		sURIMatcher.addURI(AUTHORITY, "MyApps/*", 3);
		sURIMatcher.addURI(AUTHORITY, "Notifications", 4);
		sURIMatcher.addURI(AUTHORITY, "Notifications/#", 5);
		sURIMatcher.addURI(AUTHORITY, "Updates", 6);
	}

	private MultistoreSqliteHelper database;

	@Override
	public boolean onCreate() {
		// Only the helper is built here; the database file is opened on the first
		// getWritableDatabase or getReadableDatabase call.
		database = new MultistoreSqliteHelper(getContext());
		return database != null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = sURIMatcher.match(uri);
		String tableName = null;
		String whereClause = null;

		switch (uriType) {
		case 1:
			tableName = "MyApps";
			break;
		// A MyApps row URI inserts into the whole table: its segment is ignored, and the new row
		// id is appended after it in the returned URI.
		case 3:
			tableName = "MyApps";
			break;

		case 4:
			tableName = "Notifications";
			break;

		case 6:
			tableName = "Updates";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		// replace acts as INSERT OR REPLACE, so a row with the same primary key, such as a MyApps
		// _id, is overwritten rather than rejected. It returns the row id, or -1 on error, and
		// that value goes into the returned URI.
		long id = sqlDB.replace(tableName, whereClause, values);

		getContext().getContentResolver().notifyChange(uri, null);

		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		String tableName = null;
		String whereClause = null;
		switch (uriType) {
		case 1:
			tableName = "MyApps";
			whereClause = selection;
			break;
		case 2:
			tableName = "MyApps";
			// Code 2 matches only a numeric segment, so the id is compared unquoted with the
			// integer downloadId column.
			String downloadId = uri.getLastPathSegment();
			whereClause = "downloadId=" + downloadId;
			if (!TextUtils.isEmpty(selection)) {
				whereClause += " and " + selection;
			}
			break;
		case 3:
			tableName = "MyApps";
			String id = uri.getLastPathSegment();
			// Code 3 matches any segment, so the text id is quoted: a segment com.x becomes
			// _id='com.x'.
			whereClause = "_id=" + DatabaseUtils.sqlEscapeString(id);
			if (!TextUtils.isEmpty(selection)) {
				whereClause += " and " + selection;
			}
			break;

		case 5:
			tableName = "Notifications";
			String historyId = uri.getLastPathSegment();
			whereClause = "_id=" + historyId;
			if (!TextUtils.isEmpty(selection)) {
				whereClause += " and " + selection;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteDatabase sqlDB = database.getWritableDatabase();
		// selectionArgs bind to the ? marks in the caller's part of the clause.
		int rowsUpdated = sqlDB.update(tableName, values, whereClause, selectionArgs);
		// A row changed by its download id is watched by its package: the table and all its rows are told.
		getContext().getContentResolver().notifyChange(uriType == 2 ? MyAppsTable.CONTENT_URI : uri, null);
		return rowsUpdated;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		String tableName = null;
		String whereClause = null;
		switch (uriType) {
		case 1:
			tableName = "MyApps";
			whereClause = selection;
			break;
		case 3:
			tableName = "MyApps";
			String id = uri.getLastPathSegment();
			whereClause = "_id=" + DatabaseUtils.sqlEscapeString(id);
			if (!TextUtils.isEmpty(selection)) {
				whereClause += " and " + selection;
			}
			break;

		case 4:
			tableName = "Notifications";
			whereClause = selection;
			break;

		case 5:
			tableName = "Notifications";
			String historyId = uri.getLastPathSegment();
			whereClause = "_id=" + historyId;
			if (!TextUtils.isEmpty(selection)) {
				whereClause += " and " + selection;
			}
			break;

		case 6:
			tableName = "Updates";
			whereClause = selection;
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		// A null clause, from a table URI with no selection, deletes every row of the table.
		int rowsDeleted = sqlDB.delete(tableName, whereClause, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);

		return rowsDeleted;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case 1:
			queryBuilder.setTables("MyApps");
			// The caller's selection goes into the builder's own WHERE, which is why query below
			// passes null as its selection while selectionArgs still bind to the ? marks.
			if (selection != null)
				queryBuilder.appendWhere(selection);
			break;
		case 2:
			queryBuilder.setTables("MyApps");
			String downloadId = "downloadId="
					+ uri.getLastPathSegment();
			if (!TextUtils.isEmpty(selection)) {
				downloadId += " and " + selection;
			}
			queryBuilder.appendWhere(downloadId);
			break;
		case 3:
			queryBuilder.setTables("MyApps");
			String id = "_id="
					+ DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
			if (!TextUtils.isEmpty(selection)) {
				id += " and " + selection;
			}
			queryBuilder.appendWhere(id);
			break;

		case 4:
			queryBuilder.setTables("Notifications");
			if (selection != null)
				queryBuilder.appendWhere(selection);
			break;

		case 5:
			queryBuilder.setTables("Notifications");
			String historyId = "_id="
					+ uri.getLastPathSegment();
			if (!TextUtils.isEmpty(selection)) {
				historyId += " and " + selection;
			}
			queryBuilder.appendWhere(historyId);
			break;

		case 6:
			queryBuilder.setTables("Updates");
			if (selection != null)
				queryBuilder.appendWhere(selection);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteDatabase db = database.getReadableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, null, selectionArgs,
				null, null, sortOrder);
		// Ties the cursor to this URI so that notifyChange from the write methods tells its
		// observers to requery.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}
}
