package com.baidu.mobads.appoffers;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.baidu.mobads.appoffers.util.OffersLog;
import com.baidu.mobads.appoffers.util.OffersWebView;
import com.baidu.mobads.appoffers.util.OffersWebViewClient;
import com.baidu.mobads.utils.XAdCommonUtils;

/**
 * Embeddable form of the wall: a WebView with a centred loading overlay and no back-key handling.
 */
public class OffersView extends RelativeLayout {
    private static final String TAG = OffersView.class.getSimpleName();
    private OffersWebView webView;
    private Handler handler = new Handler();
    private JsInterface jsInterface;
    float density;
    int progress = 0;

    protected Handler getMyHandler() {
        return handler;
    }

    public OffersView(Context context, boolean bar) {
        super(context);
        // The page always gets noback=true. bar=true sends nobar=false, and bar=false sends
        // nobar=true.
        final String wallUrl = "https://mobads.baidu.com/wall/wall.htm?noback=true&nobar="
                + (bar ? "false" : "true");

        density = getResources().getDisplayMetrics().density;

        webView = new OffersWebView(context);

        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(webView, params);

        final RelativeLayout overlay = new RelativeLayout(context);
        // A translucent 100dp square behind an 80dp spinner. Sizes scale by density, e.g. 100dp at
        // density 2.0 is 200px.
        overlay.setBackgroundColor(0xAF777676);
        overlay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap hides the overlay only once loading has reached 30 percent. Earlier taps
                // do nothing.
                if (progress >= 30) {
                    overlay.setVisibility(View.INVISIBLE);
                }

            }
        });

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams pparams = new RelativeLayout.LayoutParams((int) (80 * density), (int) (80 * density));
        pparams.addRule(CENTER_IN_PARENT);
        overlay.addView(progressBar, pparams);

        RelativeLayout.LayoutParams oparams = new RelativeLayout.LayoutParams((int) (100 * density), (int) (100 * density));
        oparams.addRule(CENTER_IN_PARENT);
        layout.addView(overlay, oparams);

        addView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress = newProgress;
                // The overlay hides by itself once progress passes 50, even without a tap.
                if (newProgress > 50) {
                    if (overlay.getVisibility() == View.VISIBLE)
                        overlay.setVisibility(View.INVISIBLE);
                }
            }

        });
        jsInterface = new JsInterface(context, webView, true);
        webView.addJavascriptInterface(jsInterface, "MobadsSdk");

        WebViewClient webViewClient = new OffersWebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                try {
                    OffersLog.debug(TAG, "shouldOverrideUrlLoading " + url);
                    if (!url.contains("http")) {
                        OffersLog.debug(TAG, "shouldOverrideUrlLoading,return false");
                        return false;
                    }
                    // A link to another host than the wall page's opens in the browser, away from the bridge.
                    if (!Uri.parse(wallUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                        new XAdCommonUtils().browserOutside(getContext(), url);
                        return true;
                    }
                    // Same-host links load in place. Unlike the activity, no spinner is shown for
                    // them here.
                    view.loadUrl(url);
                } catch (Exception e) {
                    OffersLog.debug(TAG, e);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                OffersLog.debug(TAG, "onPageStarted,url=", url);
                if (!url.contains("http")) {
                    view.stopLoading();
                    return;
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            // Only a failed load of the wall page is replaced by the local error page, with the
            // wall URL as base. Other errors are only logged.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                OffersLog.debug(TAG, "onReceivedError", errorCode, description, failingUrl);
                try {
                    if (failingUrl.startsWith("https://mobads.baidu.com/wall/wall.htm")) {
                        view.loadDataWithBaseURL(wallUrl, ApkInstaller.getErrorPage(), "text/html", "UTF-8", null);
                    }

                } catch (Exception e) {
                    OffersLog.debug(TAG, e);
                }

            }
        };

        webView.setWebViewClient(webViewClient);
        webView.loadUrl(wallUrl);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        OffersLog.debug(TAG, "onWindowVisibilityChanged", visibility);
        // Each time the window becomes visible, the page is told it has resumed.
        if (visibility == VISIBLE) {
            if (jsInterface != null) {
                jsInterface.fireResumeKey();
            }
        }
    }

    protected void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            OffersLog.debug(TAG, "onDetachedFromWindow");
            webView.stopLoading();
            // While the bridge reports work in progress, the WebView is not destroyed on detach.
            if (!jsInterface.hasProgress()) {
                webView.destroy();
            }
            jsInterface.cleanWatchBack();
        } catch (Exception e) {
            OffersLog.debug(TAG, e);
        }
        super.onDetachedFromWindow();
    }

}
