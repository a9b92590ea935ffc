/*
 * Bridge object exposed to a web view's JavaScript. Its annotated methods receive JSON strings
 * from page scripts and turn them into native actions: opening apps, following action links,
 * starting downloads and reflective calls. These methods are called on the web view's bridge
 * thread, not the UI thread. So download starts and callbacks are posted to a handler bound to the
 * constructing thread's looper, and reflective invocation gets a new thread of its own. Results
 * return to the page through fireEvent, which escapes the payload and posts a task naming the
 * JavaScript callback.
 */
package com.baidu.mobads.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.util.AdWebView;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.remote.download.AdListPrefHelper;
import com.baidu.mobads.util.Utils;

import org.json.JSONObject;

public class JsInterfaceParent {

    /**
     * The handler is created at field initialization, so the object must be constructed on a
     * thread with a looper, normally the main thread, for posted tasks to run there.
     */
    private Handler uiHandler = new Handler();

    protected void fireEvent(final String caller, String _params) {
        // A null caller means there is no callback to fire, so nothing is posted; a null payload
        // is replaced by an empty string.
        if (caller == null) {
            return;
        }
        try {
            Logger.log("fireEvent", caller, _params);
            if (_params == null)
                _params = "";
            _params = Utils.escapeForJs(_params);
        } catch (Exception ex) {
            Logger.log(ex);
        } finally {
            // if encoding fails the unencoded params are sent instead
            uiHandler.post(new FireJsEventTask(this, caller, _params));
        }
    }

    protected Handler getHandler() {
        return uiHandler;
    }

    AdWebView remoteBridge;
    Context context;

    public JsInterfaceParent(Context context, AdWebView bridge) {
        this.context = context;
        this.remoteBridge = bridge;
    }

    @JavascriptInterface
    public void openApp(String _json) {
        Logger.log(new Object[] { "JsInterfaceParent.openApp:", _json });
        try {
            JSONObject json = new JSONObject(_json);
            // A missing pk gives an empty package name, which is still passed on to
            // AdManager.openApp.
            String pkgName = json.optString("pk", "");
            Logger.log("openApp:" + pkgName);
            AdManager.openApp(context, pkgName);

        } catch (Exception e) {
            Logger.log(e);
        }

    }

    @JavascriptInterface
    public void setActionUrl(String json, boolean retry) {
        
        Logger.log(new Object[] { "JsInterfaceParent.setActionUrl,json=", json });
        try {
            JSONObject root = new JSONObject(json);
            // act, url and inapp are required: if one is missing, a JSONException is thrown and
            // the whole call is only logged. title, monitor and close are optional.
            Act action = Act.parse(root.getInt("act"));
            String url = root.getString("url");
            boolean inApp = root.getBoolean("inapp");
            String title = root.optString("title");

            String monitorUrl = "";
            boolean closeCurrent = root.optBoolean("close", false);
            try {
                monitorUrl = root.optString("monitor", "");
            } catch (Exception e) {
            }
            switch (action) {
            case SMS:
            case PHONE:
            case MAIL:
                Utils.openUrl(context, url);
                break;
            case VIDEO:
                break;
            case DL:
                // Download links with inapp false are handed to the system like plain URLs; only
                // in-app downloads reach the steps below.
                if (!inApp) {
                    Utils.openUrl(context, url);
                    break;
                }
                String pk = "";
                try {
                    // A missing pk is logged, but the download still starts with an empty package
                    // key.
                    pk = root.getString("pk");
                } catch (Exception e) {
                    Logger.log("pk is missed");
                }
                try {
                    // The ad JSON is saved under the package key before the download task is
                    // posted; a failure here is logged and does not stop the download.
                    String adJson = root.optString("adJson", "");
                    AdListPrefHelper.saveJson(context,
                            pk, adJson);
                } catch (Exception e) {
                    Logger.log(e);
                }
              
                // The task is posted so the download starts on the handler's thread rather than on
                // the bridge thread; the full incoming JSON goes along with it.
                uiHandler.post(new StartDownloadTask2(this, url, title, pk, json));
                break;
            default:
                // Actions not listed above open inside the app only when inapp is true and
                // CacheUtils allows it; otherwise they go to the system.
                if (inApp && CacheUtils.canOpenInApp(context)) {
                    Intent intent = new Intent();
                    // The intent targets the activity class named by CacheUtils and names
                    // App2Activity in the remote_activity extra; the iframe extra is always true
                    // here.
                    intent.setClassName(context, CacheUtils.getActivityClassName());
                    intent.putExtra("remote_activity", App2Activity.class.getName());
                    intent.putExtra("monitor", monitorUrl);
                    intent.putExtra("curl", url);
                    intent.putExtra("iframe", true);
                    intent.putExtra("close", closeCurrent);
                    // the page's action parameters (adid, keyword, ...) go with the landing page's reports
                    intent.putExtra("paramsJson", json);
                    context.startActivity(intent);
                } else {
                    Utils.openUrl(context, url);
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }
    
    @JavascriptInterface
    public void installApp(String json) {
        Logger.log(new Object[] { "JsInterfaceParent.installApp:", json });
        try {
            JsInterface.installAppTemplate(context, json);

        } catch (Exception e) {
            Logger.log(e);
        }
    }

    @JavascriptInterface
    public void invoke(String oid, String method, String arg, String callback) {
        Logger.log("JsInterfaceParent.invoke:", oid, method, arg, callback);
        // Each call starts a new thread, so calls may run concurrently and finish in any order.
        // Note that ReflectInvokeTask takes arg before method.
        Thread t = new Thread(new ReflectInvokeTask(this, oid, arg, method, callback));
        t.start();
    }

    @JavascriptInterface
    public void getUnfinishAds(String ac, String div) {
        Logger.log(new Object[] { "JsInterfaceParent.getUnfinishAds,json=", div });
        // Sends the saved list for div back to the page by firing the ac callback with its string
        // form; a null ac sends nothing.
        fireEvent(ac, AdListPrefHelper.getAdList(context, div).toString());
    }

}
