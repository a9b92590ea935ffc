/*
 * Draws a circular progress ring with a percentage, and a prompt to save the page beneath it. The
 * constructor sizes the ring from the shorter screen side. It then creates a LoadingHandler bound
 * to this view and starts a ProgressRunnable thread that feeds that handler simulated progress
 * until loaded is set. onDraw reads progress each time the handler invalidates the view.
 */
package com.baidu.mobads.remote.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.util.Utils;

class LoadingView extends View{
	
	/**
	 * Created in the constructor, so the view must be built on a thread with a looper, where the
	 * progress updates then run.
	 */
	Handler handler;
	
	/**
	 * Holds the displayed percentage after LoadingHandler doubles it; the handler writes it and
	 * onDraw reads it.
	 */
	int progress;
	
	/**
	 * Set by LoadingHandler once progress is complete; ProgressRunnable polls it from its own
	 * thread to stop posting.
	 */
	boolean loaded = false;
	
	private int circleSize;
	private int strokeWidth;
	float density = 1;
	
	public LoadingView(Context context, LoadingLayout loadingLayout,
			WebView webView) {
		super(context);
		int screenWidth = AdManager.getWindowWidth(context);
		int screenHeight = AdManager.getWindowHeight(context);
		if(screenWidth > screenHeight) {
			screenWidth = screenHeight;
		}
		
		// A 720-pixel shorter side, for example, gives a radius of 180 and a stroke of 15.
		circleSize = screenWidth/4;
		strokeWidth = circleSize/12;
		density = AdManager.getWindowDensity(context);
		handler = new LoadingHandler(this);
		new Thread(new ProgressRunnable(this)).start();
	}

	public Handler getProgressHandler() {
		return handler;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setColor(0xffe6e4e4);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		canvas.drawCircle(circleSize+strokeWidth, circleSize+strokeWidth, circleSize, paint);
		RectF oval = new RectF(strokeWidth,strokeWidth,circleSize*2+strokeWidth ,circleSize*2+strokeWidth);
		paint.setColor(0xffff9c44);
		// The sweep starts at the top (-90 degrees) and grows clockwise, so progress 50 sweeps 180
		// degrees.
		canvas.drawArc(oval, -90, 360*progress/100, false, paint);
		
		if (progress >=100) {
			progress = 100;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(8 * strokeWidth);
		paint.setColor(0xff999999);
		// The three-digit 100 is shifted further left than one or two digits so that it stays
		// inside the ring.
		if (progress < 100) {
			canvas.drawText(progress+"", circleSize - 5*strokeWidth, circleSize+4*strokeWidth, paint);
		}else {
			canvas.drawText(progress+"", circleSize - 9*strokeWidth, circleSize+4*strokeWidth, paint);
		}
		paint.setColor(0xffbfc0bf);
		paint.setTextSize(4*strokeWidth);
		canvas.drawText("%", circleSize + 4*strokeWidth, circleSize+4*strokeWidth, paint);
		// The icon is loaded from the classpath and rescaled to 2.5 strokes square on every draw.
		Bitmap bitmap = Utils.loadBitmap(CacheUtils.class.getResource("/res/actionbar_shoucang.png"), false);
		Matrix matrix = new Matrix();
		matrix.setScale((float)(2.5 * strokeWidth / bitmap.getWidth()), (float)(2.5 * strokeWidth / bitmap.getHeight()));
		Bitmap bmp2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix,true);
		canvas.drawBitmap(bmp2, 2*strokeWidth, (int) (2 * circleSize + 6.5 * strokeWidth), null);
		paint.setColor(0xfffa883d);
		paint.setTextSize((int)(2.5 * strokeWidth));
		canvas.drawText(" 先收藏，稍后再看！", 5 * strokeWidth, 2*circleSize + 9 * strokeWidth, paint);
		paint.setColor(0xffff9c44);
		paint.setStrokeWidth(strokeWidth / 3);
		canvas.drawLine(2 * strokeWidth, 2*circleSize + 10*strokeWidth, 2*circleSize + strokeWidth, 2*circleSize + 10*strokeWidth, paint);
		paint.setColor(0xff646262);
		paint.setTextSize(2*strokeWidth);
		canvas.drawText("  收藏后到通知栏查看即可", 2*strokeWidth, 2*circleSize + 13*strokeWidth, paint);
	}
	
}
