package com.baidu.mobads.remote.turnplate;

/** Removes the "more" web panel from its Activity when its page calls close(). */
class WebViewCloseRunnable implements Runnable {
	final TurnplateIcon.MyJsInterface bridge;

	WebViewCloseRunnable(TurnplateIcon.MyJsInterface bridge) {
		this.bridge = bridge;
	}

	@Override
	public void run() {
		// The icon is looked up by the bridge's own Activity, so the panel is removed from the
		// same decor it was added to.
		TurnplateIcon.getInstance(bridge.activity).removeViewFromDecor(bridge.activity, bridge.myWebView);
	}
}
