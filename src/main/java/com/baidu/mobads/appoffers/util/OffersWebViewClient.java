package com.baidu.mobads.appoffers.util;

import android.webkit.WebViewClient;

/**
 * Base client of the wall's web views; the wall screens override the page events they handle.
 */
public class OffersWebViewClient extends WebViewClient {
}
