package com.baidu.mobads.remote;

import android.view.View;

/** The full-screen ad's close button: marks the page closed and finishes the host Activity. */
class CloseButtonListener implements View.OnClickListener {

	final FullRMActivity fullRMActivity;

	CloseButtonListener(FullRMActivity fullRMActivity) {
		this.fullRMActivity = fullRMActivity;
	}

	@Override
	public void onClick(View v) {
		// Set before finish, so code run while the page closes can tell the button was used.
		fullRMActivity.closed = true;
		FullRMActivity.activity.finish();
	}
}
