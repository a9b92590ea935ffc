/*
 * Records redeemed point entries so each sign is counted once, keeping two SQLite copies: one in
 * the app's private files and one under the downloader cache directory. Each copy is opened lazily
 * as a static helper, and its first creation drops rows older than 90 days. savePoint first asks
 * containsPoint, which looks up the sign's digest in the app copy and, if it is not found there,
 * in the cache copy. It then inserts the row into both copies, and success in either one counts.
 */
package com.baidu.mobads.appoffers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.mobads.appoffers.util.OffersLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

final class PointDbHelper extends DatabaseOpenHelper {
	
	public Context context;

	final static String POINTS_TABLE_NAME = "D710305596C38C0E";

	final static String POINTS_FIELD_ID = "_id";

	final static String POINTS_FIELD_SIGN = "M427BD520F212C1B1";

	final static String POINTS_FIELD_GENERATED_DATE = "M4242A94C9FF83503";

	final static String POINTS_FIELD_NUM = "DCB3BB1FAC7C159E";

	final static String DATABASE_NAME = "DF323B150B65FC85264CECF4D28DE44";

	public static PointDbHelper sdInstance = null;

	public static PointDbHelper appInstance = null;

	public PointDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(name, factory, version);
		this.context = context;
	}


	@Override
	public void onOpen(SQLiteDatabase db) {
	}

	/**
	 * Runs when the file has no table yet. It creates one table with an integer key, the sign
	 * digest, a timestamp written as text and the point count.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		OffersLog.debug("DataBase", "Table Created");
		final StringBuilder create = new StringBuilder(255);
		create.append("CREATE TABLE ").append(POINTS_TABLE_NAME).append("(")
				.append(POINTS_FIELD_ID).append(" INTEGER PRIMARY KEY , ")
				.append(POINTS_FIELD_SIGN).append(" VARCHAR,").append(POINTS_FIELD_GENERATED_DATE)
				.append(" TIMESTAMP,").append(POINTS_FIELD_NUM)
				.append(" INTEGER);");
		db.execSQL(create.toString());
	}

	/**
	 * Builds the cache-directory copy once, at schema version 2, and purges old rows only on that
	 * first creation. Later calls reuse sdInstance.
	 */
	private static PointDbHelper getSdDatabase(Context context) {
		if (sdInstance == null) {
			sdInstance = new PointDbHelper(context, AppDownloader
					.getCacheDir()
					+ "/"
					+ DATABASE_NAME, null, 2);
			OffersLog.debug("DataBase","table path:",AppDownloader
					.getCacheDir()
					+ "/"
					+ DATABASE_NAME);
			sdInstance.deleteExpired();
		}
		return sdInstance;
	}

	/**
	 * Works like getSdDatabase, but the file is DATABASE_NAME in the app's private file area.
	 */
	private static PointDbHelper getAppDatabase(Context context) {
		if (appInstance == null) {
			File f = context.getFileStreamPath(DATABASE_NAME);
			OffersLog.debug("DataBase","table path:", f.getPath());
			appInstance = new PointDbHelper(context, f.getPath(),
					null, 2);
			appInstance.deleteExpired();
		}
		return appInstance;
	}

	/**
	 * yyyy-MM-dd HH:mm:ss text sorts in time order, so the '<' comparison removes rows dated more
	 * than 90 days ago. Failures are only logged.
	 */
	private void deleteExpired() {
		// 积分兑换记录删除过期记录 90天
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, -90);
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(cal.getTime());
			String sql = "delete from " + POINTS_TABLE_NAME
					+ " where " + POINTS_FIELD_GENERATED_DATE + "<'" + time + "'";
			db.execSQL(sql);
		} catch (Exception ex) {
			OffersLog.debug("DataBase", ex);
		}
	}


	public static boolean containsPoint(Context context, String sign) {
		boolean findInApp = false, findInSD = false;
		try {
			// Rows store the digest rather than the raw sign, so lookups compare digests.
			String signDigest = DigestUtil.digest(sign.getBytes());
			Context appContext = context.getApplicationContext();
			try {
				Cursor cursor = getAppDatabase(appContext)
						.getWritableDatabase().query(POINTS_TABLE_NAME,
								new String[] { POINTS_FIELD_SIGN }, POINTS_FIELD_SIGN + " = ? ",
								new String[] { signDigest }, null, null, null);
				if (cursor.getCount() > 0) {
					OffersLog.debug("DataBase", "findInApp=true");
					findInApp = true;
				}
				cursor.close();
			} catch (Exception ex) {
				OffersLog.debug("DataBase", ex);
			}

			// The cache copy is queried when the app copy has no match or its query threw. Errors
			// here fall to the outer handler.
			if(!findInApp){
				Cursor cursor = getSdDatabase(appContext)
						.getWritableDatabase().query(POINTS_TABLE_NAME,
								new String[] { POINTS_FIELD_SIGN }, POINTS_FIELD_SIGN + " = ? ",
								new String[] { signDigest }, null, null, null);
				if (cursor.getCount() > 0) {
					OffersLog.debug("DataBase", "findInSD=true");
					findInSD = true;
				}
				cursor.close();
			}
		} catch (Exception ex) {
			OffersLog.debug("DataBase", ex);
		}
		return findInApp|findInSD;
	}


    
	public static boolean savePoint(Context context, String sign,
			long timeStamp, int num) {
		boolean savedInApp = false,savedInSD = false;
		try {
			// A lookup failure makes containsPoint return false, so the insert still goes ahead in
			// that case.
			if (containsPoint(context, sign)) {
                OffersLog.debug("DataBase","point has added before");
				return false;
			}
			
			// timeStamp is in milliseconds and is written in the same text format that
			// deleteExpired compares against.
			Date date = new Date(timeStamp);
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(date);
					
			String signDigest = DigestUtil.digest(sign.getBytes());
			
			String sql = "insert into " + POINTS_TABLE_NAME + "("
			+ POINTS_FIELD_SIGN + ","
			+ POINTS_FIELD_GENERATED_DATE + ","
			+ POINTS_FIELD_NUM
			+ ") values('"
			+ signDigest + "','"
			+ time
			+ "',"
			+ num + ");";

			Context appContext = context.getApplicationContext();

			OffersLog.debug("DataBase",sql);
			try {
				getAppDatabase(appContext).getWritableDatabase().execSQL(sql);
				savedInApp = true;
			} catch (Exception ex) {
				OffersLog.debug("DataBase", ex);
			}

            // Each copy is written in its own try, so a failure in one does not stop the other.
            try {
				getSdDatabase(appContext).getWritableDatabase().execSQL(sql);
                savedInSD = true;
			} catch (Exception ex) {
				OffersLog.debug("DataBase", ex);
			}

		} catch (Exception ex) {
			OffersLog.debug("DataBase", ex);
		}
		
		return savedInApp|savedInSD;
	}

}
