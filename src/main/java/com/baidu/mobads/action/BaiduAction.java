package com.baidu.mobads.action;

import android.content.Context;

import com.baidu.mobads.action.report.ActionReporter;
import com.baidu.mobads.action.util.LogUtils;

import org.json.JSONObject;

/**
 * Public entry of the conversion-tracking SDK: each method hands on to ActionManager or the reporter.
 */
public class BaiduAction {
    public interface InitCallback {
        void onSuccess();

        void onFailure(String msg);
    }

    /** Must be called from Application.onCreate. */
    public static void init(Context context, long appId, String appKey, InitCallback callback) {
        // After a successful init, further calls only log a warning. After a failure, init may be
        // called again.
        ActionManager.getInstance().init(context, appId, appKey, callback);
    }

    /** 1 when the user agreed to the privacy policy; 0 and -1 otherwise. */
    public static void setPrivacyStatus(int status) {
        ActionManager.getInstance().setPrivacyStatus(status);
    }

    /** Forward the Activity's permission result here. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActionManager.getInstance().onPermissionResult(requestCode, permissions, grantResults);
    }

    public static void setOaid(String oaid) {
        // Empty values are ignored; longer values are cut to 256 characters.
        ActionManager.getInstance().setOaid(oaid);
    }

    public static void setActivateInterval(Context context, int days) {
        // Days must be positive and context non-null; otherwise the call is only logged.
        ActionManager.getInstance().setActivateInterval(context, days);
    }

    /** Reports a custom action; an "outer_action_id" in the param is sent beside it. */
    public static void logAction(String type, JSONObject param) {
        // The time is in seconds. The param object is kept by reference, not copied.
        ActionReporter.report(new ActionEvent(type, param, System.currentTimeMillis() / 1000L));
    }

    public static void setPrintLog(boolean enabled) {
        LogUtils.setEnabled(enabled);
    }

    public static void setReportEnabled(boolean enabled) {
        ActionManager.getInstance().setReportEnabled(enabled);
    }
}
