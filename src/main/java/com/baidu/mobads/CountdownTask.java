/*
 * Timer task that refreshes the container's remaining-seconds label on every tick. Each run moves
 * onto the container's Handler so the views are touched on that handler's thread. It cancels the
 * container's timer once the player view is released or the time runs out.
 */
package com.baidu.mobads;

import android.text.Html;

import java.util.TimerTask;

/**
 * 广告剩余计时器Task
 * 
 *
 */
class CountdownTask extends TimerTask {
	final VideoContainer container;
	
	CountdownTask(VideoContainer container){
		super();
		this.container = container;
	}
	
	@Override
    public void run() {
		container.handler.post(new Runnable() {
            @Override
			public void run() {
                if (container.videoView == null) {
                    if(container.countdownTimer != null){
                    	container.countdownTimer.cancel();
                    }
                    return;
                }

                if( container.duration > 0 ){
                    // Integer division truncates: a duration of 15000 ms at position 3200 ms gives
                    // 11.
                    int secondsLeft = (container.duration - container.videoView.getCurrentPosition()) / 1000;
                    if(secondsLeft > 0){
                    	container.countdownText.setText(Html.fromHtml(String.format(container.countdownFormat, secondsLeft)));
                    }else{
                    	if(container.countdownTimer != null){
                        	container.countdownTimer.cancel();
                        	container.countdownTimer = null;
                        }
                    }
                }else {
                	// Duration stays -1 until playback starts, so until then the label shows 0.
                	container.countdownText.setText(Html.fromHtml(String.format(container.countdownFormat, 0)));
				}
                
            }
        });
    }
}
