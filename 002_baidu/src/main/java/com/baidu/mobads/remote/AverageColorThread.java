package com.baidu.mobads.remote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import com.baidu.mobads.remote.util.Logger;

final class AverageColorThread extends Thread {

	final Activity activity;
	final Rect rect;

	AverageColorThread(Activity activity, Rect rect) {
		this.activity = activity;
		this.rect = rect;
	}

	// Averages two pixel rows just below or above the ad rect and stores the colour
	@Override
	public void run() {
	    try {
	        long time = System.currentTimeMillis();
	        Logger.log("AdManager.getAverageColor time start is:", time);
	        DisplayMetrics dm = new DisplayMetrics();
	        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	        if (rect != null && rect.top >= 0 && rect.bottom <= dm.heightPixels && rect.left >= 0 && rect.right <= dm.widthPixels) {
	            View view = activity.getWindow().getDecorView();
	            view.setDrawingCacheEnabled(true);
	            view.buildDrawingCache();
	            Bitmap bitmap = view.getDrawingCache();
	            Rect rect1 = new Rect();
	            rect1.left = rect.left;
	            rect1.right = rect.right;
	            if (rect.top < dm.heightPixels / 2) {
	                rect1.top = rect.bottom + (int) (2 * dm.density);
	                rect1.bottom = rect1.top + 2;
	                Logger.log("get bottom two line pixel");
	            } else {
	                rect1.top = rect.top - (int) (2 * dm.density) - 2;
	                rect1.bottom = rect1.top + 2;
	                Logger.log("get top two line pixel");
	            }
	            Bitmap tranBitmap = Bitmap.createBitmap(bitmap, rect1.left, rect1.top, rect1.width(), rect1.height());
	            view.destroyDrawingCache();
	            bitmap.recycle();
	            bitmap = tranBitmap;
	            int areaSize = bitmap.getWidth() * bitmap.getHeight();
	            int[] pixels = new int[areaSize];
	            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
	            long Rs = 0, Gs = 0, Bs = 0;
	            int lineWidth = bitmap.getWidth();
	            int lineHeight = bitmap.getHeight();
	            for (int i = 0; i < lineWidth; i++) {
	                int rowEnd = (lineHeight - 1) * lineWidth;
	                Rs += Color.red(pixels[i]) + Color.red(pixels[rowEnd + i]);
	                Gs += Color.green(pixels[i]) + Color.green(pixels[rowEnd + i]);
	                Bs += Color.blue(pixels[i]) + Color.blue(pixels[rowEnd + i]);
	            }
	            bitmap.recycle();
	            Rs = Rs / areaSize;
	            Gs = Gs / areaSize;
	            Bs = Bs / areaSize;

	            int avgColor = Color.rgb((int) Rs, (int) Gs, (int) Bs);
	            String averageColor = String.format("%x", avgColor);
	            AdView.putAvgColor(this.activity.toString(), averageColor);
	            SharedPreferences shp = activity.getSharedPreferences("__sdk_avgclr", Context.MODE_PRIVATE);
	            SharedPreferences.Editor e = shp.edit();
	            e.putString(activity.getClass().getName(), averageColor);
	            e.commit();
	            Logger.log("AdManager.getAverageColor time end, comsume:", System.currentTimeMillis() - time);
	        } else {
	            Logger.log("AdManager.getAverageColor adRect is not ready, return");
	        }
	    } catch (Exception e) {
            Logger.log("AdManager.getAverageColor exception", e);
        }
	}
}
