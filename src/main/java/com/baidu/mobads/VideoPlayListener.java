/*
 * Routes MediaPlayer and touch callbacks to one container; setContainer must run before any
 * callback arrives.
 */
package com.baidu.mobads;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mobads.util.AdLogger;

class VideoPlayListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnTouchListener {
		private VideoContainer container;
		public void setContainer(VideoContainer container){
			this.container = container;
		}
        @Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
            container.onVideoError();
            AdLogger.debug("VideoPlayListener:onError:what=", what, " and extra is:", extra);
            // Returning true marks the error as handled, so MediaPlayer does not follow with
            // onCompletion.
            return true;
        }

        @Override
		public void onCompletion(MediaPlayer mp) {
            // A real player means natural completion; changeToVisible passes null to end a paused
            // ad.
            container.onPlayComplete(mp != null);
        }

        @Override
		public void onPrepared(MediaPlayer mp) {
            // Starts only from PREPARING, so a prepare after the ad was left or closed does not
            // restart it.
            if (container.getState().equals(VideoContainer.State.PREPARING)) {
            	AdLogger.debug("test", "Come into onPrepared");
                container.startPlay();
            }
        }

        @Override
		public boolean onTouch(View v, MotionEvent event) {
            // Each touch event delivered counts as a click; returning false leaves the event to
            // the view.
            container.onVideoClicked(false);
            return false;
        }
    }
