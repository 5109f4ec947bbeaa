/*
 * Creates and versions the SQLite database behind the provider. The table creation statements are
 * built once into a static LinkedHashMap keyed by table name. onCreate runs the statements in
 * insertion order, and onUpgrade drops each table by its key before calling onCreate to rebuild
 * all three empty.
 */
package com.cytavex.android.multistore.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class MultistoreSqliteHelper extends SQLiteOpenHelper {

	private static final String TAG = MultistoreSqliteHelper.class.getName();
	private static final LinkedHashMap<String, String> tablesMap = new LinkedHashMap<String, String>();

	static {
		tablesMap
				.put("MyApps",
						new StringBuilder()
								.append("create table ").append("MyApps").append("(")
								.append("_id").append(" text primary key ,")
								.append(" name").append(" text, ")
								.append("description").append(" text, ")
								.append("developer").append(" text, ")
								.append("deliveryStatus").append(" text, ")
								.append("icon_uri").append(" text, ")
								.append("fileSize").append(" text, ")
								.append("versionCode").append(" integer, ")
								.append("versionName").append(" text, ")
								.append("downloadId").append(" integer, ")
								.append("appState").append(" text")
								.append(");").toString());

		tablesMap
				.put("Notifications",
						new StringBuilder()
								.append("create table ").append("Notifications").append("(")
								.append("_id").append(" integer primary key, ")
								.append("action").append(" integer, ")
								.append("app_id").append(" text, ")
								.append("app_name").append(" text, ")
								.append("message").append(" text, ")
								.append("url").append(" text, ")
								.append("count").append(" integer, ")
								.append("showed_count").append(" integer, ")
								.append("period").append(" integer, ")
								.append("appVersion").append(" integer, ")
								.append("last_show").append(" integer, ")
								.append("till").append(" integer")
								.append(");").toString());

		tablesMap
				.put("Updates",
						new StringBuilder()
								.append("create table ").append("Updates").append("(")
								.append("_id").append(" integer primary key autoincrement, ")
								.append("app_id").append(" text, ")
								.append("app_name").append(" text, ")
								.append("message").append(" text, ")
								.append("appVersion").append(" integer")
								.append(");").toString());
	}

	/**
	 * Raising this number makes onUpgrade run on devices that hold an older database.
	 */
	private static final int DATABASE_VERSION = 18;
	private static final String DATABASE_NAME = "MultiStore.db";

	public MultistoreSqliteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs the statements in the map's insertion order: MyApps, Notifications, Updates.
		Iterator<String> iter = tablesMap.values().iterator();
		while (iter.hasNext()) {
			database.execSQL(iter.next());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading destroys all old data
		for (String key : tablesMap.keySet()) {
			db.execSQL("DROP TABLE IF EXISTS " + key);
		}

		onCreate(db);

	}
}
