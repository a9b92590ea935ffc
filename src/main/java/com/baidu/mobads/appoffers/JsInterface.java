package com.baidu.mobads.appoffers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.baidu.mobads.appoffers.constants.AppOffersConstants;
import com.baidu.mobads.appoffers.util.OffersLog;
import com.baidu.mobads.appoffers.util.OffersWebView;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The wall page's bridge, added to its web view as {@code window.MobadsSdk}. The page reads the config and
 * the points through it, credits orders, downloads offer apps, and names the JavaScript functions that get
 * the back and resume keys.
 */
class JsInterface {

    private static final String TAG = "JsInterface";
    private final Context context;
    private final OffersWebView webView;
    private final boolean embedded;
    /**
     * Bridge methods are called off the main thread. Work that creates web views or calls loadUrl
     * is posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by URL. Written on the main thread and read from bridge calls, hence concurrent.
     */
    final Map<String, AppDownloader> downloads = new ConcurrentHashMap<String, AppDownloader>();
    private volatile String backCallback;
    private volatile String resumeCallback;

    JsInterface(Context context, OffersWebView webView, boolean embedded) {
        this.context = context;
        this.webView = webView;
        this.embedded = embedded;
    }

    /** App id, secret and channel, and the SDK's platform and version, as JSON. */
    @JavascriptInterface
    public String getConfig() {
        try {
            JSONObject json = new JSONObject();
            json.put("appsid", OffersConfig.getAppSid(context));
            json.put("appsec", OffersConfig.getAppSec(context));
            json.put("channel", OffersConfig.getAppChannel());
            json.put("platform", AppOffersConstants.PLATFORM.toString());
            json.put("version", AppOffersConstants.VERSION.toString());
            return json.toString();
        } catch (Exception e) {
            OffersLog.debug(TAG, e);
            return "{}";
        }
    }

    @JavascriptInterface
    public int getPoints() {
        return PointsStore.getInstance().getPoints(context);
    }

    @JavascriptInterface
    public boolean subPoints(int points) {
        return PointsStore.getInstance().subPoints(context, points);
    }

    @JavascriptInterface
    public String getCurrencyName() {
        return PointsStore.getInstance().getCurrencyName(context);
    }

    @JavascriptInterface
    public boolean setCurrencyName(String name) {
        return PointsStore.getInstance().setCurrencyName(context, name);
    }

    /** Credits an order's points once: a sign already in the ledger adds nothing. */
    @JavascriptInterface
    public boolean addPoints(String sign, long time, int points) {
        // The ledger is written first. Points are added only when savePoint returns true.
        return PointDbHelper.savePoint(context, sign, time, points)
                && PointsStore.getInstance().addPoints(context, points);
    }

    /** Downloads an offer app; once it is installed, its points are credited. A duplicate keeps the running one. */
    @JavascriptInterface
    public void download(final String url, final String appName, final String pkgName, final int points) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppDownloader downloader = new AppDownloader(context, url, appName, pkgName, points);
                // A new downloader always replaces the entry. A duplicate (progress -1) is stored
                // only when the URL has no entry, so a running download's progress stays visible.
                if (downloader.getProgress() != -1 || !downloads.containsKey(url)) {
                    downloads.put(url, downloader);
                }
            }
        });
    }

    /** 0..100, or AppDownloader's error codes. */
    @JavascriptInterface
    public int getProgress(String url) {
        AppDownloader downloader = downloads.get(url);
        // An unknown URL reports 0, the same as a download that has just started.
        return downloader == null ? 0 : downloader.getProgress();
    }

    @JavascriptInterface
    public void cancelDownload(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppDownloader downloader = downloads.get(url);
                if (downloader != null) {
                    downloader.cancelDownload();
                }
            }
        });
    }

    /** The page's function that gets the back key, instead of the web history. */
    @JavascriptInterface
    public void watchBack(String callback) {
        backCallback = callback;
    }

    /** The page's function that is called when the wall comes back into view. */
    @JavascriptInterface
    public void watchResume(String callback) {
        resumeCallback = callback;
    }

    @JavascriptInterface
    public void cleanWatchBack() {
        backCallback = null;
    }

    /** Closes the full-screen wall; an embedded wall stays. */
    @JavascriptInterface
    public void close() {
        if (!embedded && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    boolean hasProgress() {
        for (AppDownloader downloader : downloads.values()) {
            // True while any download is between 0 and 99. Errors and completion do not count.
            if (downloader.getProgress() >= 0 && downloader.getProgress() < 100) {
                return true;
            }
        }
        return false;
    }

    boolean hasWatchBack() {
        return backCallback != null && backCallback.length() > 0;
    }

    void fireBackKey() {
        call(backCallback);
    }

    void fireResumeKey() {
        call(resumeCallback);
    }

    /**
     * The name is inserted unchanged into "javascript:name()", so it must be a function callable
     * with no arguments.
     */
    private void call(final String callback) {
        if (callback == null || callback.length() == 0) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + callback + "()");
            }
        });
    }
}
