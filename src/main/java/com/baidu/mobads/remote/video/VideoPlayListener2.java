/*
 * Forwards media player and touch callbacks to one container, which setContainer must supply
 * before any event arrives.
 */
package com.baidu.mobads.remote.video;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mobads.remote.util.Logger;

class VideoPlayListener2 implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnTouchListener {
	
	private VideoContainer container;

	public void setContainer(VideoContainer container) {
		this.container = container;
	}
	
	public void onCompletion(MediaPlayer mediaplayer) {
		// A null player means the container simulated completion itself, so it is reported as not
		// finished.
		if(mediaplayer == null){
			container.onPlayComplete(false);
		}else{
			container.onPlayComplete(true);
		}
	}

	public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
			container.handleError();
			Logger.debug("VideoPlayListener:onError:what=",what," and extra is:",extra);
			// Returning true tells MediaPlayer the error is handled, so the completion callback is
			// not also called.
			return true;
	}

	public void onPrepared(MediaPlayer mediaplayer) {
		// Playback starts only if the container is still PREPARING.
		if (container.getPlayState().equals(VideoContainer.PlayState.PREPARING)) {
			Logger.debug("test", "Come into onPrepared");
			container.startPlay();
		}
	}

	public boolean onTouch(View view, MotionEvent motionevent) {
        container.clickVideo(false);
		return false;
	}
}
