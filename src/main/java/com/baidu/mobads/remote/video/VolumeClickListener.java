/*
 * Handles taps on the interstitial volume bar. It flips the container's volumeOn flag, swaps the
 * icon between the on and off images at the same 175 alpha used when it was first drawn, and mutes
 * or unmutes playback through the float view.
 */
package com.baidu.mobads.remote.video;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.OnClickListener;

import com.baidu.mobads.util.Utils;


class VolumeClickListener implements OnClickListener {
	final VideoContainer2 container;

	VolumeClickListener(VideoContainer2 container) {
		this.container = container;
	}

	@Override
	public void onClick(View v) {
		// volumeOn starts true, so the first tap mutes.
		if (container.volumeOn) {
			container.volumeOn = false;
			Bitmap bm = Utils.loadBitmap(VideoContainer2.getResourceUrl("__videosdk_volumeoff_btn"), false);
			BitmapDrawable bd = new BitmapDrawable(bm);
			bd.setAlpha(175);
			container.volumeView.setBackgroundDrawable(bd);
			container.container.setMuted(true);
		} else {
			container.volumeOn = true;
			Bitmap bm = Utils.loadBitmap(VideoContainer2.getResourceUrl("__videosdk_volumeon_btn"), false);
			BitmapDrawable bd = new BitmapDrawable(bm);
			bd.setAlpha(175);
			container.volumeView.setBackgroundDrawable(bd);
			container.container.setMuted(false);
		}
	}
}
