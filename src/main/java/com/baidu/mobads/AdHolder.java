package com.baidu.mobads;

import android.content.Context;

final class AdHolder {
	private VideoAdView adDispatcher;

	public AdHolder(Context context,  VideoAd videoAd) {
		this.adDispatcher = new VideoAdView(context);
		this.adDispatcher.showVideoAd(videoAd);
	}
}
