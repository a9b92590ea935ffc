package com.baidu.mobads.remote.turnplate;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mobads.remote.util.Logger;

/**
 * Lets an Activity's side icon be dragged up and down its edge; a tap (under 20 px of travel)
 * hides it and opens the wheel beside it.
 */
class FloatIconDragListener implements View.OnTouchListener {
	final TurnplateIcon icon;
	final TurnplateIcon.FloatIconState state;
	final Activity activity;
	final int width;
	final int height;
	/**
	 * Raw screen coordinates of the current gesture: the last Y seen, the press point, and the
	 * latest point.
	 */
	int lastY, downX, downY, upX, upY;

	FloatIconDragListener(TurnplateIcon icon, TurnplateIcon.FloatIconState state, Activity activity,
			int width, int height) {
		this.icon = icon;
		this.state = state;
		this.activity = activity;
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = upX = (int) event.getRawX();
				downY = upY = lastY = (int) event.getRawY();
				return true;
			case MotionEvent.ACTION_MOVE:
				// The icon moves by the vertical travel since the last event, then is clamped
				// inside its parent. With a parent 800 px tall and a height of 100, top stays
				// within 0..700.
				int top = v.getTop() + (int) event.getRawY() - lastY;
				top = Math.max(0, Math.min(top, ((View) v.getParent()).getHeight() - height));
				// The left edge is kept, so the icon never moves sideways.
				v.layout(v.getLeft(), top, v.getLeft() + width, top + height);
				upX = (int) event.getRawX();
				lastY = upY = (int) event.getRawY();
				return true;
			case MotionEvent.ACTION_UP:
				if (Math.abs(upX - downX) < 20 && Math.abs(upY - downY) < 20) {
					icon.hideIcon(activity);
					icon.showFloatForIcon(activity, state);
				}
				return true;
			}
		} catch (Exception e) {
			Logger.log("FloatIconDragListener", e);
		}
		// Any other action, or an exception, leaves the event unconsumed.
		return false;
	}
}
