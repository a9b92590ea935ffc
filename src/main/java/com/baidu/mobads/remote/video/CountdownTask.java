package com.baidu.mobads.remote.video;

import android.text.Html;
import android.widget.TextView;

class CountdownTask implements Runnable {
	final CountdownTimerTask container;

	CountdownTask( CountdownTimerTask vc ) {
		this.container = vc;
	}

	/**
	 * Stops the timer once videoView has been released. The remaining seconds are truncated: 2999
	 * ms shows 2. When 0 is reached, the timer is cancelled and the last shown value stays.
	 */
	public void run() {
		if(this.container.videoContainer.videoView == null){
			if (this.container.videoContainer.timer != null) {
				this.container.videoContainer.timer.cancel();
			}
			return;
		}
		if (this.container.videoContainer.videoDuration <= 0) {
			this.container.videoContainer.timeCountView.setText(Html.fromHtml(String.format(this.container.videoContainer.countdownFormat, 0)));
		} else {
			int i = this.container.videoContainer.videoDuration- this.container.videoContainer.videoView.getCurrentPosition();
			i /= 1000;
			if (i > 0) {
				this.container.videoContainer.timeCountView.setText(Html.fromHtml(String.format(this.container.videoContainer.countdownFormat, i)));
			} else {
				if (this.container.videoContainer.timer != null) {
					this.container.videoContainer.timer.cancel();
					this.container.videoContainer.timer = null;
				}
			}
		}
	}
	
}
