package com.baidu.mobads.appoffers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.baidu.mobads.appoffers.common.Logger;

public final class OffersManager {
	public static String getCurrencyName(Context context) {
		return PointsManager.getInstance().getCurrencyName(context);
	}
	
	public static int getPoints(Context context){
		return PointsManager.getInstance().getPoints(context);
	}

	public static boolean addPoints(Context context, int points) {
		return PointsManager.getInstance().addPoints(context,points);
	}
	
	public static boolean subPoints(Context context, int points) {
		return PointsManager.getInstance().subPoints(context,points);
	}

	public static void showOffers(Context context) {
		String failTip="打开失败，请先配置appId与appSec||Open Failed, You need to config appId and appSec";
		DeviceInfo.init(context);
		if(DeviceInfo.getAppSid(context)==null||DeviceInfo.getAppSid(context).equals("error")) {
			Logger.error(failTip);
		} else if(DeviceInfo.getAppSec(context)==null||DeviceInfo.getAppSid(context).equals("error")) {
			Logger.error(failTip);
		} else {
			try{
				Intent intent = new Intent();
				intent.setClass(context, OffersActivity.class);
				if((((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN)
					intent.putExtra("isFullScreen", "false");
				else
					intent.putExtra("isFullScreen", "true");
				intent.putExtra("curl", "http://mobads.baidu.com/wall/wall.htm");
				context.startActivity(intent);
			} 
			catch (Exception e) {Logger.error(e);}
		}
	}

	public static void setAppSid(String appId) {
		DeviceInfo.setAppSid(appId);
	}

	public static void setAppSec(String appSec) {
		DeviceInfo.setAppSec(appSec);
	}
}
