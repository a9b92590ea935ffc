package com.baidu.mobads.remote.turnplate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mobads.remote.util.Logger;

/**
 * Lets the brand ("ysld") icon be dragged up and down its edge, showing the moving image while it
 * is held; a tap (under 20 px of travel) hides it and opens the brand wheel beside it.
 */
class IconDragListener implements View.OnTouchListener {
	final TurnplateIcon icon;
	final Activity activity;
	int lastY, downX, downY, upX, upY;

	IconDragListener(TurnplateIcon icon, Activity activity) {
		this.icon = icon;
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = upX = (int) event.getRawX();
				// The moving image is shown while the icon is held.
				downY = upY = lastY = (int) event.getRawY();
				setImage(v, TurnplateIcon.moveIconPath);
				return true;
			case MotionEvent.ACTION_MOVE:
				int top = v.getTop() + (int) event.getRawY() - lastY;
				// If the icon is taller than its parent, maxTop is negative and the clamp pins top
				// to 0.
				int maxTop = ((View) v.getParent()).getHeight() - v.getHeight();
				top = Math.max(0, Math.min(top, maxTop));
				v.layout(v.getLeft(), top, v.getRight(), top + v.getHeight());
				upX = (int) event.getRawX();
				lastY = upY = (int) event.getRawY();
				return true;
			case MotionEvent.ACTION_UP:
				// The normal image comes back on every release, whether it was a tap or a drag.
				setImage(v, TurnplateIcon.iconPath);
				if (Math.abs(upX - downX) < 20 && Math.abs(upY - downY) < 20) {
					// INVISIBLE rather than GONE, so the layout keeps its place.
					TurnplateIcon.pinPaiLayout.setVisibility(View.INVISIBLE);
					icon.showFloat(activity, TurnplateIcon.SHOW_TYPE_YSLD, TurnplateIcon.ysldTag, null,
							TurnplateIcon.STYLE_LUNPAN);
				}
				return true;
			}
		} catch (Exception e) {
			Logger.log("IconDragListener", e);
		}
		return false;
	}

	/**
	 * A null path or a file that cannot be decoded leaves the current background unchanged.
	 */
	private static void setImage(View v, String path) {
		Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		if (bitmap != null) {
			v.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
	}
}
