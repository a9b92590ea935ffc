package com.baidu.mobads.util;

import android.util.Log;

/**
 * The SDK's log: each call joins its parts with spaces; a Throwable part adds its stack trace.
 */
public final class AdLogger {
	private static final String TAG = "BaiduMobAds";

	private AdLogger() {
	}

	public static void debug(Object... parts) {
		Log.d(TAG, join(parts));
	}

	public static void info(Object... parts) {
		Log.i(TAG, join(parts));
	}

	public static void w(Object... parts) {
		Log.w(TAG, join(parts));
	}

	public static void error(Object... parts) {
		Log.e(TAG, join(parts));
	}

	/**
	 * A null part prints as "null", and a call with no parts logs an empty message.
	 */
	private static String join(Object[] parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			// The test is the length so far, so an empty first part adds no space: ("", "a") logs
			// "a".
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(part instanceof Throwable ? Log.getStackTraceString((Throwable) part) : String.valueOf(part));
		}
		return sb.toString();
	}
}
