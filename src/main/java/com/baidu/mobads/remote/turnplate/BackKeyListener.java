package com.baidu.mobads.remote.turnplate;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.baidu.mobads.remote.util.AdWebView;

/** The back key closes the "more" web panel that lies over the Activity's decor view. */
class BackKeyListener implements View.OnKeyListener {
	final TurnplateIcon icon;
	final Activity activity;
	final AdWebView webView;

	BackKeyListener(TurnplateIcon icon, Activity activity, AdWebView webView) {
		this.icon = icon;
		this.activity = activity;
		this.webView = webView;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Keys other than back are not consumed, so the view's normal key handling still receives
		// them.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		// Only the key release closes the panel. The down event is still consumed, so nothing else
		// acts on that back press.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			icon.removeViewFromDecor(activity, webView);
		}
		return true;
	}
}
