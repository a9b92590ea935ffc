package com.baidu.mobads.remote.video;

/**
 * The video shown while the host's own video is paused (ad type 3): the plain player with the
 * countdown and the logo.
 */
class PauseVideoView extends VideoContainer2 {

	PauseVideoView(VideoFloatView container) {
		super(container);
		// Assigned after the super constructor returns, so code inside that constructor does not
		// yet see PAUSE.
		adType = VideoFloatView.VideoType.PAUSE;
	}
}
