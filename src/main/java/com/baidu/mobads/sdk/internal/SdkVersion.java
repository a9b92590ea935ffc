/*
 * Holds the SDK version string and fixed constants, and exposes the version as numbers. Each
 * getter parses sdkVersion on every call and returns 0 if parsing fails. adServerId is the only
 * non-final field, so any code can replace it.
 */
package com.baidu.mobads.sdk.internal;

public class SdkVersion {
    public static final String sdkVersion = "9.3731";
    public static String adServerId = "adserv_0";

    /**
     * Returns the current value of adServerId, including any replacement.
     */
    public static String getAdServerId() {
        return adServerId;
    }

    public static final String emptyText = "";
    public static final Boolean disabledFlag = false;
    public static final Boolean enabledFlag = true;
    public static final String sdkVersionCode = "9.3731";
    public static final int timeoutMillis = 5000;
    public static final Boolean defaultOff = false;
    public static final boolean defaultOn = true;

    /**
     * Parses the version string as a double; returns 0 if it cannot be parsed.
     */
    public static double getVersionDouble() {
        double ver = 0;
        try {
            ver = Double.parseDouble(sdkVersion);
        } catch (Exception e) {
        }
        return ver;
    }

    /**
     * Parses the same string as getVersionDouble, so both always agree.
     */
    public static double getSdkVersionDouble() {
        double ver = 0;
        try {
            ver = Double.parseDouble(sdkVersion);
        } catch (Exception e) {
        }
        return ver;
    }

    public static int getVersionMajor() {
        int majorVer = 0;
        try {
            // split takes a regex, so the dot is escaped. For "9.3731" the first piece is "9",
            // giving 9.
            majorVer = Integer.valueOf(sdkVersion.split("\\.")[0]);
        } catch (Exception e) {
        }
        return majorVer;
    }

}
