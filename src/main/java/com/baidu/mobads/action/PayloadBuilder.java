/*
 * Builds the request body for reports. buildDeviceInfo gathers device and app fields,
 * buildActionJson converts one event, encryptPayload compresses and encrypts the body with the
 * manager's secret key, and buildSign produces the signature. Every helper reads the manager
 * singleton, so init must have succeeded before the key-based helpers can work.
 */
package com.baidu.mobads.action;

import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Pair;

import com.baidu.mobads.action.util.CommonUtils;
import com.baidu.mobads.action.util.CompressUtils;
import com.baidu.mobads.action.util.CryptoUtils;
import com.baidu.mobads.action.util.DeviceInfo;
import com.baidu.mobads.action.util.LogUtils;
import com.baidu.mobads.action.util.PrefsUtils;
import com.baidu.xenv.ac.XEH;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadBuilder {
    /**
     * Static one-shot flag: the first buildDeviceInfo call logs the collected values and then
     * clears it, so later builds stay quiet.
     */
    public static boolean logDeviceInfo = true;

    public PayloadBuilder() {
    }

    public static JSONObject buildDeviceInfo(String oaid) throws JSONException {
        Context context = ActionManager.getInstance().getContext();
        String baiduId = PrefsUtils.getBaiduId(context);
        String hashOaid = oaid;
        // Hashed only when non-empty; an empty or null OAID passes through and becomes "" via
        // nullToEmpty.
        if (!CommonUtils.isEmpty(oaid)) {
            hashOaid = CryptoUtils.hash(oaid);
        }

        String zid = "";
        String hashImei = "";
        String hashAndroidId = "";
        String mac = "";
        String cuid = "";
        String imei = "";
        String androidId = "";
        // Identifiers are collected only with privacy consent; otherwise they stay "" and are sent
        // as empty fields.
        if (PrefsUtils.getPrivacyStatus(context) == 1) {
            zid = XEH.gzfi(context, null, 0, null);
            imei = DeviceInfo.getImei();
            if (!CommonUtils.isEmpty(imei)) {
                hashImei = CryptoUtils.hash(imei).toLowerCase(Locale.US);
            }

            androidId = DeviceInfo.getAndroidId();
            if (!CommonUtils.isEmpty(androidId)) {
                hashAndroidId = CryptoUtils.hash(androidId).toLowerCase(Locale.US);
            }

            mac = DeviceInfo.getMac();
            cuid = a.a.a.a.b.b.b(context);
        }

        String model = Build.MODEL;
        String language = Locale.getDefault().getLanguage();
        String osVersion = Build.VERSION.RELEASE;
        Integer operator = DeviceInfo.getOperator();
        int sdkInt = Build.VERSION.SDK_INT;
        String packageName = DeviceInfo.getPackageName();
        String ip = DeviceInfo.getIpAddress(true);
        String ipv6 = DeviceInfo.getIpAddress(false);
        long startTime = DeviceInfo.getStartTime(context);
        // Millis are converted to whole days by truncation, e.g. 36 h gives 1.
        int activateIntervalDays = (int)(PrefsUtils.getActivateInterval(context) / DateUtils.DAY_IN_MILLIS);
        String appVersion = DeviceInfo.getAppVersionName(context);
        String appName = DeviceInfo.getAppName(context);
        int appVersionCode = DeviceInfo.getAppVersionCode(context);
        String sdkVersionName = SdkVersion.getVersionName();
        int sdkVersionCode = SdkVersion.getVersionCode();
        Pair<Integer, Integer> screenSize = DeviceInfo.getScreenSize(context);
        int networkType = DeviceInfo.getNetworkType();

        JSONObject result = new JSONObject();
        // putOpt skips null values, so a missing baidu_id leaves the key out, unlike the fields
        // wrapped in nullToEmpty.
        result.putOpt("baidu_id", baiduId);
        result.putOpt("hash_oaid", nullToEmpty(hashOaid));
        result.putOpt("hash_zid", nullToEmpty(zid));
        result.putOpt("hash_imei", nullToEmpty(hashImei));
        result.putOpt("hash_android_id", nullToEmpty(hashAndroidId));
        result.putOpt("mac", nullToEmpty(mac));
        result.putOpt("cuid", nullToEmpty(cuid));
        result.putOpt("ip", nullToEmpty(ip));
        result.putOpt("ipv6", nullToEmpty(ipv6));
        result.putOpt("tp", model);
        result.putOpt("lg", language);
        result.putOpt("os", "ANDROID");
        result.putOpt("osv", osVersion);
        result.putOpt("op", operator);
        result.putOpt("bdr", sdkInt);
        result.putOpt("pk", packageName);
        result.putOpt("app_name", appName);
        result.putOpt("app_version", appVersion);
        // The app version code is sent as a string, while sdkvc is sent as a number.
        result.putOpt("app_version_code", String.valueOf(appVersionCode));
        result.putOpt("sdkv", sdkVersionName);
        result.putOpt("sdkvc", sdkVersionCode);
        result.putOpt("net", networkType);
        result.putOpt("w", screenSize.first);
        result.putOpt("h", screenSize.second);
        result.putOpt("start_time", startTime);
        result.putOpt("activate_interval", activateIntervalDays);

        if (logDeviceInfo) {
            LogUtils.debug("设备信息：\r\nBaidu ID：" + result.opt("baidu_id") + "\r\nOAID 原文：" + oaid + "\r\nOAID 秘文：" + result.opt("hash_oaid") + "\r\nIMEI 原文：" + imei + "\r\nIMEI 密文：" + result.opt("hash_imei") + "\r\nAndroid ID 原文：" + androidId + "\r\nAndroid ID 密文：" + result.opt("hash_android_id") + "\r\nIp：" + result.opt("ip") + "\r\nIpv6：" + result.opt("ipv6") + "\r\nSDK版本：" + result.opt("sdkv") + "\r\n系统版本：" + result.opt("osv") + "\r\n包名：" + result.opt("pk"));
            logDeviceInfo = false;
        }

        return result;
    }

    public static JSONObject buildActionJson(ActionEvent event) throws JSONException {
        if (event == null) {
            // A null event gives null instead of an exception.
            return null;
        } else {
            JSONObject result = new JSONObject();
            result.putOpt("action_time", event.getActionTime());
            result.putOpt("action_type", event.getActionType());
            JSONObject param = event.getActionParam();
            // outer_action_id is lifted to the top level and removed from the param object so it
            // is not sent twice.
            if (param != null && param.has("outer_action_id")) {
                result.putOpt("outer_action_id", param.optString("outer_action_id"));
                param.remove("outer_action_id");
            }

            result.putOpt("action_param", param);
            return result;
        }
    }

    public static String encryptPayload(JSONObject payload) {
        // The JSON text, in platform-charset bytes, is compressed first and then encrypted, so the
        // server must decrypt before it decompresses.
        return CryptoUtils.encrypt(ActionManager.getInstance().getSecretKey(), CompressUtils.compress(payload.toString().getBytes()));
    }

    /**
     * The content hash is combined with appId, appKey and the Base64 secret key, and the
     * concatenation is hashed. The encoded signature is "contentHash,encodedKey,signHash", so the
     * receiver gets both the content hash and the key.
     */
    public static String buildSign(String content) {
        ActionManager manager = ActionManager.getInstance();
        String contentHash = CryptoUtils.hash(content);
        long appId = manager.getAppId();
        String appKey = manager.getAppKey();
        String encodedKey = CommonUtils.encodeBase64(manager.getSecretKey().getEncoded());
        String signHash = CryptoUtils.hash(contentHash + appId + appKey + encodedKey);
        return CryptoUtils.encodeSign(contentHash + "," + encodedKey + "," + signHash);
    }

    /**
     * Empty values become "" so those fields are always present rather than dropped by putOpt.
     */
    private static String nullToEmpty(String value) {
        String result = value;
        if (CommonUtils.isEmpty(value)) {
            result = "";
        }

        return result;
    }
}
