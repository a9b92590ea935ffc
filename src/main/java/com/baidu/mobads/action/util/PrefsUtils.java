package com.baidu.mobads.action.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tracker's saved state, in one SharedPreferences file. Times are in milliseconds unless a
 * caller stores seconds (duration and its start time).
 */
public class PrefsUtils {
    private static final String NAME = "baidu_action_sdk";
    /** Default time after which a start counts as an activation again: 30 days. */
    private static final long DEFAULT_ACTIVATE_INTERVAL = 30L * 24L * 3600L * 1000L;
    /** A resume within this time of the last pause continues the session. */
    private static final long DEFAULT_SESSION_INTERVAL = 30L * 1000L;

    private static SharedPreferences prefs(Context context) {
        // All keys share this one private file.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    private static void putLong(Context context, String key, long value) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        prefs(context).edit().putLong(key, value).apply();
    }

    private static int getInt(Context context, String key) {
        // Absent int keys read as 0. The reporter needs privacy status 1, so an unset status
        // blocks reports.
        return prefs(context).getInt(key, 0);
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getActivateInterval(Context context) {
        // Stored in milliseconds; buildDeviceInfo converts it to whole days.
        return getLong(context, "activate_interval", DEFAULT_ACTIVATE_INTERVAL);
    }

    public static void saveActivateInterval(Context context, long value) {
        putLong(context, "activate_interval", value);
    }

    public static long getActivateTime(Context context) {
        return getLong(context, "activate_time", 0L);
    }

    public static void saveActivateTime(Context context, long value) {
        putLong(context, "activate_time", value);
    }

    public static long getDuration(Context context) {
        return getLong(context, "duration", 0L);
    }

    public static void saveDuration(Context context, long value) {
        putLong(context, "duration", value);
    }

    public static long getDurationStartTime(Context context) {
        return getLong(context, "duration_start_time", 0L);
    }

    public static void saveDurationStartTime(Context context, long value) {
        putLong(context, "duration_start_time", value);
    }

    public static long getLastActiveTime(Context context) {
        return getLong(context, "last_active_time", 0L);
    }

    public static void saveLastActiveTime(Context context, long value) {
        putLong(context, "last_active_time", value);
    }

    public static long getLastStartTime(Context context) {
        return getLong(context, "last_start_time", 0L);
    }

    public static void saveLastStartTime(Context context, long value) {
        putLong(context, "last_start_time", value);
    }

    public static long getPendingStartTime(Context context) {
        return getLong(context, "pending_start_time", 0L);
    }

    public static void savePendingStartTime(Context context, long value) {
        putLong(context, "pending_start_time", value);
    }

    public static long getRetainReportTime(Context context) {
        return getLong(context, "retain_report_time", 0L);
    }

    public static void saveRetainReportTime(Context context, long value) {
        putLong(context, "retain_report_time", value);
    }

    public static long getSessionInterval(Context context) {
        // Falls back to 30 seconds when nothing is stored.
        return getLong(context, "session_interval", DEFAULT_SESSION_INTERVAL);
    }

    public static int getPendingActivate(Context context) {
        return getInt(context, "pending_activate");
    }

    public static void savePendingActivate(Context context, int value) {
        putInt(context, "pending_activate", value);
    }

    public static int getPermissionStatus(Context context) {
        return getInt(context, "permission_status");
    }

    public static void savePermissionStatus(Context context, int value) {
        putInt(context, "permission_status", value);
    }

    public static int getPrivacyStatus(Context context) {
        return getInt(context, "privacy_status");
    }

    public static void savePrivacyStatus(Context context, int value) {
        putInt(context, "privacy_status", value);
    }

    public static String getOaid(Context context) {
        // "" when absent; OaidCallback stores the value base64-encoded.
        return prefs(context).getString("oaid", "");
    }

    public static void saveOaid(Context context, String value) {
        prefs(context).edit().putString("oaid", value).apply();
    }

    /** Given by the report server's answer. */
    public static String getBaiduId(Context context) {
        // "" until a report answer supplies one, and only a non-empty answer replaces it.
        return prefs(context).getString("baidu_id", "");
    }

    public static void saveBaiduId(Context context, String value) {
        prefs(context).edit().putString("baidu_id", value).apply();
    }

    public static boolean isOaidRequested(Context context) {
        // false until OaidRequester has run once.
        return prefs(context).getBoolean("oaid_requested", false);
    }

    public static void setOaidRequested(Context context, boolean value) {
        prefs(context).edit().putBoolean("oaid_requested", value).apply();
    }
}
