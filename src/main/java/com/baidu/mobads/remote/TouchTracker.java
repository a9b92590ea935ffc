/*
 * Touch listener on the landing WebView that counts taps and drags for the activity's reports. It
 * hides the loading overlay on a touch when progress is 0 or above 25. A gesture counts as a click
 * unless a move event arrives before the up event. It returns false on every path, so the event is
 * never consumed.
 */
package com.baidu.mobads.remote;

import android.view.MotionEvent;
import android.view.View;

import com.baidu.mobads.remote.cache.LoadingLayout;
import com.baidu.mobads.remote.util.AdWebView;
import com.baidu.mobads.remote.util.Logger;

class TouchTracker implements View.OnTouchListener {

	final App2Activity activity;
	final AdWebView webView;
	final LoadingLayout loadingView;
	String action;

	TouchTracker(App2Activity activity, AdWebView webView,
			LoadingLayout loadingView) {
		this.activity = activity;
		this.webView = webView;
		this.loadingView = loadingView;
		action = "click";
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		activity.touched = true;
		int curProgress = webView.getProgress();
		if (loadingView != null
				&& loadingView.getVisibility() == View.VISIBLE
				&& (curProgress == 0 || curProgress > 25)) {
			loadingView.setVisibility(View.GONE);
		}
		try {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				action = "click";
				break;
			case MotionEvent.ACTION_MOVE:
				action = "move";
				break;
			case MotionEvent.ACTION_UP:
				// An up with no move since the down counts a click and sets clicked, which lets
				// the click runnables resolve a real dlWay instead of "ignore".
				if (action.equals("click")) {
					activity.clickCount++;
					activity.clicked = true;
				} else if (action.equals("move")) {
					activity.moveCount++;
				}
				break;
			}
			Logger.log("webview.onTouch:" + action);
		} catch (Exception ex) {
			Logger.log("AppActivity.onTouch:" + ex);
		}
		return false;
	}
}
