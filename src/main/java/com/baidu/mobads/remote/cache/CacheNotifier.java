/*
 * Records which web pages have been cached and tells the user with a toast and a status-bar
 * notification. It also lazily provides a background handler for stats reporting.
 * showCacheNotification checks the shared cachedUrls list first, so a URL already in it only gets
 * a toast. Otherwise the URL is added and a notification is posted whose pending intent relaunches
 * the current activity's intent with extra fields. getHandler starts the shared handler thread
 * once and binds a StatsHandler to its looper.
 */
package com.baidu.mobads.remote.cache;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import com.baidu.mobads.remote.util.AdWebView;
import com.baidu.mobads.remote.util.Logger;

import java.util.LinkedList;

public class CacheNotifier {
	
	/**
	 * Shared by all callers; a URL already in this list makes showCacheNotification stop after the
	 * toast, before any notification is built.
	 */
	public static LinkedList<String> cachedUrls = new LinkedList<String>();
	
	public static int notifyId = 898989;
	
	static HandlerThread handlerThread = new HandlerThread("handler_thread");
	static Handler handler = null;
	
	/**
	 * The first call fixes the context the StatsHandler keeps, and later calls return the same
	 * handler whatever context they pass. HandlerThread.start must run before getLooper, which
	 * blocks until the looper is ready.
	 */
	public static Handler getHandler(Context context) {
		if(handler == null) {
			handlerThread.start();
			handler = new StatsHandler(handlerThread.getLooper(), context);
		}
		return handler;
	}

	
	public static void showCacheNotification(Context context, AdWebView webView) {
		if(cachedUrls.contains(webView.url)) {
			Toast.makeText(context, "已缓存，通过通知栏查看~", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Requires context to be an Activity; its own launch intent is reused, so the curl and
		// from extras below are written onto that intent.
		Intent intent = ((Activity)context).getIntent();

		String title = "";
		String surl = "";
		try {
			title = intent.getStringExtra("title");
			surl = intent.getStringExtra("surl");
		} catch(Exception ex) {}
		intent.putExtra("curl", webView.url);
		intent.putExtra("from", 1);
		
		Logger.log("LPManager.putNewNotif "+webView.getId());
		
		cachedUrls.add(webView.url);
		
		Notification noti = new Notification();
		noti.icon = android.R.drawable.star_big_off;
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
	    noti.tickerText = "缓存网页";

	    // The request code and the notification id are both 1000 plus the view id, so view id 5
	    // gives 1005. Each web view therefore gets its own notification, and FLAG_UPDATE_CURRENT
	    // refreshes the extras when an id repeats.
	    PendingIntent pIntent = PendingIntent.getActivity(context, 1000+webView.getId(), intent,
	      PendingIntent.FLAG_UPDATE_CURRENT);
	    // Fallback text for when the launch intent carried no title or surl extra.
	    if (title == null || title.equals("")) {
	    	title = "缓存网页";
	    }
	    if (surl == null || surl.equals("")) {
	    	surl = "   访问的网页:";
	    }
	    noti.setLatestEventInfo(context, title,
	        surl + " 已缓存",
	        pIntent);
	    NotificationManager notificationManager = (NotificationManager)
	    		context.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.notify(1000+webView.getId(), noti);
	    Toast.makeText(context, "缓存后，通过通知栏查看~", Toast.LENGTH_LONG).show();
	}

}
