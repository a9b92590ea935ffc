package com.baidu.mobads.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.VideoAd;
import com.baidu.mobads.remote.download.DLPrefsHelper;
import com.baidu.mobads.remote.localserver.LocalWebServer;
import com.baidu.mobads.remote.turnplate.TurnplateIcon;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Codec;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.remote.util.SdkInfo;
import com.baidu.mobads.remote.video.VideoAdView;
import com.baidu.mobads.remote.video.VideoFloatView;
import com.baidu.mobads.remote.video.VideoService;
import com.baidu.mobads.util.Utils;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad page's bridge "MobadsSdk" of an AdContainer. AdContainerWebViewClient hands it the page's
 * mobads:// calls (ad events, visibility, inited, patch); the page calls the entries marked
 * JavascriptInterface itself, and those start the parts of the package that only the page asks
 * for: device sensors, location, the camera preview, the full-screen page, the interstitial, the
 * float view, video, the icon wheel and the local cuid server.
 */
public class JsInterface extends JsInterfaceParent {

    /** True while a patch is fetched: the page's mobads:// calls, which may reach the patch, wait. */
    static final AtomicBoolean confsInProgress = new AtomicBoolean(false);

    final AdContainer container;
    AdView adView;
    Activity fullContext;
    /** The page's callback fired when its full-screen page comes back to the front. */
    String watchCallback;
    /** The device parts the page used (1 sensors, 2 location, 4 camera), for the full-screen report. */
    int rmLogFlags;
    private SensorBridge sensorBridge;
    private LocationHelper locationHelper;
    private ArLauncher arLauncher;

    public JsInterface(AdContainer container) {
        super(container.getContext(), container);
        this.container = container;
    }

    void setAdView(AdView adView) {
        this.adView = adView;
    }

    /** Set when this page is the full-screen page of a FullRMActivity. */
    void setFullContext(Activity activity) {
        fullContext = activity;
    }

    SensorBridge getSensorBridge() {
        return sensorBridge;
    }

    /**
     * The full-screen page's own Activity comes first, so interstitials, float views and icons go
     * to the screen the page is on.
     */
    private Activity activity() {
        return fullContext != null ? fullContext : (Activity) context;
    }

    /**
     * Made once and kept, so setAr and the callback handed to FullRMActivity use the same object.
     */
    private ArLauncher getArLauncher() {
        if (arLauncher == null) {
            arLauncher = new ArLauncher(container);
        }
        return arLauncher;
    }

    void onAdSwitch() {
        container.getInlineAdListener().onAdSwitch();
    }

    void onAdShow() {
        container.getInlineAdListener().onAdShow("");
    }

    void onAdClick() {
        container.getInlineAdListener().onAdClick("");
    }

    void onAdFailed(int failCode) {
        container.getInlineAdListener().onAdFailed(String.valueOf(failCode));
    }

    void onInited(boolean inited) {
        container.setInited(inited);
    }

    void setVisibility(int visibility) {
        adView.setVisibility(visibility);
    }

    /** Fires the page's callback, without data. */
    void invokeCallback(String callback) {
        fireEvent(callback, "");
    }

    /**
     * Fetches a newer patch into files/__pasys.apk, where AdManager.getPatchClassLoader loads it:
     * only when its version is above the one there, and kept only when its MD5 matches.
     */
    void updatePatch(final int version, final String url, final String md5) {
        // "v" holds the version of the patch last kept. It is 0 before any, so the first version
        // of 1 or above is fetched.
        final SharedPreferences prefs = context.getSharedPreferences("__sdk_remote_patch", 0);
        // The version is checked first, so the flag is not taken when there is nothing to fetch.
        // compareAndSet lets one fetch run at a time, and a second call returns without queueing.
        if (version <= prefs.getInt("v", 0) || !confsInProgress.compareAndSet(false, true)) {
            return;
        }
        new Thread() {
            public void run() {
                // The download goes to a temporary name, so a partial or mismatched file never
                // sits under the name the loader reads.
                File part = new File(context.getFilesDir(), "__pasys.tmp");
                try {
                    CacheUtils.downloadFile(false, context, new URL(url), part.getName(), "");
                    byte[] digest = MessageDigest.getInstance("MD5").digest(
                            CacheUtils.getCachedResource(false, context, part.getName()));
                    // BigInteger drops leading zeros, so "%032x" pads them back. A digest starting
                    // 0x0f gives "0f..." rather than 31 digits that could never match. Case is
                    // ignored.
                    if (String.format("%032x", new BigInteger(1, digest)).equalsIgnoreCase(md5)
                            && part.renameTo(new File(context.getFilesDir(), "__pasys.apk"))) {
                        // The version is stored only after the rename, so a failed or mismatched
                        // download is tried again on the next call with the same version.
                        prefs.edit().putInt("v", version).commit();
                    }
                } catch (Exception e) {
                    Logger.log("JsInterface.updatePatch", url, e);
                } finally {
                    // This always runs. After a rename the temporary name is gone, so it only
                    // clears leftovers. The flag is released here so a failure does not block
                    // later fetches.
                    part.delete();
                    confsInProgress.set(false);
                }
            }
        }.start();
    }

