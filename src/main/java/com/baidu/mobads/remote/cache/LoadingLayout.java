/*
 * Full-screen overlay that stacks a BackgroundView under a centered LoadingView and exposes that
 * view's handler so callers can push progress updates.
 */
package com.baidu.mobads.remote.cache;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdManager;

public class LoadingLayout extends RelativeLayout{
	
	final LoadingView loadingView;

	public LoadingLayout(Context context, WebView webView) {
		super(context);
		loadingView = new LoadingView(context, this, webView);
		int width = AdManager.getWindowWidth(context);
		int height = AdManager.getWindowHeight(context);
		// Swaps the two values so width always holds the longer side and height the shorter,
		// whatever the orientation.
		if(width <= height) {
			int tmp = width;
			width = height;
			height = tmp;
		}
		
		// Matches LoadingView's sizing: the circle radius is a quarter of the shorter side and the
		// stroke a twelfth of that. The extra 14 strokes of height leave room for the icon and
		// text drawn under the ring.
		int circleSize = height / 4;
		int strokeWidth = circleSize / 12;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				circleSize*2+2*strokeWidth, circleSize*2+14*strokeWidth);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		BackgroundView background = new BackgroundView(context, height, width);
		addView(background);
		addView(loadingView,params);
	}
	

	public Handler getProgressHandler() {
		return loadingView.getProgressHandler();
	}
	
}
