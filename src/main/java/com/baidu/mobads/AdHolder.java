package com.baidu.mobads;

import android.content.Context;

final class AdHolder {
	private VideoAdView videoAdView;

	public AdHolder(Context context,  VideoAd videoAd) {
		this.videoAdView = new VideoAdView(context);
		this.videoAdView.showVideoAd(videoAd);
	}
}
