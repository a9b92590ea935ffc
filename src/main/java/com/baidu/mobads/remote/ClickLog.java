package com.baidu.mobads.remote;

import android.os.Message;

import com.baidu.mobads.remote.download.MgrExpandableListAdapter;
import com.baidu.mobads.remote.util.Logger;

/**
 * Refreshes the download manager page once a second while it is open: each tick asks its handler
 * (ExpandHandler) to update the progress of the running downloads.
 */
class ClickLog implements Runnable {

	final CancelDLActivity activity;

	ClickLog(CancelDLActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// The check runs before each sleep, so one more tick may be sent after the page closes.
		while (CancelDLActivity.active && !activity.activity.isFinishing()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt ends the loop without the closing log line.
				return;
			}
			Message msg = activity.handler.obtainMessage();
			msg.arg1 = MgrExpandableListAdapter.MSG.UPDATE_PROGRESS_MSG.value;
			activity.handler.sendMessage(msg);
		}
		Logger.log("MgrDLActivity refresh ends");
	}
}
