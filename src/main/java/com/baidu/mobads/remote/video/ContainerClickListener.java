/*
 * Handles a tap on the replay bar: reports the replay click through the container's callback, then
 * restarts the video.
 */
package com.baidu.mobads.remote.video;

import android.view.View;

class ContainerClickListener implements View.OnClickListener {

	final VideoSwitchContainer owner;

	ContainerClickListener(VideoSwitchContainer switchContainer) {
		owner = switchContainer;
	}

	@Override
	public void onClick(View view) {
		owner.container.getCallback().onVideoClickReplay2();
		owner.relayVideo();
	}
}
