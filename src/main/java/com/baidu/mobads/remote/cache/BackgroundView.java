package com.baidu.mobads.remote.cache;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * The white page behind the loading ring. The sizes come in landscape terms (height the shorter
 * screen side), so it takes the longer side both ways to cover the screen in either orientation.
 */
class BackgroundView extends View {
	private final int size;

	/**
	 * The height and width arguments are taken in that order, the reverse of the usual width,
	 * height order.
	 */
	BackgroundView(Context context, int height, int width) {
		super(context);
		size = Math.max(width, height);
	}

	/**
	 * Ignores the parent's measure specs, so the view always measures as a square of the longer
	 * side, even past the parent's bounds.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
	}
}
