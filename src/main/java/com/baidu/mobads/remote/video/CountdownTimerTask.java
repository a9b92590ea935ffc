package com.baidu.mobads.remote.video;

import java.util.TimerTask;

/**
 * The countdown timer's tick: it posts the countdown refresh of its container to that container's
 * UI handler, CountdownTask for a VideoContainer and CountdownTask2 for a VideoContainer2.
 */
class CountdownTimerTask extends TimerTask {
	final VideoContainer videoContainer;
	/**
	 * Exactly one of the two fields is set; the other is null.
	 */
	final VideoContainer2 container;

	CountdownTimerTask(VideoContainer videoContainer) {
		this.videoContainer = videoContainer;
		this.container = null;
	}

	CountdownTimerTask(VideoContainer2 container) {
		this.videoContainer = null;
		this.container = container;
	}

	@Override
	public void run() {
		// run is called on the Timer's own thread, so the view work is posted to the UI handler.
		if (videoContainer != null) {
			videoContainer.handler.post(new CountdownTask(this));
		} else {
			container.handler.post(new CountdownTask2(this));
		}
	}
}
