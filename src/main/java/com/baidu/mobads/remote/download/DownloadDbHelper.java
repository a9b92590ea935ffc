package com.baidu.mobads.remote.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the resumable downloads: one download_info row per download thread.
 */
public class DownloadDbHelper extends SQLiteOpenHelper {

	/** Opens the database under its former name, download.db. */
	public DownloadDbHelper(Context context) {
		this(context, "download.db");
	}

	public DownloadDbHelper(Context context, String dbName) {
		// Schema version 1, with no cursor factory. Raising the version makes onUpgrade run, and
		// it currently does nothing.
		super(context, dbName, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column is spelled compelete_size, and queries must use that exact name.
		db.execSQL("create table download_info(_id integer primary key autoincrement, thread_id integer, "
				+ "start_pos integer, end_pos integer, compelete_size integer, url text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only schema, so there is nothing to upgrade from.
	}
}
