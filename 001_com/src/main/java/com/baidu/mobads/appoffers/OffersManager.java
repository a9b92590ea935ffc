package com.baidu.mobads.appoffers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

/**
 * Each Context method rejects null up front and returns a neutral value: "", 0, false or nothing.
 */
public final class OffersManager {

    public static String getCurrencyName(Context context) {
        if (!checkContext(context)) {
            return "";
        }
        return s.a().a(context);
    }

    public static int getPoints(Context context) {
        if (!checkContext(context)) {
            return 0;
        }
        return s.a().b(context);
    }

    public static boolean addPoints(Context ctx, int points) {
        if (!checkContext(ctx)) {
            return false;
        }
        return s.a().a(ctx, points);
    }

    public static boolean subPoints(Context ctx, int points) {
        if (!checkContext(ctx)) {
            return false;
        }
        return s.a().b(ctx, points);
    }

    /**
     * A null listener is ignored.
     */
    public static void setPointsChangeListener(PointsChangeListener listener) {
        if (listener != null) {
            s.a().a(listener);
        }
    }
    
    public static void setAppSid(String str) {
        c.a(str);
    }
    
    public static void setAppSec(String str) {
        c.b(str);
    }
    
    public static void setAppChannel(String ac) {
        c.c(ac);
    }

    private static boolean checkContext(Context context) {
        if (null == context) {
            com.baidu.mobads.appoffers.a.c.b("百度积分墙提示：Context can't be null");
            return false;
        }
        return true;
    }

    public static void showOffers(Context cxt) {
        if (!checkContext(cxt)) {
            return;
        }
        c.k(cxt);
        // The wall opens only when c.a(cxt) and c.b(cxt) are non-null and c.a(cxt) isn't "error";
        // otherwise the config hint is logged.
        if (c.a(cxt) != null && !c.a(cxt).equals("error") && c.b(cxt) != null && !c.a(cxt).equals("error")) {
            try {
                Intent intent = new Intent();
                intent.setClass(cxt, OffersActivity.class);
                // cxt must be an Activity. Its FLAG_FULLSCREEN bit is sent as the string extra
                // "isFullScreen".
                if ((((Activity) cxt).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                    intent.putExtra("isFullScreen", "false");
                } else {
                    intent.putExtra("isFullScreen", "true");
                }
                String cc = "wall.htm";
                String u = "http://mobads.baidu.com/wall/" + cc;

                intent.putExtra("curl", u);

                cxt.startActivity(intent);
            } catch (final Exception e) {
                com.baidu.mobads.appoffers.a.c.b(e);
            }
        } else {
            com.baidu.mobads.appoffers.a.c.b("打开失败，请先配置appId与appSec||Open Failed, You need to config appId and appSec");
        }
    }

}
