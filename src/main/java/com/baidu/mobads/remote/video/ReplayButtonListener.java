/*
 * Handles a tap on the replay button the same way as the bar: reports the replay click, then
 * restarts playback.
 */
package com.baidu.mobads.remote.video;

import android.view.View;

class ReplayButtonListener implements View.OnClickListener {

	final VideoSwitchContainer owner;

	ReplayButtonListener(VideoSwitchContainer switchContainer) {
		owner = switchContainer;
	}

	@Override
	public void onClick(View view) {
		owner.container.getCallback().onVideoClickReplay2();
		owner.relayVideo();
	}
}
