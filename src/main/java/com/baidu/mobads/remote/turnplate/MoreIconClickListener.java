/*
 * Click handler for the shared static "more" icon. It measures that view's rectangle in window
 * coordinates and opens the float panel anchored there, using the "more" tag and style held on
 * TurnplateIcon.
 */
package com.baidu.mobads.remote.turnplate;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

class MoreIconClickListener implements View.OnClickListener {
	final TurnplateIcon icon;
	final Activity activity;

	MoreIconClickListener(TurnplateIcon icon, Activity activity) {
		this.icon = icon;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		int[] loc = new int[2];
		TurnplateIcon.moreIcon.getLocationInWindow(loc);
		int left = loc[0];
		int top = loc[1];
		Rect rect = new Rect(left, top, left + TurnplateIcon.moreIcon.getWidth(), top + TurnplateIcon.moreIcon.getHeight());
		icon.showFloat(activity, "more", TurnplateIcon.moreTag, rect, TurnplateIcon.moreStyle);
	}
}
