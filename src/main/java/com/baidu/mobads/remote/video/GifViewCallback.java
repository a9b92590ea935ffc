package com.baidu.mobads.remote.video;

import android.view.View;

import com.baidu.mobads.remote.util.Logger;

/**
 * Told by a GifView of the end frame whether its GIF could be decoded; a GIF that cannot be
 * decoded is hidden, so the end frame shows its background and the replay button alone.
 */
class GifViewCallback {
	final VideoSwitchContainer container;

	GifViewCallback(VideoSwitchContainer container) {
		this.container = container;
	}

	void onLoaded(GifView view, boolean decoded) {
		Logger.debug("GifView loaded", decoded, container.videoAd);
		if (!decoded) {
			// This runs on every setSource, and a later successful decode does not make the view
			// visible again.
			view.setVisibility(View.GONE);
		}
	}
}
