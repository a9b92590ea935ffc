package com.baidu.mobads.remote;

import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView with getUrl() as the platform gives it: a javascript: URL runs in the page shown,
 * which stays the view's URL, where Robolectric takes the javascript: URL as the view's URL.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    private String page;

    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        // A javascript: URL runs in the page shown and does not replace it.
        if (!url.startsWith("javascript:")) {
            page = url;
        }
    }

    @Implementation
    protected String getUrl() {
        // Null until a URL other than javascript: is loaded.
        return page;
    }
}
