package com.baidu.mobads.remote.util;

import android.util.Log;

import com.baidu.mobads.remote.AdView;

/**
 * Log output of the remote package. It prints only while AdView.getLogable() is true or the tag
 * is set loggable at DEBUG (setprop log.tag.BaiduMobAds DEBUG). The arguments, arrays included,
 * are joined with spaces, and a Throwable adds its stack trace.
 */
public final class Logger {

	public static final String TAG = "BaiduMobAds";

	private Logger() {
	}

	private static boolean enabled() {
		return AdView.getLogable() || Log.isLoggable(TAG, Log.DEBUG);
	}

	private static void print(int level, Object[] args) {
		if (!enabled()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		Throwable thrown = null;
		append(sb, args);
		// A null args was already printed as "null"; the empty array keeps this loop from failing
		// on it.
		for (Object arg : args == null ? new Object[0] : args) {
			if (arg instanceof Throwable) {
				// Only the last Throwable among the top-level arguments gets a stack trace; nested
				// arrays are not searched for one.
				thrown = (Throwable) arg;
			}
		}
		Log.println(level, TAG, thrown == null ? sb.toString()
				: sb.append('\n').append(Log.getStackTraceString(thrown)).toString());
	}

	private static void append(StringBuilder sb, Object[] args) {
		if (args == null) {
			sb.append("null");
			return;
		}
		for (Object arg : args) {
			// The space depends on the buffer, not on the position, so a leading empty value adds
			// no space.
			if (sb.length() > 0) {
				sb.append(' ');
			}
			// Nested arrays are flattened recursively; a null element prints as "null".
			if (arg instanceof Object[]) {
				append(sb, (Object[]) arg);
			} else {
				sb.append(arg);
			}
		}
	}

	public static void log(Object... args) {
		print(Log.DEBUG, args);
	}

	public static void debug(Object... args) {
		print(Log.DEBUG, args);
	}

	public static void warn(Object... args) {
		print(Log.WARN, args);
	}

	public static void error(Object... args) {
		print(Log.ERROR, args);
	}

	public static void logError(Throwable e) {
		print(Log.ERROR, new Object[] { e });
	}

	public static void logError(String message, Throwable e) {
		print(Log.ERROR, new Object[] { message, e });
	}
}
