/*
 * Holds the SDK's process-wide state: app id, app key, the secret key derived from the app key,
 * and the OAID. It turns app launches into reported events. init must succeed once, from
 * Application.onCreate. It starts an OAID lookup on a background thread and registers activity
 * lifecycle callbacks. onAppStart reports START_APP right away, adding ACTIVATE_APP when
 * activation is due. When privacy consent or the phone-state permission is missing, it stores a
 * pending start time and activate flag in preferences instead, and resumeStartReport replays them
 * later. Each reported start also runs the one-day retention check and flushes any stored session
 * duration.
 */
package com.baidu.mobads.action;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.mobads.action.report.ActionReporter;
import com.baidu.mobads.action.util.CommonUtils;
import com.baidu.mobads.action.util.CryptoUtils;
import com.baidu.mobads.action.util.DeviceInfo;
import com.baidu.mobads.action.util.LogUtils;
import com.baidu.mobads.action.util.OaidRequester;
import com.baidu.mobads.action.util.PermissionUtils;
import com.baidu.mobads.action.util.PrefsUtils;
import com.baidu.xenv.ac.XEH;

import java.util.Calendar;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionManager {
    /**
     * Created lazily by getInstance with double-checked locking; volatile so another thread never
     * sees a half-built instance.
     */
    private static volatile ActionManager instance = null;
    /**
     * Static and set true only at the very end of a fully successful init, so a failed init can be
     * retried while a repeated successful one only warns.
     */
    private static volatile boolean initialized = false;
    volatile Context context;
    private volatile long appId;
    private volatile String appKey;
    /**
     * Null until init derives it from appKey; PayloadBuilder's encrypt and sign helpers depend on
     * it, so they need a successful init first.
     */
    private volatile SecretKey secretKey;
    /**
     * Written by init from the saved Base64 preference and by the OAID callbacks on background
     * threads; stays empty until one of them supplies a value.
     */
    public volatile String oaid = "";
    private volatile boolean miitStarted = false;
    private volatile boolean reportEnabled = true;
    private volatile boolean timingEnabled = true;
    /**
     * Launch timestamp in millis, where zero means not taken yet. isActivationDue always refreshes
     * it, while checkActivation and updateActivateState fill it only when zero, so they can reuse
     * the time of the due check.
     */
    private long currentTime;

    public static ActionManager getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two racing threads from each creating an
            // instance.
            synchronized(ActionManager.class) {
                if (instance == null) {
                    instance = new ActionManager();
                }
            }
        }

        return instance;
    }

    private void registerLifecycleCallbacks() {
        // Without an Application the lifecycle callbacks are never registered, so launches and
        // activity times go undetected.
        if (this.context.getApplicationContext() instanceof Application) {
            Application application = (Application) this.context.getApplicationContext();
            application.registerActivityLifecycleCallbacks(new AppLifecycleCallbacks(this));
        } else {
            LogUtils.error("init方法传入的Context对象不是Application的实例，无法监测App的激活和启动状态");
        }
    }

    /**
     * Stored times stay in millis and event times are sent in seconds, e.g. 1700000000123 ms
     * becomes 1700000000. On activation the activate time is saved before the retention check, so
     * that check sees the new date and finds that tomorrow is not today.
     */
    private void reportAppStart(long time, boolean activate) {
        if (activate) {
            /*激活事件*/
            ActionReporter.report(new ActionEvent("ACTIVATE_APP", null, time / 1000));
            PrefsUtils.saveActivateTime(this.context, time);
        }
        /*启动事件*/
        PrefsUtils.saveLastStartTime(this.context, time);
        ActionReporter.report(new ActionEvent("START_APP", null, time / 1000));
        this.reportDailyRetain(time);
        this.reportAppDuration();
    }

    /**
     * Activation needs both gaps to reach the configured interval. With 1 day (86,400,000 ms), a
     * last activity 30 h ago and a last start 2 days ago give ACTIVATE_APP plus START_APP. A start
     * 5 h ago gives only START_APP.
     */
    private void checkActivation() {
        if (this.currentTime == 0L) {
            this.currentTime = System.currentTimeMillis();
        }

        long activatedInterval = this.currentTime - PrefsUtils.getLastActiveTime(this.context);
        long startedInterval = this.currentTime - PrefsUtils.getLastStartTime(this.context);
        /*间隔时间*/
        long interval = PrefsUtils.getActivateInterval(this.context);
        boolean activate = activatedInterval >= interval && startedInterval >= interval;
        this.reportAppStart(this.currentTime, activate);
    }

    /**
     * Reports a one-day retention event when today is the calendar day after activation. The saved
     * retain time keeps it to once per day.
     */
    private void reportDailyRetain(long time) {
        /*激活时间*/
        long activateTime = PrefsUtils.getActivateTime(this.context);
        // The activation date plus one calendar day, in the default time zone; comparing year and
        // day-of-year handles year ends, e.g. activation on 31 Dec gives 1 Jan of the next year.
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTimeInMillis(activateTime);
        nextDay.add(Calendar.DATE, 1);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(time);
        if (nextDay.get(Calendar.YEAR) == now.get(Calendar.YEAR) && nextDay.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            long retainTime = PrefsUtils.getRetainReportTime(this.context);
            Calendar retainDay = Calendar.getInstance();
            retainDay.setTimeInMillis(retainTime);
            // A retain time of zero means never reported; otherwise a report already made on
            // today's calendar day is skipped.
            if (retainTime == 0L || retainDay.get(Calendar.YEAR) != now.get(Calendar.YEAR) || retainDay.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
                JSONObject param = new JSONObject();

                try {
                    param.put("activate_time", activateTime / 1000L);
                } catch (JSONException e) {
                    LogUtils.debug("json exception:activate_time");
                }

                ActionReporter.report(new ActionEvent("APP_RETAIN_1DAY", param, time / 1000L));
                PrefsUtils.saveRetainReportTime(this.context, time);
            }
        }

    }

    private void notifySuccess(BaiduAction.InitCallback callback) {
        if (null != callback) {
            callback.onSuccess();
        }
    }

    private void notifyFailure(BaiduAction.InitCallback callback, String msg) {
        if (null != callback) {
            callback.onFailure(msg);
        }
    }

    private boolean isPrivacyAgreed() {
        // Only 1 counts as agreed; the other accepted values, 0 and -1, both mean not agreed.
        return PrefsUtils.getPrivacyStatus(this.context) == 1;
    }

    /**
     * Deferred-launch path. The pending start time is overwritten on every deferred launch, so the
     * latest launch is replayed. The flag is recomputed only while it is not already 1, so a
     * pending activation survives later deferred launches that would compute 0.
     */
    private void updateActivateState() {
        if (this.currentTime == 0L) /*当前时间*/{
            this.currentTime = System.currentTimeMillis();
        }

        PrefsUtils.savePendingStartTime(this.context, this.currentTime);
        if (PrefsUtils.getPendingActivate(this.context) != 1) {
            long activatedInterval = this.currentTime - PrefsUtils.getLastActiveTime(this.context);
            long startedInterval = this.currentTime - PrefsUtils.getLastStartTime(this.context);
            /*间隔时间*/
            long interval = PrefsUtils.getActivateInterval(this.context);
            int activateFlag = 0;
            if (activatedInterval >= interval && startedInterval >= interval) {
                activateFlag = 1;
            }
            /*标记激活状态*/
            PrefsUtils.savePendingActivate(this.context, activateFlag);
        }
    }

    private void resetStartState() {
        // Clearing both values stops resumeStartReport from replaying the same launch twice.
        PrefsUtils.savePendingStartTime(this.context, 0L);
        PrefsUtils.savePendingActivate(this.context, 0);
    }

    /**
     * synchronized together with the initialized check makes concurrent or repeated calls safe to
     * make. Context, appId and the OAID lookup are set up before appKey is validated, so they
     * remain in place even when init later fails.
     */
    public synchronized void init(Context context, long appId, String appKey, BaiduAction.InitCallback callback) {
        if (initialized) {
            LogUtils.warn("BaiduAction已经初始化过，不需要再次初始化");
        } else if (context == null) {
            LogUtils.error("BaiduAction初始化失败，init方法的context参数不能为null");
            this.notifyFailure(callback, "BaiduAction初始化失败，init方法的context参数不能为null");
        } else {
            this.context = context.getApplicationContext();
            this.appId = appId;
            XEH.init(context, "YOUR_XEH_APP_ID", "YOUR_XEH_APP_KEY", new int[]{1});
            // The stored OAID is Base64 of its bytes in the platform charset, matching how setOaid
            // and the callbacks save it.
            String savedOaid = PrefsUtils.getOaid(this.context);
            if (!TextUtils.isEmpty(savedOaid)) {
                this.oaid = new String(CommonUtils.decodeBase64(savedOaid));
            }

            // Class.forName probes for the MdidSdkHelper library; if either class is absent, the
            // exception falls through to the generic loadOaid lookup.
            if (!this.miitStarted) {
                try {
                    //miit sdk
                    Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
                    Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
                    new Thread(new MiitOaidTask(this)).start();
                } catch (Exception e) {
                    this.loadOaid();
                }
            } else {
                this.loadOaid();
            }

            if (CommonUtils.isEmpty(appKey)) {
                LogUtils.error("BaiduAction初始化失败，init方法的appKey参数不能为空");
                this.notifyFailure(callback, "BaiduAction初始化失败，init方法的appKey参数不能为空");
            } else {
                this.appKey = appKey;
                if (!PermissionUtils.hasRequiredPermissions(this.context)) {
                    LogUtils.error("BaiduAction初始化失败，请确保AndroidManifest.xml文件中添加了SDK需要的所有权限");
                    this.notifyFailure(callback, "BaiduAction初始化失败，请确保AndroidManifest.xml文件中添加了SDK需要的所有权限");
                } else {
                    // A key failure returns early, so no lifecycle callbacks are registered and
                    // initialized stays false.
                    try {
                        //设备信息加密算法
                        this.secretKey = CryptoUtils.generateKey(this.appKey);
                    } catch (Exception e) {
                        LogUtils.error("BaiduAction初始化失败，通信密钥生成错误，请联系OCPC运营：" + e.getMessage());
                        this.notifyFailure(callback, "BaiduAction初始化失败，通信密钥生成错误，请联系OCPC运营：" + e.getMessage());
                        return;
                    }

                    // Checked after the key is built, so a call from the wrong place fails even
                    // when everything else is valid.
                    if (!CommonUtils.isCalledFromApplicationOnCreate()) {
                        LogUtils.error("BaiduAction初始化失败，init方法必须在'android.app.Application'类的onCreate方法中调用！");
                        this.notifyFailure(callback, "BaiduAction初始化失败，init方法必须在'android.app.Application'类的onCreate方法中调用！");
                    } else {
                        this.registerLifecycleCallbacks();
                        initialized = true;
                        // DeviceInfo receives the caller's context rather than the application
                        // context stored above.
                        DeviceInfo.init(context);
                        LogUtils.info("BaiduAction初始化成功");
                        this.notifySuccess(callback);
                    }
                }
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Context getContext() {
        return this.context;
    }

    public long getAppId() {
        return this.appId;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public SecretKey getSecretKey() {
        return this.secretKey;
    }

    /*启动App*/
    public void onAppStart() {
        // There are three outcomes: no consent defers the launch; on API 23 and above, no recorded
        // permission and no READ_PHONE_STATE grant also defers it; otherwise it is reported now.
        // Below API 23 runtime permissions do not exist, so the second check is skipped.
        if (!this.isPrivacyAgreed()) {
            this.updateActivateState();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PrefsUtils.getPermissionStatus(this.context) != 1 && this.context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            this.updateActivateState();
        } else {
            this.checkActivation();
        }
    }

    void resumeStartReport() {
        // Needs consent; a pending start time of zero means nothing is waiting, and the pending
        // state is cleared only after the replay.
        if (this.isPrivacyAgreed()) {
            long startTime = PrefsUtils.getPendingStartTime(this.context);
            int activateFlag = PrefsUtils.getPendingActivate(this.context);
            if (startTime > 0L) {
                boolean activate = activateFlag == 1;
                this.reportAppStart(startTime, activate);
                this.resetStartState();
            }
        }
    }

    /**
     * Duration is the last active time minus the session start, in seconds, e.g. start 1,000,000
     * ms and last active 1,091,000 ms give 91 s, with the start stored as 1000 s. A pending start
     * is preferred because a deferred session never saved a last start time.
     */
    void updateTimeRecord() {
        long startTime = PrefsUtils.getPendingStartTime(this.context);
        if (startTime == 0L) {
            startTime = PrefsUtils.getLastStartTime(this.context);
        }

        long duration = (PrefsUtils.getLastActiveTime(this.context) - startTime) / 1000L;
        PrefsUtils.saveDuration(this.context, duration);
        PrefsUtils.saveDurationStartTime(this.context, startTime / 1000L);
    }

    void resetDuration() {
        PrefsUtils.saveDuration(this.context, 0L);
        PrefsUtils.saveDurationStartTime(this.context, 0L);
    }

    /**
     * Both values being zero means no duration is stored. Without consent the data stays stored
     * for a later flush; once reported, it is reset so it is sent only once.
     */
    void reportAppDuration() {
        if (this.isPrivacyAgreed()) {
            long duration = PrefsUtils.getDuration(this.context);
            long startTime = PrefsUtils.getDurationStartTime(this.context);
            if (duration != 0L || startTime != 0L) {
                JSONObject param = new JSONObject();

                try {
                    param.put("duration_time", duration);
                    param.put("start_app_time", startTime);
                } catch (JSONException e) {
                    LogUtils.debug("json exception:app duration" + e.getMessage());
                }

                // The event time is the session start in seconds, not the current time.
                ActionReporter.report(new ActionEvent("APP_DURATION", param, startTime));
                this.resetDuration();
            }
        }
    }

    public void saveLastActiveTime() {
        PrefsUtils.saveLastActiveTime(this.context, System.currentTimeMillis());
    }

    public void setActivateInterval(Context context, int days) {
        if (context != null && days > 0) {
            // The 24L promotes the product to long before it can overflow int; 3 days gives
            // 259,200,000 ms. Null context or non-positive days leave the stored interval
            // unchanged.
            PrefsUtils.saveActivateInterval(context, days * 24L * 3600L * 1000L);
        } else {
            LogUtils.info("输入的参数有误，设置应用激活时间间隔失败！");
        }

    }

    public void loadOaid() {
        // Each call starts a new thread; nothing stops two lookups running at once.
        new Thread(new OaidTask(this)).start();
    }

    /*判断激活是否到期*/
    public boolean isActivationDue() {
        // Refreshed here so a following checkActivation or updateActivateState uses the same
        // launch time.
        this.currentTime = System.currentTimeMillis();
        long startTime = PrefsUtils.getPendingStartTime(this.context);
        if (startTime == 0L) {
            startTime = PrefsUtils.getLastStartTime(this.context);
        }
        long activatedInterval = this.currentTime - PrefsUtils.getLastActiveTime(this.context);
        long startedInterval = this.currentTime - startTime;
        long sessionInterval = PrefsUtils.getSessionInterval(this.context);

        // Uses the session interval, not the activate interval; the activity gap must be strictly
        // greater, while the start gap may be equal.
        if (activatedInterval > sessionInterval && startedInterval >= sessionInterval) {
            return true;
        }

        return false;
    }

    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtils.info("调用授权回调接口");
        // A non-empty grantResults records permission status 1 and, after init, replays any
        // deferred launch.
        if (grantResults != null && grantResults.length > 0) {
            PrefsUtils.savePermissionStatus(this.context, 1);
            if (initialized) {
                this.resumeStartReport();
            }
        }

    }

    void setPrivacyStatus(int status) {
        LogUtils.info("调用隐私政策接口");
        // Only -1, 0 and 1 are accepted; other values are logged and ignored, leaving the stored
        // status unchanged.
        if (status != 0 && status != 1 && status != -1) {
            LogUtils.debug("privacy status has invalid value");
        } else {
            PrefsUtils.savePrivacyStatus(this.context, status);
            if (status == 1) {
                XEH.setAgreePolicy(this.context, true);
            }

            int permissionStatus = PrefsUtils.getPermissionStatus(this.context);
            // The replay needs both consent and a recorded permission; otherwise the launch stays
            // pending until onPermissionResult completes the pair.
            if (initialized && status == 1 && permissionStatus == 1) {
                this.resumeStartReport();
            }
        }
    }

    public void fetchOaid(Activity activity) {
        // Skipped entirely once the preference marks the OAID as requested.
        if (!PrefsUtils.isOaidRequested(this.context)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                OaidRequester.request(this.context);
            } else {
                // On API 29 and above an activity is required, and a null one silently does
                // nothing; posting to the decor view runs the request on the UI thread once the
                // view is processing messages.
                if (activity == null) {
                    return;
                }

                activity.getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        OaidRequester.request(ActionManager.this.context);
                    }
                });
            }
        }
    }

    void setOaid(String oaid) {
        if (!TextUtils.isEmpty(oaid)) {
            LogUtils.info("设置oaid传入参数为" + oaid);
            // Capped at 256 chars before saving; an empty or null input keeps the current OAID.
            if (oaid.length() > 256) {
                oaid = oaid.substring(0, 256);
            }

            this.oaid = oaid;
            PrefsUtils.saveOaid(this.context, CommonUtils.encodeBase64(oaid.getBytes()));
        } else {
            LogUtils.info("设置oaid传入参数为空");
        }

    }

    void setMiitStarted(boolean miitStarted) {
        this.miitStarted = miitStarted;
    }

    boolean isMiitStarted() {
        return this.miitStarted;
    }

    public boolean isReportEnabled() {
        return this.reportEnabled;
    }

    void setReportEnabled(boolean reportEnabled) {
        this.reportEnabled = reportEnabled;
    }

    public boolean isTimingEnabled() {
        return this.timingEnabled;
    }

    public void setTimingEnabled(boolean timingEnabled) {
        this.timingEnabled = timingEnabled;
    }
}
