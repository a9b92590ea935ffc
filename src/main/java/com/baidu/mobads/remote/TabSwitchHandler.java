/*
 * Swaps the visible tab page in the content layout, where the child at index 2 is the page slot.
 * Message 0 shows tab arg1. Message 1 closes tab arg1 and shows tab arg2, or finishes the activity
 * with close reason "tabC" when arg2 is 0. The first child of each shown page becomes curWebview.
 */
package com.baidu.mobads.remote;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.AdWebView;

class TabSwitchHandler extends Handler {

	final App2Activity activity;

	TabSwitchHandler(App2Activity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			int curIdx = msg.arg1;
			// Only the child at index 2 is removed, so the first two children stay and the added
			// page takes the slot.
			if (activity.contentLayout.getChildCount() >= 3)
				activity.contentLayout.removeViewAt(2);
			if (activity.tabViews.get(curIdx) != null) {
				activity.contentLayout.addView((View) activity.tabViews.get(Integer.valueOf(curIdx)),
						activity.contentLayoutParams);
				activity.curWebview = (AdWebView) ((RelativeLayout) activity.tabViews.get(curIdx))
						.getChildAt(0);
			}
		} else if (msg.what == 1) {
			int curIdx = msg.arg1;
			int next = msg.arg2;
			if (next == 0) {
				activity.closeReason = "tabC";
				activity.proxyActivity.finish();
			} else {
				if (activity.contentLayout.getChildCount() >= 3) {
					activity.contentLayout.removeViewAt(2);
					// The closed tab is dropped from tabViews only when a page occupied the slot.
					activity.tabViews.remove(Integer.valueOf(curIdx));
				}
				activity.contentLayout.addView((View) activity.tabViews.get(Integer.valueOf(next)),
						activity.contentLayoutParams);
				activity.curWebview = (AdWebView) ((RelativeLayout) activity.tabViews.get(next))
						.getChildAt(0);
			}
		}
	}
}
