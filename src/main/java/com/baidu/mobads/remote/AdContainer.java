package com.baidu.mobads.remote;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.baidu.mobads.remote.util.AdWebView;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.util.Utils;

import java.lang.reflect.Method;

import org.json.JSONObject;

public final class AdContainer extends AdWebView {

    static JSONObject params = new JSONObject();

    final JsInterface jsInterface;
    /**
     * Built by a field initializer, which runs after the superclass constructor but before the
     * constructor body, so it already exists when the page starts loading.
     */
    AdViewListener adListener = new AdContainerListener(this);
    /**
     * Sent to the page as AP in the getConfs answer; when true, preLoad sends nothing.
     */
    private final boolean adPresent;

    public AdContainer(Context context, boolean adPresent, String url, final AdView adView) {
        // adView is dereferenced here, so a null adView throws before any other setup.
        super(context, true,
                adView.type != 0 );
        Logger.log("AdContainer.type=" + adView.type);
        // onKeyDown treats types 1, 3 and 4 specially, and shouldOverrideUrlLoading treats types 1
        // and 3 specially.
        adType = adView.type;
        this.adPresent = adPresent;
        // A null or empty url keeps the default page set by the field initializer.
        if (url != null && !"".equals(url)) {
            adUrl = url;
        }
        this.adView = adView;
        Logger.log("AdContainer.Constructor setBackgroundColor(0)");
        // Calls super directly, so the override below does not overwrite backgroundColor or send
        // the colour to the page.
        super.setBackgroundColor(Color.TRANSPARENT);
        // On API 14 and above, switch to a software layer through reflection
        try {
            // Build.VERSION.SDK is a string and is parsed here. Any failure, whether parsing,
            // lookup or invoke, is only logged and leaves the default layer in place.
            if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
                Class<?> viewClass = Class.forName("android.view.View");
                Method setLayerType = viewClass.getDeclaredMethod(
                        "setLayerType", new Class[]{Integer.TYPE, Paint.class});
                setLayerType.setAccessible(true);
                setLayerType.invoke(this, new Object[]{View.LAYER_TYPE_SOFTWARE, null});
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        jsInterface = new JsInterface(this);
        jsInterface.setAdView(adView);
        this.addJavascriptInterface(jsInterface, "MobadsSdk");
        Logger.log("AdContainer.Constructor after addJavascriptInterface");
        Logger.log("AdContainer.constructor threadid:"  + Thread.currentThread().getId());

        setWebViewClient(new AdContainerWebViewClient(this));
        Logger.log("AdContainer.Constructor after setWebViewClient & parent.isPreLoad:" + adView.isPreLoad);
        // A preloaded view loads now but leaves loaded false. onLayout and onAttachedToWindow both
        // skip preloading views, so neither loads it again.
        if (adView.isPreLoad) {
            Logger.log("AdContainer.Constructor Load from", adUrl);
            loadUrl(this, adUrl);
        }
    }

    int adType = 0;
    /**
     * Field initializers run before the constructor body, so a non-empty constructor url replaces
     * this default.
     */
    String adUrl = "https://mobads.baidu.com/ads/index.htm";
    AdView adView;

    /**
     * Ignores a null view and swallows any load exception after logging it, so callers never see a
     * failed load.
     */
    private void loadUrl(WebView view, String url) {
        if (view != null) {
            try {
                view.loadUrl(url);
            } catch (Exception e) {
                Logger.log("AdContainer:error in loadUrl");
            }
        }
    }

    /**
     * Until this is set, notifyListener drops every event.
     */
    private Handler.Callback messageCallback;

    public void setMessageCallback(Handler.Callback messageCallback) {
        this.messageCallback = messageCallback;
    }

    /**
     * Puts the event name into the caller's bundle under "method" and runs the callback
     * synchronously on the calling thread. For example, onAdFailed("x") delivers a bundle with
     * p_reason=x and method=onAdFailed. Any exception, including one thrown by the callback, is
     * logged and dropped.
     */
    void notifyListener(String method, Bundle b) {
        try {
            if (null == messageCallback) {
                return;
            }
            Logger.log("AdView.listenerAction", method, b);
            Message message = new Message();
            b.putString("method", method);
            message.setData(b);
            messageCallback.handleMessage(message);
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    final void sendEvent(String event) {
        Bundle b = new Bundle();
        notifyListener(event, b);
    }

    // True when any ancestor view is GONE
    private boolean hasGoneParent() {
        // Walks up the parent chain. When it reaches a parent that is not a View, the cast throws
        // and the catch returns false, so reaching the top of the tree means no GONE ancestor.
        try {
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getVisibility() == View.GONE) {
                    return true;
                }
                parent = (View) parent.getParent();
            }
            return false;
        } catch (Exception e) {
            Logger.log("hasParentGoneSetting", "AdContainer没有设置为Gone的父控件");
            return false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view under a GONE ancestor is not laid out, so onLayout cannot start the load.
        // Attaching starts it instead, at most once, and only for views that did not preload.
        if (!loaded) {
            boolean hasGoneParent = hasGoneParent();
            Logger.log("AdContainer.onAttachedToWindow:" + hasGoneParent);
            if (hasGoneParent && !adView.isPreLoad) {
                loaded = true;
                Logger.log("AdContainer.Constructor.onAttachedToWindow Load from", adUrl);
                loadUrl(this, adUrl);
            }
        }
    }

    /**
     * Created with the Looper of the thread that constructs the container.
     * AdContainerWebViewClient posts listener calls through it.
     */
    private final Handler handler = new Handler();

    Handler getMainHandler() {
        return this.handler;
    }

    private int backgroundColor = 0xFF555555;
    private int alpha = 255;
    private int playPosition = -1;

    /**
     * Set through setInited and cleared by reset for a reloading view. Calls guarded by getInited
     * do nothing while it is false.
     */
    private boolean inited;

    public void setInited(boolean inited) {
        Logger.log("AdView.setInited in sdk:" + inited);
        this.inited = inited;
    }

    public boolean getAdPresent() {
        return adPresent;
    }

    public JsInterface getJsInterface() {
        return jsInterface;
    }

    public int getPlayPosition() {
        return playPosition;
    }

    public int getAlphaValue() {
        return alpha;
    }

    public int getDefaultLayer() {
        return 0;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Logger.log(this + " AdContainer.Constructor.onLayout", changed, l, t, r, b);
        // Loads on the first layout that reports a change. Preloading views loaded in the
        // constructor, and interstitial views get no load from this method.
        if (loaded || !changed) {
            return;
        }
        if (adView.isPreLoad) {
            return;
        }
        if (adView.isInterstitialSdkView()) {
        } else {
            loaded = true;
            Logger.log("AdContainer.Constructor Load from", adUrl);
            loadUrl(this, adUrl);
        }
    }

    /**
     * Set only by onAttachedToWindow and onLayout, and never cleared in this class.
     */
    private boolean loaded = false;

    public boolean getInited() {
        return inited;
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        if (getInited()) {
            loadUrl(this,
                    String.format("javascript:(function(){baidu.mobads.Interface.setBgColor(0x%x);})()", color));
        }
    }

    public void play() {
        Logger.log("AdContainer.play inited=" + getInited() + "  " + this);
        if (getInited()) {
            Logger.log("AdContainer.play");
            loadUrl(this, "javascript:(function(){baidu.mobads.Interface.play();})()");
        }
    }

    public void pause() {
        if (getInited()) {
            Logger.log("AdContainer.pause");
            loadUrl(this, "javascript:(function(){baidu.mobads.Interface.pause();})()");
        }
    }

    public void onDetached() {
        if (getInited()) {
            Logger.log("AdContainer.onDetached");
            loadUrl(this, "javascript:(function(){baidu.mobads.Interface.onDetached();})()");
        }
    }

    public void onInterstitialBackEnd() {
        Logger.log("AdContainer.onInterBackEnd");
        if (getInited()) {
            loadUrl(this, "javascript:(function(){baidu.mobads.Interface.onAdPlayEnd();})()");
        }
    }

    /**
     * Unlike most calls into the page, this one forwards even before init. An error above 0, such
     * as {"error":2}, makes the view visible first. Unparseable input or a missing error key is
     * only logged, and the text is still forwarded escaped for the single-quoted JS string.
     */
    public void onVideoPlayEnd(String pars) {
        Logger.log("AdContainer.onVideoPlayEnd");
        try {
            JSONObject json = new JSONObject(pars);
            int error = json.getInt("error");
            if (error > 0) {
                Logger.log("AdContainer.onVideoPlayEnd, error=", error);
                setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        loadUrl(this, String.format("javascript:(function(){baidu.mobads.Interface.onVideoPlayEnd('%s');})()", Utils.escapeForJs(pars)));
    }

    public void onActionFinish(String pars) {
        if (getInited()) {
            Logger.log("AdContainer.onLPFinish");
            loadUrl(this, String.format("javascript:(function(){baidu.mobads.Interface.onActionFinish('%s');})()", Utils.escapeForJs(pars)));
        }
    }

    public AdViewListener getInlineAdListener() {
        return adListener;
    }

    /**
     * Cleared by reset; sendReport only logs it.
     */
    private boolean reported;

    /** A full-screen page opened from this ad has sent its report (FullRMActivity). */
    void setReported(boolean reported) {
        this.reported = reported;
    }

    /** Hands the report of a full-screen page opened from this ad to this ad's page. */
    void sendReport(String pars) {
        Logger.log("AdContainer.sendReport reported=" + reported);
        loadUrl(this, String.format("javascript:(function(){baidu.mobads.Interface.sendReport('%s');})()", Utils.escapeForJs(pars)));
    }

    /** Shown in a window: only then do the window's and the parent's visibility tell about the ad. */
    boolean isActive() {
        return getWindowToken() != null;
    }

    /**
     * Makes the view ready for another showing (AdView.prepareForInterstitial): a view that is to
     * load anew reloads its page; one that keeps its preloaded page hands that page preLoad.
     */
    void reset() {
        reported = false;
        if (adView.isPreLoad) {
            // Cleared before reloading, so guarded calls made during the reload are skipped until
            // the new page is marked inited again.
            inited = false;
            loadUrl(this, adUrl);
        } else {
            preLoad();
        }
    }

    /**
     * The script checks the page's global namespace before calling, so a page that has not defined
     * it gets no script error.
     */
    void preLoad() {
        if (!getAdPresent()) {
            loadUrl(this, "javascript:(function(){window.baidu&&baidu.mobads.Interface.preLoad();})()");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log("AdContainer.back type=" + adType);
        if (adType == 3) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (canGoBack()) {
                    Logger.log("AdContainer.onkeyDown canGoback");
                    goBack();
                    return true;
                } else {
                    Logger.log("AdContainer.onkeyDown cannot Goback");
                    getJsInterface().closePage();
                    return true;
                }
            }
        } else if (adType == 1) {
            if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
                Logger.log("AdContainer.onkeyDown canGoback");
                goBack();
                return true;
            }
        } else if (adType == 4) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (getInited()) {
                    this.onInterstitialBackEnd();
                    return true;
                } else {
                    Logger.log("AdContainer.onkeyDown interstitial, not inited!");
                    adListener.onAdDismissed();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
