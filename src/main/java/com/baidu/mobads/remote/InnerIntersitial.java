/*
 * Keeps a process-wide singleton that caches one interstitial AdView per Activity, keyed by task
 * id and hash code. On the first updateAds call for an activity, it stores an InterStruct marked
 * loading, with an AdView and an InterstitialMessageCallback; later calls return at once. showAds,
 * once the struct is ready and not showing, wraps the AdView as a centred square in a transparent
 * full-window layout on the decor view. removeAd only detaches views and keeps the map entry. Map
 * access goes through methods synchronized on the instance.
 */
package com.baidu.mobads.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.util.Logger;

import java.util.HashMap;

public class InnerIntersitial {
	Context appContext;
	HashMap<String,InterStruct> structs = new HashMap<String, InnerIntersitial.InterStruct>();
	int maxCount = 50;

	private InnerIntersitial() {
	}

	private static InnerIntersitial instance = null;

	public static InnerIntersitial getInstance(Context context) {
		// Creation is not synchronized, and only the application context is kept.
		if (instance == null) {
			Logger
					.log("InnerIntersitial.getInstance: innerIntersitial is null so new one");
			instance = new InnerIntersitial();
			instance.appContext = context.getApplicationContext();
		}
		return instance;
	}
	/*
	 * return a key,relative to the activity
	 */	
	public String getActivityKey(Activity activity) {
		// For example, task 12 with hash code 6699 gives "12&6699". A recreated activity gets a
		// new key, so cached ads do not carry over.
		return activity.getTaskId() + "&" + activity.hashCode();
	}
	
	public InterStruct getInterStruct(String key) {
		synchronized (this) {
			return (InterStruct) structs.get(key);
		}
	}
	
	public boolean isInterAdsReady(Activity activity) {
		InterStruct s = getInterStruct(getActivityKey(activity));
		// The ready flag counts only when an AdView exists.
		if (s != null && s.adView != null)
			return s.ready;
		else
			return false;
	}
	
	public InterStruct putInterStruct(String key, InterStruct in) {
		synchronized (this) {
			// Returns the entry previously stored under the key, or null.
			return (InterStruct) structs.put(key, in);
		}
	}

	//不删除 adview ，只从界面删除
	protected void removeAd(Activity activity,AdView adView) {
		try {
			// Expects the AdView to sit in a wrapper on the decor view, as showAds builds it;
			// failures such as a missing parent are logged.
			ViewGroup viewParent = (ViewGroup)adView.getParent();
			viewParent.removeView(adView);
			//从根view中删除这个viewgroup
	       ViewGroup decorView= (ViewGroup)activity.getWindow().getDecorView();
	       decorView.removeView(viewParent);
		} catch (Exception e) {
			Logger.logError("InnerIntersitial.removeAd",e);
		}
    }	
	
	
	
	public InterStruct removeInterStruct(String key) {
		synchronized (this) {
			return (InterStruct) structs.remove(key);
		}
	}	
		
	
	public void showAds(Activity activity) {
		try {
			InterStruct currentValue = getInterStruct(getActivityKey(activity)); 
			
			if (currentValue == null || currentValue.showing || !currentValue.ready
					|| currentValue.adView == null) {
				Logger.log(new Object[]{"InnerIntersitial.showAds,but value not ready", currentValue == null ? null
						: currentValue.showing + "," + currentValue.ready + "," + currentValue.adView});
				return;
			}
			
			// Marked before the views are built, so a repeated call hits the guard above and
			// returns.
			currentValue.showing = true;
			int width = AdManager.getWindowWidth(activity); 
			int height = AdManager.getWindowHeight(activity);
			ViewGroup viewParent = (ViewGroup) activity.getWindow().getDecorView();
			// The square side is 80% of the shorter window side, so 480x800 gives 384.
			width = width<height?width:height;
			int realSize = (int) (0.8 * width);
			AdView av = currentValue.adView;
			//if parent not null,romove
			if (av.getParent() != null) {
				//判断是否在根view中
				for (int ii = 0; ii < viewParent.getChildCount(); ii ++) {
					View v = viewParent.getChildAt(ii);
					if (v == av.getParent()) {
						//find it in root view,remove from view temperly
						ViewGroup parent = (ViewGroup) av.getParent();
						parent.removeView(av);
						viewParent.removeView(parent);
					}
				}
				
			}
			av.setVisibility(View.INVISIBLE);
	  
			av.prepareForInterstitial(true);

			RelativeLayout rl= new RelativeLayout(activity);
			rl.setBackgroundColor(Color.TRANSPARENT);
			LayoutParams lp = new LayoutParams(realSize, realSize);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			rl.addView(av,lp);
			
			// The wrapper fills the decor view, and its transparent background leaves the activity
			// visible around the square.
			LayoutParams lp2=new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
			viewParent.addView(rl, lp2);
			 
		} catch (Exception e) {
			Logger.logError("InnerIntersitial.showAds",e);
		}
	}
	/*
	 * first or update. 
	 */
	public void updateAds(final Activity activity,String jsonPar) {

		try {
			Logger.log(new Object[]{"InnerIntersitial.updateAds, jsonPar=",jsonPar});
			
			String key = getActivityKey(activity);
			InterStruct in = getInterStruct(key);
			if (in == null) {
				//create adview to precache
				Logger.log("InnerIntersitial.updateAds, create one interstruct");
				in = new InterStruct();
				// Set before the struct is stored, so overlapping calls see loading and return.
				in.loading = true;
				putInterStruct(key, in);
				final AdView av = new AdView(activity,null,false,true,null,AdView.INTERSTITIAL_GAME_ADS,"",AdView.BANNER_ADS);
				in.adView = av;
				// The callback gets this manager, the struct and the activity, so it can update
				// the struct's flags.
				InterstitialMessageCallback callback = new InterstitialMessageCallback(this,in,activity);
				av.setListener(callback);
			} else {
				// For an existing struct, every branch returns without reloading.
				if (in.loading)
					return; // nothing to do
				if (!in.showing) {
					if (in.ready)
						return;  //cached ready,no need to cache
					else
					{
					}
				}
				return;
			}
		} catch (Exception e) {
			Logger.logError("InnerIntersitial.updateAds exception",e);
		} 		
		
	}
	/**
	 * Per-activity state; ready and showing gate showAds, and loading blocks duplicate loads.
	 */
	public class InterStruct {
		String token ="";		
		AdView adView;
		boolean showing = false;
		boolean ready = false;
		boolean loading = false;

		InterStruct() {
		}
	};
}
