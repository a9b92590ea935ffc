/*
 * Stores per-thread download progress rows in the download_info SQLite table, keyed by url, so
 * that a download split into byte ranges can be resumed. The constructor picks the database file
 * first. When only the older file exists and a probe query through a helper succeeds, that file is
 * renamed, and then the helper is rebuilt for the new name. Downloader saves one row per thread in
 * saveInfos, rewrites each row's compelete_size as bytes arrive, and reads the rows back through
 * getInfos to resume. Most methods catch and log SQLite errors instead of throwing.
 */
package com.baidu.mobads.remote.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.mobads.remote.util.Logger;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 信息的存取
 */
public class Dao {
	/**
	 * Replaced at the end of the constructor; only the first instance is used, by testDb.
	 */
	private DownloadDbHelper dbHelper;
	private Context context;

	public Dao(Context context) {
		this.context = context;
		
		File newDBPath = context.getDatabasePath("__bd_sdk_download.db");
		File oldDBPath = context.getDatabasePath("download.db");
		
		Logger.debug("Dao:newDB:" + newDBPath.exists() + " oldDB:" + oldDBPath.exists());
		
		dbHelper = new DownloadDbHelper(context);
		// The rename runs only when the new file is absent, the old one exists and the probe query
		// succeeds; in every other case nothing is renamed.
		if (!newDBPath.exists() && oldDBPath.exists()) {
			if (testDb()) {
				try {
					// renameTo reports failure through its return value, which is not checked;
					// only exceptions are logged.
					oldDBPath.renameTo(newDBPath);
					Logger.debug("Dao.constructor:rename to __bd_sdk_download.db");
				} catch (Exception e) {
					Logger.debug(e);
				} 
			} 
		} 
		
		dbHelper = new DownloadDbHelper(context, "__bd_sdk_download.db");
	} 

	/**
	 * Returns true when a count query with a dummy url runs without error, which shows that
	 * download_info exists with a url column; any exception yields false.
	 */
	private boolean testDb() {
		try {
			Logger.debug("Dao:testDB start");
			
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			String sql = "select count(*)  from download_info where url =?";
			Logger.debug("Dao:testDB:" + sql);
			
			Cursor cursor = db.rawQuery(sql, new String[] { "test" });
			cursor.moveToFirst();
			cursor.getInt(0);
			cursor.close();
			
			Logger.debug("Dao:testDB return true");
			return true;
		} catch (Exception e) {
			Logger.debug("Dao:testDB return false");
			Logger.debug(e);
			
			return false;
		} 
	} 

	public void closeDb() {
		try {
			dbHelper.close();
		} catch (Exception e) {
			Logger.debug("Dao.close ", e.getMessage());
		} 
	} 

	/**
	 * 删除已下载的所有信息
	 */
	public void delete(String url) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("download_info", "url=?", new String[] { url });
			db.close();
		} catch (Exception e) {
			Logger.debug("Dao.delete ", e.getMessage());
		} 
	} 
	
	public void deletePkg(String packageName) {
		try {
			// Reads the url saved for this package from the download preferences; if the package
			// has no entry, jo is null and the resulting exception is only logged.
			JSONObject jo = DLPrefsHelper.getAllPkgPref(context).optJSONObject(packageName);
			delete((String) jo.opt("url"));
		} catch(Exception e) {
			Logger.debug(e);
		}		
	} 

	/**
	 * 得到下载具体信息
	 */
	public List<ThreadInfo> getInfos(String url) {
		// Returns an empty list when no rows match; the column order in the query matches the
		// ThreadInfo constructor arguments.
		List<ThreadInfo> list = new ArrayList<ThreadInfo>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db
				.rawQuery(
						"select thread_id, start_pos, end_pos,compelete_size,url from download_info where url=?",
						new String[] { url });
		while (cursor.moveToNext()) {
			ThreadInfo info = new ThreadInfo(cursor.getInt(0), cursor.getInt(1),
					cursor.getInt(2), cursor.getInt(3), cursor.getString(4));
			list.add(info);
		}
		cursor.close();
		return list;
	} 

	/**
	 * 有无下载信息
	 */
	public boolean isHasInfors(String url) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db
				.rawQuery(
						"select count(*)  from download_info where url=?",
						new String[] { url });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		// True means no rows exist for the url, so callers treat true as a download that has never
		// been started.
		return (count == 0);
	} 

	/**
	 * 保存 下载的具体信息
	 */
	public void saveInfos(List<ThreadInfo> infos) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		for (ThreadInfo info : infos) {
			Object[] params = { info.getThreadId(), info.getStartPos(), info.getEndPos(), info.getCompleteSize(),
					info.getUrl() };
			// Each insert is tried separately, so one failing row is logged and the remaining rows
			// are still saved.
			try {
				db.execSQL(
						"insert into download_info(thread_id,start_pos, end_pos,compelete_size,url) values (?,?,?,?,?)",
						params);
			} catch (Exception e) {
				Logger.debug("saveInofs exception:" + info.getUrl());
			} 
		} 
	} 

	/**
	 * 更新数据库中的下载信息
	 */
	public void updataInfos(int threadId, int completeSize, String urlstr) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Object[] params = { completeSize, threadId, urlstr };
		try {
			// Only compelete_size changes; start and end positions stay as first saved, and no row
			// changes if thread_id and url match nothing.
			db.execSQL(
					"update download_info set compelete_size=? where thread_id=? and url=?",
					params);
		} catch (Exception e) {
			Logger.debug("updateInfos exception:" + urlstr, e);
		} 
	} 

}
