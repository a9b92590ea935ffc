/*
 * Stand-in for the outside device-environment library that the tracking SDK calls as
 * com.baidu.xenv.ac.XEH; not the real one. Only the members the SDK calls: it remembers init and the
 * user's policy consent, and gzfi gives a device id hashed from this device's Android ID and build.
 */
package com.baidu.xenv.ac;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;

public class XEH {
    private static volatile boolean initialized;
    private static volatile boolean agreed;

    public static void init(Context context, String appId, String appKey, int[] options) {
        initialized = true;
    }

    public static void setAgreePolicy(Context context, boolean agree) {
        agreed = agree;
    }

    /** The device id ("zid"); "" before init or without policy consent. */
    public static String gzfi(Context context, String salt, int flags, String extra) {
        if (!initialized || !agreed) {
            return "";
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((androidId + "|" + Build.FINGERPRINT).getBytes("UTF-8"))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
