/*
 * Builds the log URL for the ad view's container, appends the given info as an info parameter,
 * finishes the URL through CacheUtils.buildLogUrl with code 25 and sends it; an empty log URL
 * sends nothing, and any exception is swallowed.
 */
package com.baidu.mobads.remote;

import android.content.Context;

import com.baidu.mobads.remote.util.CacheUtils;

class AdInfoReporter implements Runnable {

	final AdView adView;
	final String info;

	AdInfoReporter(AdView adView, String info) {
		this.adView = adView;
		this.info = info;
	}

	@Override
	public void run() {
		try {
			Context context = adView.getAdContainer().getContext();
			String adInfoUrl = adView.getLogUrl(context, adView
					.getAdContainer().getAdPresent());
			if (!adInfoUrl.equals("")) {
				adInfoUrl += "&info=" + info;
				adInfoUrl = CacheUtils.buildLogUrl(adInfoUrl, 25);
				CacheUtils.sendLog(context, adInfoUrl);
			}
		} catch (Exception ex) {
		}
	}
}
