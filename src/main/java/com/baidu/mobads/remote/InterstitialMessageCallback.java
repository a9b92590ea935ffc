package com.baidu.mobads.remote;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.baidu.mobads.remote.util.Logger;

/**
 * Follows a preloaded interstitial through its AdView's messages: the first onAdShow means the
 * page has its ad (ready); a failure or dismissal takes the ad off the screen and drops it, so the
 * next updateAds loads a new one.
 */
class InterstitialMessageCallback implements Handler.Callback {

	final InnerIntersitial inner;
	final InnerIntersitial.InterStruct struct;
	final Activity activity;

	InterstitialMessageCallback(InnerIntersitial inner, InnerIntersitial.InterStruct struct, Activity activity) {
		this.inner = inner;
		this.struct = struct;
		this.activity = activity;
	}

	@Override
	public boolean handleMessage(Message msg) {
		String method = msg.getData().getString("method");
		Logger.log("InterstitialMessageCallback", method);
		// Only the first onAdShow marks the ad ready. Once it is showing, a later onAdShow leaves
		// the flags as they are.
		if ("onAdShow".equals(method) && !struct.showing) {
			struct.loading = false;
			struct.ready = true;
		} else if ("onAdFailed".equals(method) || "onAdDismissed".equals(method)) {
			struct.loading = false;
			struct.ready = false;
			struct.showing = false;
			// The view is taken off and the struct for this Activity is dropped, so the next
			// updateAds builds a new ad rather than reusing a failed or closed one.
			inner.removeAd(activity, struct.adView);
			inner.removeInterStruct(inner.getActivityKey(activity));
		}
		return true;
	}
}
