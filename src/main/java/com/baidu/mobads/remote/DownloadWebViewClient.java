package com.baidu.mobads.remote;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mobads.remote.util.Logger;

/**
 * Follows the redirects of a download URL in DownloaderTask's hidden web view until its
 * DownloadListener gets the file; a page that fails to load fails the download.
 */
class DownloadWebViewClient extends WebViewClient {

	final DownloaderTask task;

	DownloadWebViewClient(DownloaderTask task) {
		this.task = task;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logger.debug(DownloaderTask.DTAG, "shouldOverrideUrlLoading", url);
		// Returning true tells the WebView the host handled the URL, so this explicit loadUrl is
		// what follows the redirect in the same hidden view, where its DownloadListener can still
		// receive the file.
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Logger.debug(DownloaderTask.DTAG, "onPageStarted", url);
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Logger.debug(DownloaderTask.DTAG, "onReceivedError", errorCode, description, failingUrl);
		// The status is set before toastFailMessage, which cancels the notification and drops the
		// downloadList entry so the same file can be requested again.
		task.downloadStatus = DownloaderTask.DOWNLOAD_ERROR;
		task.toastFailMessage(DownloaderTask.DOWNLOAD_ERROR_DESC);
	}
}