    /** The page is done: a full-screen page finishes its Activity, any other ad is dismissed. */
    @JavascriptInterface
    public void closePage() {
        // JavascriptInterface calls arrive on a WebView background thread, so finishing the
        // Activity and the listener call are posted to the handler's thread.
        getHandler().post(new Runnable() {
            public void run() {
                if (fullContext != null) {
                    fullContext.finish();
                } else {
                    container.getInlineAdListener().onAdDismissed();
                }
            }
        });
    }

    /** installApp({pk[, autoOpen]}): installs the app's downloaded APK; autoOpen (default) starts it after. */
    static void installAppTemplate(Context context, String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // A missing pk throws JSONException to the caller. A pk with no download record installs
        // nothing.
        String pk = root.getString("pk");
        String name = DLPrefsHelper.getDownloadPrefs(context, pk).optString("name", "");
        if (name.length() == 0) {
            Logger.log("JsInterface.installAppTemplate no download of", pk);
            return;
        }
        AdManager.installApp(context, pk, new File("/mnt/sdcard/bddownload/" + name), root.optBoolean("autoOpen", true));
    }

    /** A tab of the full-screen page's tool bar ({act, url}): the system opens the url (web, map, SMS). */
    static void setActionUrlForToolBar(Activity activity, String json, boolean retry) {
        try {
            Utils.openUrl(activity, new JSONObject(json).getString("url"));
        } catch (JSONException e) {
            Logger.log(e);
        }
    }

    /**
     * The device for the page (SensorBridge): a start method (startShake, startCompass, ... with
     * the callback and the mode), a stop method, startBlowDetection(callback), vibrate2,
     * launchImageActivity(token, option), getSensorSupport or getHardwareSupport. Gives the
     * method's result as text, "false" when there is no such method.
     */
    @JavascriptInterface
    public String sensor(String method, String arg, String arg2) {
        // The bits are OR'ed, so repeated calls keep one bit per part. Sensors plus camera give 5.
        rmLogFlags |= 1;
        if (sensorBridge == null) {
            sensorBridge = new SensorBridge(this, context);
        }
        // Every declared method with this name is tried in turn; the first that returns ends the
        // loop.
        for (Method m : SensorBridge.class.getDeclaredMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (m.getName().equals(method)) {
                // Arguments follow the parameters: none gives none, a leading Context gives only
                // the context, one parameter gives arg, otherwise arg plus arg2. arg2 is parsed
                // when the second parameter is int. A non-numeric arg2 throws
                // NumberFormatException here, outside the try.
                Object[] args = types.length == 0 ? new Object[0]
                        : types[0] == Context.class ? new Object[] { context }
                        : types.length == 1 ? new Object[] { arg }
                        : new Object[] { arg, types[1] == int.class ? (Object) Integer.valueOf(arg2) : arg2 };
                try {
                    // A void method gives "null", not "false".
                    return String.valueOf(m.invoke(sensorBridge, args));
                } catch (Exception e) {
                    Logger.log("JsInterface.sensor", method, e);
                }
            }
        }
        // "false" when no method has the name, or when every match threw.
        return "false";
    }

