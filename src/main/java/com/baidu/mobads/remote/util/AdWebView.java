package com.baidu.mobads.remote.util;

import android.content.Context;

import com.baidu.mobads.util.BrowserView;

/**
 * The web view of the remote package's ad pages and landing pages. It keeps the URL of the page it
 * last started loading in url (set by its WebViewClient).
 */
public class AdWebView extends BrowserView {

	/**
	 * Holds the page last started, not the one currently shown; it stays null until the first load
	 * begins.
	 */
	public String url;

	/**
	 * @param javaScript whether the page may run JavaScript (the bridge pages need it)
	 * @param scrollable whether the page shows scroll bars; a banner (ad type 0) does not
	 */
	public AdWebView(Context context, boolean javaScript, boolean scrollable) {
		super(context);
		getSettings().setJavaScriptEnabled(javaScript);
		// One flag drives both scroll bars, so a page cannot get only vertical or only horizontal
		// bars.
		setVerticalScrollBarEnabled(scrollable);
		setHorizontalScrollBarEnabled(scrollable);
	}
}
