package com.baidu.mobads.appoffers.util;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The web view the wall page runs in: JavaScript and DOM storage on, as the page needs for the MobadsSdk bridge.
 */
public class OffersWebView extends WebView {

    public OffersWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        // The page needs JavaScript to reach the bridge and DOM storage to keep its local state.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
