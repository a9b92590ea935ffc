package com.baidu.mobads.appoffers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.baidu.mobads.appoffers.util.OffersLog;

/**
 * The wall's app id, secret and channel. An id or secret that the app did not set is read from the
 * manifest meta-data BaiduMobAd_APP_ID / BaiduMobAd_APP_SEC; one that is absent there too is "error".
 */
final class OffersConfig {

    private static String appSid;
    private static String appSec;
    private static String appChannel;

    static void setAppSid(String sid) {
        appSid = sid;
    }

    static void setAppSec(String sec) {
        appSec = sec;
    }

    static void setAppChannel(String channel) {
        appChannel = channel;
    }

    /**
     * Fills only values that are still null, so ids set in code win over the manifest. A stored
     * "error" is not null, so the manifest is not read again.
     */
    static void init(Context context) {
        if (appSid == null) {
            appSid = readMetaData(context, "BaiduMobAd_APP_ID");
        }
        if (appSec == null) {
            appSec = readMetaData(context, "BaiduMobAd_APP_SEC");
        }
    }

    static String getAppSid(Context context) {
        init(context);
        return appSid;
    }

    static String getAppSec(Context context) {
        init(context);
        return appSec;
    }

    static String getAppChannel() {
        return appChannel;
    }

    private static String readMetaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Object value = ai.metaData == null ? null : ai.metaData.get(key);
            // Blank values count as absent. Non-string meta-data, such as a number, is returned
            // through toString.
            if (value != null && value.toString().trim().length() > 0) {
                return value.toString();
            }
        } catch (Exception e) {
            OffersLog.debug("OffersConfig", e);
        }
        return "error";
    }
}
