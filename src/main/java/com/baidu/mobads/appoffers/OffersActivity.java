package com.baidu.mobads.appoffers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mobads.appoffers.util.OffersLog;
import com.baidu.mobads.appoffers.util.OffersWebView;
import com.baidu.mobads.appoffers.util.OffersWebViewClient;
import com.baidu.mobads.utils.XAdCommonUtils;

/**
 * Full-screen host for the offer wall page. The page reaches the app through the bridge object
 * registered as "MobadsSdk".
 */
public class OffersActivity extends Activity {

    private static final String TAG = OffersActivity.class.getSimpleName();
    private OffersWebView webView;
    private ProgressDialog progressDialog;
    private Handler handler = new Handler();
    private JsInterface jsInterface;
    private boolean destroyed = false;
    private boolean dialogDismissed = false;

    protected Handler getHandler() {
        return handler;
    }

    /**
     * Runs on the handler's thread, so it is safe to call from WebView callbacks. After
     * dismissDialog has run, every show or hide request is dropped, so the dialog cannot reappear
     * while the activity closes.
     */
    protected void loading(final boolean show) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(dialogDismissed) {
                        OffersLog.debug(TAG, "finished, not to show dialog");
                        return;
                    }
                    if (show) {
                        progressDialog.show();
                    } else {
                        progressDialog.hide();
                    }
                } catch (Exception e) {
                    OffersLog.debug(TAG, e);
                }

            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OffersLog.debug(TAG, "onCreate");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中");
        // Back while the dialog is showing closes the whole activity, not just the dialog. Only
        // ACTION_DOWN acts, so one press does not finish the activity twice.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                try {
                    OffersLog.debug(TAG, "ProcessDialog", progressDialog.isShowing(),
                            keyEvent.getAction(), webView.canGoBack(),
                            keyCode, "/", KeyEvent.KEYCODE_BACK);

                    if (KeyEvent.KEYCODE_BACK == keyCode
                            && progressDialog.isShowing()
                            && KeyEvent.ACTION_DOWN == keyEvent.getAction()) {
                        OffersLog.debug(TAG, "ProcessDialog BACK");

                        dismissDialog();
                        finish();
                        return true;
                    }
                } catch (Exception e) {
                    OffersLog.debug(TAG, e);
                }
                return false;
            }
        });

        final String url = getIntent().getStringExtra("curl");

        webView = new OffersWebView(this);

        // This must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(webView);

        // Copies the launching activity's full-screen state. showOffers passes it as the string
        // "true" or "false".
        if(getIntent().getStringExtra("isFullScreen").equalsIgnoreCase("true")){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        jsInterface = new JsInterface(this, webView, false);
        webView.addJavascriptInterface(jsInterface, "MobadsSdk");

        WebViewClient webViewClient = new OffersWebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                try {
                    OffersLog.debug(TAG, "shouldOverrideUrlLoading " + url);
                    // A URL with no "http" anywhere in it is left to the WebView's default
                    // handling.
                    if (!url.contains("http")) {
                        OffersLog.debug(TAG, "shouldOverrideUrlLoading,return false");
                        return false;
                    }
                    // A link to another host than the wall page's opens in the browser, away from the bridge.
                    if (!Uri.parse(getIntent().getStringExtra("curl")).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                        new XAdCommonUtils().browserOutside(OffersActivity.this, url);
                        return true;
                    }
                    // Same-host links load in place with the spinner shown. Returning true keeps
                    // the WebView from loading them a second time.
                    loading(true);
                    view.loadUrl(url);
                }catch (Exception e) {
                    OffersLog.debug(TAG, e);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                OffersLog.debug(TAG, "onPageStarted,url=", url);
                // A page start whose URL lacks "http" is stopped and shows no spinner.
                if (!url.contains("http")) {
                    view.stopLoading();
                    return;
                }
                super.onPageStarted(view, url, favicon);
                try {
                    loading(true);
                }catch (Exception e) {
                    OffersLog.debug(TAG, e);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    OffersLog.debug(TAG, "onPageFinished");
                    loading(false);
                }catch (Exception e) {
                   OffersLog.debug(TAG, e);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            // Only a failed load of the wall page itself is replaced by the local error page;
            // other failures are just logged. The base URL stays the wall URL, so relative links
            // in the error page resolve against it.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                OffersLog.debug(TAG, "onReceivedError", errorCode, description, failingUrl);
                try {

                    if (failingUrl.startsWith("https://mobads.baidu.com/wall/wall.htm")) {
                        view.loadDataWithBaseURL(url, ApkInstaller.getErrorPage(), "text/html", "UTF-8", null);
                    }

                } catch (Exception e) {
                    OffersLog.debug(TAG, e);
                }

            }
        };

        webView.setWebViewClient(webViewClient);

        loading(true);
        webView.loadUrl(url);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            OffersLog.debug(TAG, keyCode + "|" + event, webView.canGoBack());

            // Back steps through the page history first and closes the activity only from the
            // first page. R reloads the current page.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_R ) {
                webView.reload();
                return true;
            }
        } catch (Exception e) {
            OffersLog.debug(TAG, e);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        destroyed = false;
        OffersLog.debug(TAG, "onResume");

    }

    @Override
    protected void onPause() {
        // Dismissing here keeps the dialog from outliving the activity's window.
        try {
            OffersLog.debug(TAG, "onPause");
            progressDialog.dismiss();
        } catch (Exception e) {
            OffersLog.debug(TAG, e);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            OffersLog.debug(TAG, "onDestroy");
            destroyed = true;
            webView.stopLoading();
            // While the bridge reports work in progress, the WebView is kept alive. destroyWebView
            // can free it later, because destroyed is already set.
            if (!jsInterface.hasProgress()) {
                webView.destroy();
            }
            jsInterface.cleanWatchBack();
        } catch (Exception e) {
            OffersLog.debug(TAG, e);
        }
        super.onDestroy();
    }

    /**
     * Sets dialogDismissed so that loading() calls already queued, or made later, cannot reopen
     * the dialog.
     */
    private void dismissDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    dialogDismissed = true;
                    progressDialog.dismiss();
                } catch (Exception e) {
                    OffersLog.debug(TAG, e);
                }
            }
        });
    }

    protected void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Destroys the WebView only when it is hidden and the activity has already been destroyed. A
     * visible or missing WebView is left alone.
     */
    protected void destroyWebView() {
        if (webView == null || webView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (destroyed) {
            OffersLog.debug(TAG, "webview destroy");
            webView.destroy();
        }
    }


    /**
     * Runs before onKeyDown. When the page has registered for back presses, the press goes to the
     * page and history navigation is skipped.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        OffersLog.debug("OffersActivity.dispatchKeyEvent");
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            if (jsInterface != null && jsInterface.hasWatchBack()) {
                jsInterface.fireBackKey();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onRestart() {
        // Tells the page the activity is coming back after being stopped.
        if (jsInterface != null) {
            jsInterface.fireResumeKey();
        }
        super.onRestart();
    }

    public OffersWebView getWebview() {
        return webView;
    }
}
