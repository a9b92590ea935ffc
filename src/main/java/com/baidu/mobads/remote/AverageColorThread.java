package com.baidu.mobads.remote;

import android.app.Activity;
import android.graphics.Rect;

import com.baidu.mobads.AdManager;

/**
 * One-shot thread. Each instance samples one rect for one activity and holds both until run ends.
 */
final class AverageColorThread extends Thread {

	final Activity activity;
	final Rect rect;

	AverageColorThread(Activity activity, Rect rect) {
		this.activity = activity;
		this.rect = rect;
	}

	// Samples the colour around the ad rect off the UI thread and keeps it for the activity
	@Override
	public void run() {
		AdManager.getAverageColor(activity, rect);
	}
}
