/*
 * Timer tick that rewrites the countdown label of the container it reaches through the timer task.
 * It cancels the container's timer once the video view has been released or under a second of
 * video remains.
 */
package com.baidu.mobads.remote.video;

import android.text.Html;
import android.widget.TextView;

class CountdownTask implements Runnable {
	final CountdownTimerTask timerTask;

	CountdownTask( CountdownTimerTask timerTask ) {
		this.timerTask = timerTask;
	}

	public void run() {
		if(this.timerTask.videoContainer.videoView == null){
			if (this.timerTask.videoContainer.timer != null) {
				this.timerTask.videoContainer.timer.cancel();
			}
			return;
		}
		if (this.timerTask.videoContainer.videoDuration <= 0) {
			this.timerTask.videoContainer.timeCountView.setText(Html.fromHtml(String.format(this.timerTask.videoContainer.countdownFormat, 0)));
		} else {
			// Milliseconds left, truncated to whole seconds: a duration of 15000 at position 12500
			// shows 2, while anything under 1000 ms yields 0 and stops the timer instead.
			int secondsLeft = this.timerTask.videoContainer.videoDuration- this.timerTask.videoContainer.videoView.getCurrentPosition();
			secondsLeft /= 1000;
			if (secondsLeft > 0) {
				this.timerTask.videoContainer.timeCountView.setText(Html.fromHtml(String.format(this.timerTask.videoContainer.countdownFormat, secondsLeft)));
			} else {
				if (this.timerTask.videoContainer.timer != null) {
					this.timerTask.videoContainer.timer.cancel();
					this.timerTask.videoContainer.timer = null;
				}
			}
		}
	}
	
}
