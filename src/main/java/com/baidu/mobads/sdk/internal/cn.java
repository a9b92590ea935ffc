/*
 * Holds fixed constants and one mutable string, and parses the string constant e into numbers,
 * returning 0 whenever parsing fails.
 */
package com.baidu.mobads.sdk.internal;

public class cn {
    public static final String a = "9.39";
    public static final boolean h = true;
    /**
     * This is the only non-final field, so a() returns whatever value it currently holds.
     */
    public static String i = "adserv_0";
    public static final String b = "";
    public static final String e = "9.39";
    public static final Boolean c = false;
    public static final Boolean g = false;
    public static final int f = 5000;
    public static final Boolean d = true;

    public static String a() {
        return i;
    }

    public static double b() {
        double d = 0;
        try {
            // With e as "9.39" this yields 9.39; c() computes the same result.
            d = Double.parseDouble(e);
            return d;
        } catch (Exception e) {

            return d;
        }
    }

    public static int d() {
        int i = 0;
        try {
            // Splits on a literal dot (regex escaped) and keeps the leading part, so "9.39" gives
            // 9.
            i = Integer.valueOf(e.split("\\.")[0]);
            return i;
        } catch (Exception e) {
            return i;
        }
    }


    public static double c() {
        double d = 0;
        try {
            d = Double.parseDouble(e);
            return d;
        } catch (Exception e) {

            return d;
        }
    }
}
