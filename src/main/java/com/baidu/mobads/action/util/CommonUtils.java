package com.baidu.mobads.action.util;

import android.app.Application;
import android.util.Base64;

public class CommonUtils {
    public static boolean isEmpty(String s) {
        // Whitespace counts as non-empty; only null and length 0 are empty.
        return s == null || s.length() == 0;
    }

    /** True when an onCreate of an Application subclass is on the current thread's stack. */
    public static boolean isCalledFromApplicationOnCreate() {
        // Every frame is checked, so an onCreate anywhere lower in the stack counts, not just the
        // direct caller.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if ("onCreate".equals(element.getMethodName())) {
                try {
                    // initialize is false, so checking a class never runs its static initializers.
                    Class<?> type = Class.forName(element.getClassName(), false, CommonUtils.class.getClassLoader());
                    if (Application.class.isAssignableFrom(type)) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // not a class of this app
                }
            }
        }
        return false;
    }

    public static byte[] decodeBase64(String s) {
        return Base64.decode(s, Base64.NO_WRAP);
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
