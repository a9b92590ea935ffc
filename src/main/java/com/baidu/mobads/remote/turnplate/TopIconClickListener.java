/*
 * Click handler for the shared static rtop icon. It measures that view's rectangle in window
 * coordinates and opens the float panel anchored there, using the rtop tag and style held on
 * TurnplateIcon.
 */
package com.baidu.mobads.remote.turnplate;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

class TopIconClickListener implements View.OnClickListener {
	final TurnplateIcon icon;
	final Activity activity;

	TopIconClickListener(TurnplateIcon icon, Activity activity) {
		this.icon = icon;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		int[] loc = new int[2];
		TurnplateIcon.rtopIcon.getLocationInWindow(loc);
		int left = loc[0];
		int top = loc[1];
		Rect rect = new Rect(left, top, left + TurnplateIcon.rtopIcon.getWidth(), top + TurnplateIcon.rtopIcon.getHeight());
		icon.showFloat(activity, "rtop", TurnplateIcon.rtopTag, rect, TurnplateIcon.rtopStyle);

	}
}
