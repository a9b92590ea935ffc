package com.baidu.mobads.remote.video;

/**
 * The interstitial video (ad type 2): the closeable player with the volume button and the brand
 * and search strip, which VideoContainer2 adds for this type.
 */
class InterstitialVideoView extends CloseableVideoContainer {

	InterstitialVideoView(VideoFloatView container) {
		super(container);
		// Assigned after the super constructor returns, so code inside that constructor does not
		// yet see INTERSTITIAL.
		adType = VideoFloatView.VideoType.INTERSTITIAL;
	}
}
