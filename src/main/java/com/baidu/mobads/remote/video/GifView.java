package com.baidu.mobads.remote.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

/**
 * Plays an animated GIF in a loop, scaled to the size set with setSize. It tells its callback
 * whether the data could be decoded.
 */
class GifView extends View {
	private final GifViewCallback callback;
	private Movie movie;
	private long startTime;
	/**
	 * -1 means playing; any other value is the elapsed time of the frame the GIF stopped on.
	 */
	private long pausedAt = -1;
	private int width;
	private int height;

	GifView(Context context, GifViewCallback callback) {
		super(context);
		this.callback = callback;
		// Movie draws only on a software canvas.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	void setSource(byte[] data) {
		movie = data == null ? null : Movie.decodeByteArray(data, 0, data.length);
		// 0 makes the next draw start the animation over from its first frame.
		startTime = 0;
		callback.onLoaded(this, movie != null);
		invalidate();
	}

	void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		invalidate();
	}

	/** Stops on the current frame. */
	void pause() {
		if (pausedAt < 0) {
			pausedAt = SystemClock.uptimeMillis() - startTime;
		}
	}

	/** Goes on from the frame where it was paused. */
	void resume() {
		if (pausedAt >= 0) {
			startTime = SystemClock.uptimeMillis() - pausedAt;
			pausedAt = -1;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (startTime == 0) {
			startTime = now;
		}
		// A GIF without a duration loops as if it were 1000 ms long, which also avoids a modulo by
		// zero.
		int duration = movie.duration() > 0 ? movie.duration() : 1000;
		long elapsed = pausedAt >= 0 ? pausedAt : now - startTime;
		// For example, 2500 ms into a 1000 ms GIF shows the frame at 500 ms.
		movie.setTime((int) (elapsed % duration));
		canvas.save();
		if (width > 0 && height > 0 && movie.width() > 0 && movie.height() > 0) {
			// Each axis is scaled separately, so the GIF is stretched to the set size without
			// keeping its aspect ratio.
			canvas.scale((float) width / movie.width(), (float) height / movie.height());
		}
		movie.draw(canvas, 0, 0);
		canvas.restore();
		if (pausedAt < 0) {
			invalidate();
		}
	}
}
