package com.baidu.mobads.appoffers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Static entry point for the offers wall. Every call that takes a Context checks it for null first
 * and returns a neutral value instead of throwing.
 */
public final class OffersManager {
    public static String getCurrencyName(Context context) {
        return !checkContext(context) ? "" : PointsStore.getInstance().getCurrencyName(context);
    }

    public static int getPoints(Context context) {
        // A null context yields 0 points, the same value an empty store gives, so callers cannot
        // tell the two apart.
        return !checkContext(context) ? 0 : PointsStore.getInstance().getPoints(context);
    }

    public static boolean addPoints(Context context, int points) {
        // Returns false both for a null context and for any rejection inside the store.
        return !checkContext(context) ? false : PointsStore.getInstance().addPoints(context, points);
    }

    public static boolean subPoints(Context context, int points) {
        return !checkContext(context) ? false : PointsStore.getInstance().subPoints(context, points);
    }

    public static void setPointsChangeListener(PointsChangeListener listener) {
        // A null listener is ignored, so the store's current listener stays in place.
        if(listener != null) {
            PointsStore.getInstance().setPointsChangeListener(listener);
        }
    }

    public static void setAppSid(String appSid) {
        OffersConfig.setAppSid(appSid);
    }

    public static void setAppSec(String appSec) {
        OffersConfig.setAppSec(appSec);
    }

    /**
     * Logs and returns false for a null context. Callers choose their own fallback result.
     */
    private static boolean checkContext(Context context) {
        if(null == context) {
            com.baidu.mobads.appoffers.config.SdkLog.error("示例积分墙提示：Context can't be null");
            return false;
        } else {
            return true;
        }
    }

    public static void showOffers(Context context) {
        if(checkContext(context)) {
            // Config is loaded before the sid and sec are read, so values set only in stored
            // config are seen.
            OffersConfig.load(context);
            if(OffersConfig.getAppSid(context) != null && !OffersConfig.getAppSid(context).equals("error") && OffersConfig.getAppSec(context) != null && !OffersConfig.getAppSid(context).equals("error")) {
                try {
                    Intent intent = new Intent();
                    intent.setClass(context, OffersActivity.class);
                    // The Context must be an Activity to read window flags. Any other Context
                    // throws ClassCastException, which the catch below logs, and the wall is not
                    // opened.
                    int flags = ((Activity)context).getWindow().getAttributes().flags;
                    // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN. The flag is passed on as
                    // a string so the wall can match the caller's fullscreen state.
                    if((flags & 1024) != 1024) {
                        intent.putExtra("isFullScreen", "false");
                    } else {
                        intent.putExtra("isFullScreen", "true");
                    }

                    intent.putExtra("curl", "http://adwall.example/wall/wall.htm");
                    context.startActivity(intent);
                } catch (Exception e) {
                    com.baidu.mobads.appoffers.config.SdkLog.error(e);
                }

            } else {
                com.baidu.mobads.appoffers.config.SdkLog.error("打开失败，请先配置appId与appSec||Open Failed, You need to config appId and appSec");
            }
        }
    }
}
