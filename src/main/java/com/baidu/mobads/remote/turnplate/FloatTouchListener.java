/*
 * Drag handler for the floating icon. It moves the view by each finger delta and keeps it inside
 * the icon's recorded window bounds. A gesture that ends within 20 pixels of its start counts as a
 * tap and opens the interstitial ads.
 */
package com.baidu.mobads.remote.turnplate;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mobads.remote.InnerIntersitial;
import com.baidu.mobads.remote.util.Logger;

class FloatTouchListener implements View.OnTouchListener {
	final TurnplateIcon icon;
	final Activity activity;

	FloatTouchListener(TurnplateIcon icon, Activity activity) {
		this.icon = icon;
		this.activity = activity;
	}

	/**
	 * Raw screen coordinates: lastX and lastY hold the previous event for per-move deltas, and
	 * downX and downY keep the gesture start for tap detection.
	 */
	int lastX, lastY, downX, downY;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				downX = lastX;
				downY = lastY;
				return true;
			}

			case MotionEvent.ACTION_MOVE: {
				int dx = (int) event.getRawX() - lastX;
				int dy = (int) event.getRawY() - lastY;

				int left = v.getLeft() + dx;
				int top = v.getTop() + dy;
				int right = v.getRight() + dx;
				int bottom = v.getBottom() + dy;
				// Each edge is clamped while the size is kept, e.g. windowWidth 1080, width 120
				// and right 1100 give right 1080 and left 960.
				if (left < 0) {
					left = 0;
					right = left + v.getWidth();
				}
				if (right > icon.windowWidth) {
					right = icon.windowWidth;
					left = right - v.getWidth();
				}

				if (top < 0) {
					top = 0;
					bottom = top + v.getHeight();
				}
				if (bottom > icon.windowHeight) {
					bottom = icon.windowHeight;
					top = bottom - v.getHeight();
				}
				v.layout(left, top, right, bottom);
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				return true;
			}

			case MotionEvent.ACTION_UP: {
				// This compares the start with the last move position, not the lift position, so a
				// gesture with no move gives 0 and 0, which counts as a tap.
				int movedX = Math.abs(downX - lastX);
				int movedY = Math.abs(downY - lastY);
				if (movedX < 20 && movedY < 20) { // 点击
					InnerIntersitial.getInstance(activity).showAds(activity);
				}
				break;
			}
			}
		} catch (Exception e) {
			Logger.log(e);
		}

		return false;
	}
}
