/*
 * Chrome client that shows page-load progress on the progress bar, forwards it to the loading
 * overlay's handler and keeps the tab title in step with the page title.
 */
package com.baidu.mobads.remote;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.baidu.mobads.remote.cache.LoadingLayout;
import com.baidu.mobads.remote.util.AdWebView;
import com.baidu.mobads.remote.util.Logger;

class ProgressChromeClient extends WebChromeClient {

	final App2Activity activity;
	final ProgressBar progressBar;
	final LoadingLayout loadingView;
	final Handler handler;
	final AdWebView webView;

	ProgressChromeClient(App2Activity activity, ProgressBar progressBar,
			LoadingLayout loadingView, Handler handler, AdWebView webView) {
		this.activity = activity;
		this.progressBar = progressBar;
		this.loadingView = loadingView;
		this.handler = handler;
		this.webView = webView;
	}

	@Override
	public void onProgressChanged(WebView view, int urlprogress) {
		if (progressBar != null) {
			progressBar.setProgress(urlprogress);
			// The bar hides at 100 and shows again for any lower value, so a new load makes it
			// visible again.
			if (urlprogress >= 100) {
				progressBar.setVisibility(View.INVISIBLE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		Logger.log("AppActivity.onProgress url=" + view.getUrl() + " urlprogress="
				+ urlprogress + " loading.v=" + loadingView.getVisibility());
		// Progress is forwarded as message 0 only while the overlay is still visible and the page
		// has a URL, on the overlay's 0..50 half scale; arg2 is always 1 here.
		if (loadingView != null && handler != null
				&& loadingView.getVisibility() == View.VISIBLE
				&& webView.getUrl() != null) {
			// For example, 70 percent is sent as arg1 35.
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = urlprogress / 2;
			msg.arg2 = 1;
			handler.sendMessage(msg);
		}
		// The tab is addressed by the WebView's view id. Blank titles are skipped, so a tab keeps
		// its last non-empty text.
		if (activity.tabBar != null && webView != null
				&& webView.getTitle() != null
				&& !webView.getTitle().trim().equals(""))
			activity.tabBar.setTabText(webView.getId(), webView.getTitle());
	}
}
