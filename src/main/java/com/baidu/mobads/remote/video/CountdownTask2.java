/*
 * Refreshes the remaining-seconds label from the fields of the container reached through a
 * CountdownTimerTask. It cancels the container's timer once the video view is gone or no whole
 * seconds remain.
 */
package com.baidu.mobads.remote.video;

import android.text.Html;

class CountdownTask2 implements Runnable {
	final CountdownTimerTask timerTask;

	CountdownTask2(CountdownTimerTask timerTask) {
		this.timerTask = timerTask;
	}

	@Override
	public void run() {
		if (timerTask.container.videoView == null) {
			if (timerTask.container.timer != null)
				timerTask.container.timer.cancel();
			return;
		}
		// Duration is -1 after load until startPlay reads it from the view, so until then the
		// label shows 0.
		if (timerTask.container.duration <= 0) {
			timerTask.container.timeCountView
					.setText(Html.fromHtml(String.format(timerTask.container.timeCountFormat, 0)));
			return;
		}
		// Truncates to whole seconds: a 15000 ms duration at position 5400 gives 9, shown as "09"
		// by the branch below.
		int secondsLeft = (timerTask.container.duration - timerTask.container.videoView
				.getCurrentPosition()) / 1000;
		if (secondsLeft <= 0) {
			if (timerTask.container.timer != null) {
				timerTask.container.timer.cancel();
				timerTask.container.timer = null;
			}
			return;
		} else if (secondsLeft < 10 && secondsLeft > 0)
			timerTask.container.timeCountView.setText(Html
					.fromHtml(String.format(timerTask.container.timeCountFormat, "0" + secondsLeft)));
		else
			timerTask.container.timeCountView
					.setText(Html.fromHtml(String.format(timerTask.container.timeCountFormat, secondsLeft)));
	}
}
