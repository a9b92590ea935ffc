package com.baidu.mobads.appoffers.util;

import android.util.Log;

/**
 * The offers wall's logger: debug joins its parts with spaces (a Throwable gives its stack trace);
 * error logs a message or a Throwable.
 */
public final class OffersLog {

    private static final String TAG = "BaiduOffers";

    /**
     * Null parts print as "null". Example: debug("SDK", "addPoints", 5) logs "SDK addPoints 5"
     * under BaiduOffers.
     */
    public static void debug(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(part instanceof Throwable ? Log.getStackTraceString((Throwable) part) : String.valueOf(part));
        }
        Log.d(TAG, sb.toString());
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(Throwable e) {
        // The empty message leaves only the throwable's stack trace in the entry.
        Log.e(TAG, "", e);
    }
}
