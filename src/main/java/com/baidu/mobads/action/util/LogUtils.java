package com.baidu.mobads.action.util;

import android.util.Log;

/**
 * The SDK's log, under the tag "BaiduAction"; silent until BaiduAction.setPrintLog(true).
 */
public class LogUtils {
    private static final String TAG = "BaiduAction";
    /**
     * volatile, so a change made on any thread is seen by later log calls.
     */
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void debug(String msg) {
        if (enabled) {
            // String.valueOf prints a null message as "null".
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void info(String msg) {
        if (enabled) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void warn(String msg) {
        if (enabled) {
            Log.w(TAG, String.valueOf(msg));
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e(TAG, String.valueOf(msg));
        }
    }
}
