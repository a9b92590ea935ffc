/*
 * Only logs the click; installing any click listener makes the overlay clickable, so it consumes
 * taps.
 */
package com.baidu.mobads.remote.video;

import android.view.View;

import com.baidu.mobads.remote.util.Logger;

class VideoViewClickListener implements View.OnClickListener {

	final VideoAdView videoView;

	VideoViewClickListener(VideoAdView adView) {
		videoView = adView;
	}

	public void onClick(View view) {
		Logger.debug("VideoAdView.onClick");
	}

}
