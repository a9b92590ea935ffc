package com.baidu.mobads.remote.video;

/**
 * Runs autoHideSeconds after playback starts and adds the close button to the video.
 */
class AutoHideTask implements Runnable {
	final VideoContainer container;

	AutoHideTask(VideoContainer container) {
		this.container = container;
	}

	/**
	 * This only adds the close button; the task does not schedule or cancel itself.
	 */
	@Override
	public void run() {
		container.addCloseButton();
	}
}