    /** Location for the page (LocationHelper): watchPosition, getCurrentPosition, or else clearWatch. */
    @JavascriptInterface
    public void geolocation(String method, String callback, String options) {
        rmLogFlags |= 2;
        if (locationHelper == null) {
            locationHelper = new LocationHelper(context, getHandler(), this);
        }
        // Any other method name, null included, clears the watch.
        if ("watchPosition".equals(method)) {
            locationHelper.watchPosition(options, callback);
        } else if ("getCurrentPosition".equals(method)) {
            // The argument order differs from watchPosition: callback first, then options.
            locationHelper.getCurrentPosition(callback, options);
        } else {
            locationHelper.clearWatch();
        }
    }

    /**
     * Shows (on) or removes the camera preview behind the page (ArLauncher); removing it also ends
     * a position watch. The callback is fired again when the full-screen page comes back.
     */
    @JavascriptInterface
    public void setAr(boolean on, String callback) {
        ArLauncher ar = getArLauncher();
        if (on) {
            rmLogFlags |= 4;
            watchCallback = callback;
            // The helper is passed as it stands now. It is null if geolocation was never called.
            ar.locationHelper = locationHelper;
            ar.launch();
        } else {
            ar.shutOff();
        }
    }

    /**
     * Opens the full-screen page (FullRMActivity) in the host Activity. The JSON is the page (url,
     * ad, w, h, orientation) with the tool bar's logUrl, weiboUrl, mapUrl, searchUrl, smsUrl and
     * action_type; when it closes, its report comes back to this ad.
     */
    @JavascriptInterface
    public void openFullScreen(String json) {
        try {
            JSONObject page = new JSONObject(json);
            Intent intent = new Intent();
            // The host's Activity class is started, and "remote_activity" names the class it runs.
            intent.setClassName(context, CacheUtils.getActivityClassName());
            intent.putExtra("remote_activity", FullRMActivity.class.getName());
            // The whole JSON goes under "url". Missing tool bar keys give "" and a missing
            // action_type gives 0.
            intent.putExtra("url", json);
            for (String key : new String[] { "logUrl", "weiboUrl", "mapUrl", "searchUrl", "smsUrl" }) {
                intent.putExtra(key, page.optString(key));
            }
            intent.putExtra("action_type", page.optInt("action_type"));
            if (!(context instanceof Activity)) {
                // Starting an Activity from a context that is not an Activity requires NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // The ad and the callback are left in statics for the new Activity. A second call
            // before it starts overwrites them.
            FullRMActivity.pendingAd = adView;
            FullRMActivity.callback = getArLauncher();
            context.startActivity(intent);
        } catch (JSONException e) {
            Logger.log(e);
        }
    }

    /** The Activity's interstitial (InnerIntersitial): shown when ready, else loaded. Gives whether it was ready. */
    @JavascriptInterface
    public boolean showInterstitial(final String json) {
        final Activity activity = activity();
        final InnerIntersitial inner = InnerIntersitial.getInstance(context);
        // Readiness is read before the post, so the returned value and the branch taken agree.
        final boolean ready = inner.isInterAdsReady(activity);
        getHandler().post(new Runnable() {
            public void run() {
                if (ready) {
                    inner.showAds(activity);
                } else {
                    inner.updateAds(activity, json);
                }
            }
        });
        return ready;
    }

    /**
     * This ad over the Activity (MultiFuncService): "show" floats it, in the rect "left top right
     * bottom" or the whole window; "remove" takes it off; "preload" preloads the video page arg.
     */
    @JavascriptInterface
    public void floatView(final String method, final String arg) {
        final Activity activity = activity();
        final MultiFuncService service = MultiFuncService.getInstance(context);
        getHandler().post(new Runnable() {
            public void run() {
                try {
                    if ("show".equals(method)) {
                        // "0 100 720 400" places a 720x300 view at (0,100). A null arg, or a
                        // string Rect cannot parse, fills the window.
                        service.showInFloatView(activity, adView, arg == null ? null : Rect.unflattenFromString(arg));
                    } else if ("remove".equals(method)) {
                        service.removeFromFloatView(activity, adView);
                    } else {
                        // Any method other than show or remove, null included, preloads.
                        service.videoPreLoad(activity, arg);
                    }
                } catch (Exception e) {
                    Logger.log("JsInterface.floatView", method, e);
                }
            }
        });
    }

    /** Caches the files of a video ad (VideoService); true once they are all there. */
    @JavascriptInterface
    public boolean cacheVideo(String adJson) {
        VideoService service = VideoService.getInstance(context);
        boolean cached = service.isVideoAdValid(adJson);
        // The first call starts caching and returns false. Only a later call, after the files are
        // there, returns true.
        if (!cached) {
            service.setVideoAd(adJson);
        }
        return cached;
    }

    /**
     * Plays a cached video ad: over this ad for type 2, 3 or 4 (VideoFloatView), over the whole
     * Activity for any other type (VideoAdView); false when it is not cached.
     */
    @JavascriptInterface
    public boolean playVideo(String adJson, final int type) {
        final VideoAd videoAd = VideoService.getInstance(context).getVideoAd(adJson);
        if (videoAd == null) {
            return false;
        }
        getHandler().post(new Runnable() {
            public void run() {
                try {
                    // Types 2 to 4 float over this ad at its current size, which is 0x0 before
                    // layout. Any other type covers the Activity.
                    if (type < 2 || type > 4) {
                        new VideoAdView(activity(), adView).loadPositionAndSize(videoAd);
                        return;
                    }
                    int w = adView.getWidth();
                    int h = adView.getHeight();
                    adView.addView(adView.colorSeted ? new VideoFloatView(context, type, videoAd, w, h, adView.color, adView)
                            : new VideoFloatView(context, type, videoAd, w, h, adView),
                            new RelativeLayout.LayoutParams(w, h));
                } catch (Exception e) {
                    Logger.log("JsInterface.playVideo", e);
                }
            }
        });
        return true;
    }

    /** Hands the page's icon ads to the icon wheel (TurnplateIcon.updateIcons). */
    @JavascriptInterface
    public void updateIcons(final String json) {
        final Activity activity = activity();
        getHandler().post(new Runnable() {
            public void run() {
                TurnplateIcon.getInstance(context).updateIcons(activity, withIconIds(json));
            }
        });
    }

    /** Shows an entry of the icon wheel (TurnplateIcon.showIcons): "more" and "rtop" beside this ad. */
    @JavascriptInterface
    public void showIcons(final String from, final String style) {
        final Activity activity = activity();
        getHandler().post(new Runnable() {
            public void run() {
                try {
                    int[] location = new int[2];
                    // The anchor is in window coordinates. An ad at (0,1000) of 720x100 gives
                    // Rect(0,1000,720,1100).
                    adView.getLocationInWindow(location);
                    Rect anchor = new Rect(location[0], location[1], location[0] + adView.getWidth(),
                            location[1] + adView.getHeight());
                    TurnplateIcon.getInstance(context).showIcons(activity, anchor, from, withIconIds(style));
                } catch (JSONException e) {
                    Logger.log("JsInterface.showIcons", e);
                }
            }
        });
    }

    /** The icon drawables the app gave IconsAd, as the wheel reads them: resId and closeId. */
    private String withIconIds(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // A resId of 0 means the app gave no drawables, and the JSON goes on without them.
            // Unparsable JSON is returned as it came.
            if (adView.iconAdResId != 0) {
                root.put("resId", adView.iconAdResId).put("closeId", adView.iconAdCloseId);
            }
            return root.toString();
        } catch (JSONException e) {
            return json;
        }
    }

    /** The page reports that its ad starts loading: the type-25 log with its info (AdView.startLoad). */
    @JavascriptInterface
    public void startLoad(String info) {
        adView.startLoad(info);
    }

    /**
     * Starts, once, the local server that tells pages on this device the device's cuid
     * (LocalWebServer on SdkInfo.serverPort); each answer sends a GET to the url (one with a query).
     * Each call sets the cuid once the device's id can be read.
     */
    @JavascriptInterface
    public void startLocalServer(String url) {
        // The cuid is refreshed on every call, even after the server has started.
        String deviceId = AdManager.getDeviceId(context);
        if (deviceId != null && deviceId.length() > 0) {
            LocalWebServer.cuid = Codec.encode(deviceId);
        }
        // Checking and setting under the class lock is one step, so two pages calling at once
        // start one server per process.
        synchronized (LocalWebServer.class) {
            if (LocalWebServer.enabled) {
                return;
            }
            LocalWebServer.enabled = true;
        }
        // The application context keeps the server from holding the page's Activity.
        new LocalWebServer(context.getApplicationContext(), url, SdkInfo.serverPort);
    }
}
