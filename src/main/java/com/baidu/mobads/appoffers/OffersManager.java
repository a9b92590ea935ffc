package com.baidu.mobads.appoffers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.baidu.mobads.appoffers.util.OffersLog;

/**
 * Static entry points for the offer wall. Every call with a null context logs and returns a
 * neutral value: an empty name, 0 points or false.
 */
public final class OffersManager {

    protected static String appChannel;

    /**
     * 获取应用的积分名称 Get the currency name of the app
     *
     * @param context 用户上下文 User`s context
     * @return 应用的积分名称 The Currency Name
     */
    public static String getCurrencyName(Context context) {
        if (!checkContext(context))
            return "";

        return PointsStore.getInstance().getCurrencyName(context);
    }

    public static int getPoints(Context context) {
        if (!checkContext(context))
            return 0;

        return PointsStore.getInstance().getPoints(context);
    }

    public static boolean addPoints(Context context, int points) {
        if (!checkContext(context))
            return false;

        return PointsStore.getInstance().addPoints(context, points);
    }

    public static boolean subPoints(Context context, int points) {
        if (!checkContext(context))
            return false;

        return PointsStore.getInstance().subPoints(context, points);
    }

    /**
     * A null listener is ignored, and any listener set earlier stays in place.
     */
    public static void setPointsChangeListener(PointsChangeListener listener) {
        if (listener != null)
            PointsStore.getInstance().setPointsChangeListener(listener);
    }

    public static void setAppSid(String sid) {
        OffersConfig.setAppSid(sid);
    }

    public static void setAppSec(String sec) {
        OffersConfig.setAppSec(sec);
    }

    public static void setAppChannel(String channel) {
        OffersConfig.setAppChannel(channel);
    }

    private static boolean checkContext(Context context) {
        if (null == context) {
            OffersLog.error("百度积分墙提示：Context can't be null");
            return false;
        }
        return true;
    }

    /**
     * 打开全屏的Offerwall界面
     */
    public static void showOffers(Context context) {
        if (!checkContext(context))
            return;

        OffersConfig.init(context);

        // Both the id and the secret must resolve to something other than "error", or the wall
        // does not open.
        if (OffersConfig.getAppSid(context) == null || OffersConfig.getAppSid(context).equals("error") || OffersConfig.getAppSec(context) == null || OffersConfig.getAppSec(context).equals("error")) {
            OffersLog.error("打开失败，请先配置appId与appSec||Open Failed, You need to config appId and appSec");
        } else {

            try {
                Intent intent = new Intent();
                intent.setClass(context, OffersActivity.class);
                // Needs an Activity context. Any other Context throws here; the exception is
                // caught and logged, and the wall does not open.
                int windowFlags = ((Activity) context).getWindow().getAttributes().flags;
                // Passes on the caller's full-screen flag, so opening the wall does not change
                // whether the status bar is shown.
                if(( windowFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                    intent.putExtra("isFullScreen", "false");
                } else {
                    intent.putExtra("isFullScreen", "true");
                }
                intent.putExtra("curl", "https://mobads.baidu.com/wall/wall.htm");
                context.startActivity(intent);
            } catch (Exception e) {
                OffersLog.error(e);
            }
        }
    }
}
