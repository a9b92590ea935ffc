/*
 * Routes MediaPlayer completion, error and prepared events plus touches to the VideoContainer2
 * given through setVideoPlayer, which must be set before any event arrives, and reports each to
 * the float view's callback.
 */
package com.baidu.mobads.remote.video;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mobads.remote.util.Logger;

class VideoPlayListener implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		View.OnTouchListener {

	private VideoContainer2 videoPlayer;
	private boolean paused = false;

	public VideoFloatView getContainer() {
		return videoPlayer.container;
	}

	public void setVideoPlayer(VideoContainer2 player) {
		this.videoPlayer = player;
	}

	public void onCompletion(MediaPlayer mp) {
		videoPlayer.playComplete(mp != null);
		getContainer().getCallback().onVideoComplete();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		videoPlayer.onError();
		Logger.debug("VideoPlayListener:onError:what=", what, " and extra is:", extra);
		getContainer().getCallback().onVideoError2();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	public void onPrepared(MediaPlayer mp) {
		// A prepared event is acted on only while the player is still PREPARING.
		if (videoPlayer.getPlayState().equals(VideoContainer2.PlayState.PREPARING)) {
			getContainer().getCallback().onVideoStart2();
			Logger.debug("test", "Come into onPrepared");
			videoPlayer.startPlay();
		}
	}

	public boolean onTouch(View view, MotionEvent event) {
		getContainer().getCallback().onVideoClickAd2();
		videoPlayer.clickVideo(false);
		// Returning false leaves the touch unconsumed so other handlers still receive it.
		return false;
	}

}
