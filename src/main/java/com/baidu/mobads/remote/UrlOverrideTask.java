/*
 * Finishes an overridden navigation by passing its URL to processClickAfter, resolving a download
 * way only when a tap was recorded and using "ignore" otherwise.
 */
package com.baidu.mobads.remote;

class UrlOverrideTask implements Runnable {

	final String url;
	final AppWebViewClient owner;

	UrlOverrideTask(AppWebViewClient owner, String url) {
		this.owner = owner;
		this.url = url;
	}

	@Override
	public void run() {
		String dlWay = "ignore";
		if (owner.activity.clicked) {
			dlWay = owner.activity.resolveDlWay(url);
		}
		owner.activity.processClickAfter(owner.webView, url,
				owner.activity.touched,
				dlWay);
	}
}
