package com.baidu.mobads.util;

import android.webkit.WebViewClient;

/** The base of the SDK's WebView clients; each container overrides the calls it handles. */
public class BrowserWebViewClient extends WebViewClient {
}
