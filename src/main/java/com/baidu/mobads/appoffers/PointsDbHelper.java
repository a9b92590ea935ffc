package com.baidu.mobads.appoffers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.mobads.appoffers.util.OffersLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Same store as PointDbHelper: identical file name, table and columns, so a row written by one
 * class is seen by the other.
 */
final class PointsDbHelper extends DatabaseOpenHelper {

    public Context context;
    public static PointsDbHelper sdInstance = null;
    public static PointsDbHelper fileInstance = null;

    @Override
    public void onOpen(SQLiteDatabase db) {

    }

    public PointsDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {
        super(name, factory, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        OffersLog.debug("DataBase", "Table Created");
        StringBuilder buf = new StringBuilder(255);
        buf.append("CREATE TABLE ").append("D710305596C38C0E")
                .append("(_id INTEGER PRIMARY KEY , ").append("M427BD520F212C1B1")
                .append(" VARCHAR,").append("M4242A94C9FF83503").append(" TIMESTAMP,")
                .append("DCB3BB1FAC7C159E").append(" INTEGER);");
        db.execSQL(buf.toString());
    }


    /**
     * The cache-dir copy, opened once per process. Rows older than 90 days are pruned only on this
     * first open.
     */
    private static PointsDbHelper getSdInstance(Context c) {
        if (sdInstance == null) {
            sdInstance = new PointsDbHelper(c, AppDownloader.getCacheDir() + "/"
                    + "DF323B150B65FC85264CECF4D28DE44", null, 2);

            OffersLog.debug("DataBase", "table path:",
                    AppDownloader.getCacheDir() + "/" + "DF323B150B65FC85264CECF4D28DE44");
            sdInstance.deleteOldRecords();
        }
        return sdInstance;
    }

    /**
     * The copy in the app's files dir, opened once per process and pruned at first open.
     */
    private static PointsDbHelper getFileInstance(Context c) {
        if (fileInstance == null) {
            File file = c.getFileStreamPath("DF323B150B65FC85264CECF4D28DE44");
            OffersLog.debug("DataBase", "table path:", file.getPath());

            fileInstance = new PointsDbHelper(c, file.getPath(), null, 2);
            fileInstance.deleteOldRecords();
        }
        return fileInstance;
    }

    /**
     * The cutoff is 90 days before now. The text comparison holds because the date format has a
     * fixed width.
     */
    private void deleteOldRecords() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -90);
            Date oldDate = calendar.getTime();
            String cutoff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(oldDate);

            db.execSQL("delete from D710305596C38C0E where M4242A94C9FF83503<'" + cutoff + "'");

        } catch (Exception e) {
            OffersLog.debug("DataBase", e);
        }

    }

    /**
     * True if the digest of orderId is in either copy. Read failures count as not found.
     */
    public static boolean isAdded(Context c, String orderId) {
        boolean findInApp = false;
        boolean findInSD = false;
        try {
            String signDigest = DigestUtil.digest(orderId.getBytes());
            Context appContext = c.getApplicationContext();
            try {
                SQLiteDatabase db = getFileInstance(appContext).getWritableDatabase();
                Cursor cur = db.query("D710305596C38C0E",
                        new String[]{"M427BD520F212C1B1"}, "M427BD520F212C1B1 = ? ",
                        new String[]{signDigest}, null, null, null);
                if (cur.getCount() > 0) {
                    findInApp = true;
                    OffersLog.debug("DataBase", "findInApp=true");
                }
                cur.close();
            } catch (Exception e) {
                OffersLog.debug("DataBase", e);
            }
            // if not find in app dir, try sd card dir
            if (!findInApp) {

                SQLiteDatabase db = getSdInstance(appContext).getWritableDatabase();

                Cursor cur = db.query("D710305596C38C0E",
                        new String[]{"M427BD520F212C1B1"}, "M427BD520F212C1B1 = ? ",
                        new String[]{signDigest}, null, null, null);
                if (cur.getCount() > 0) {
                    findInSD = true;
                    OffersLog.debug("DataBase", "findInSD=true");
                }
                cur.close();

            }
        } catch (Exception e) {
            OffersLog.debug("DataBase", e);
        }

        return (findInApp || findInSD);
    }

    /**
     * Returns false for an orderId already recorded. Otherwise it returns true if at least one
     * copy got the row. time is epoch milliseconds, and currency is stored as the points.
     */
    public static boolean insertRecord(Context c, String orderId, long time, int currency) {
        boolean savedInApp = false;
        boolean savedInSD = false;

        try {
            if (isAdded(c, orderId)) {
                OffersLog.debug("DataBase", "point has added before");
                return false;
            }

            Date date = new Date(time);
            String dateText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

            String signDigest = DigestUtil.digest(orderId.getBytes());

            String sql = "insert into D710305596C38C0E(M427BD520F212C1B1,M4242A94C9FF83503,DCB3BB1FAC7C159E) values('" +
                    signDigest + "','" + dateText + "'," + currency + ");";

            Context appContext = c.getApplicationContext();
            OffersLog.debug("DataBase", sql);
            // The cache-dir write below is tried even when this one fails.
            try {
                SQLiteDatabase db = getFileInstance(appContext).getWritableDatabase();
                db.execSQL(sql);
                savedInApp = true;
            } catch (Exception e) {
                OffersLog.debug("DataBase", e);
            }

            try {
                SQLiteDatabase db = getSdInstance(appContext).getWritableDatabase();
                db.execSQL(sql);
                savedInSD = true;
            } catch (Exception e) {
                OffersLog.debug("DataBase", e);
            }

        } catch (Exception e) {
            OffersLog.debug("DataBase", e);
        }
        return savedInApp || savedInSD;
    }
}
