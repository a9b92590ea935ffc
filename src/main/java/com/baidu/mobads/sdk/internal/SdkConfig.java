/*
 * Holds fixed SDK settings as static constants and turns the version strings into numbers,
 * returning 0 when parsing fails.
 */
package com.baidu.mobads.sdk.internal;

public class SdkConfig {
    public static final String sdkVersion = "9.3912";
    public static final String protocolVersion = "9.3912";
    public static final String emptyPlaceholder = "";
    public static final Boolean debugEnabled = false;
    public static final Boolean logEnabled = true;
    public static final int timeoutMillis = 5000;
    public static final Boolean cacheEnabled = false;
    public static final boolean secureEnabled = true;
    /**
     * Not final, so unlike the other fields it can be reassigned at run time.
     */
    public static String adServerTag = "adserv_0";

    public static String getAdServerTag() {
        return adServerTag;
    }

    /**
     * "9.3912" parses to 9.3912, and any parse error leaves 0.
     */
    public static double parseSdkVersionDouble() {
        double result = 0;
        try {
            result = Double.parseDouble(sdkVersion);
        } catch (Exception e) {
        }
        return result;
    }

    public static double parseProtocolVersionDouble() {
        double result = 0;
        try {
            result = Double.parseDouble(protocolVersion);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Keeps the text before the first dot, so "9.3912" yields 9, and a non-numeric part gives 0.
     */
    public static int getMajorVersion() {
        int result = 0;
        try {
            result = Integer.valueOf(sdkVersion.split("\\.")[0]);
        } catch (Exception e) {
        }
        return result;
    }
}
