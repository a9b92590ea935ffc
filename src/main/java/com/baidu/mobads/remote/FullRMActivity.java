/*
 * Hosts a full-screen rich-media ad inside the Activity passed to the constructor, which forwards
 * its lifecycle calls here. onCreate reads the toolbar URLs and a JSON "url" extra from the
 * intent, then sets orientation and full-screen flags. It builds a RelativeLayout holding an
 * AdView sized to the window, a close button and, when any toolbar URL is present, a ToolBar. The
 * JsInterface, pending AdView, callback and Activity are static fields, so other classes reach
 * them until onDestroy sends one report for pendingAd, calls shutOff on the callback and clears
 * them.
 */
package com.baidu.mobads.remote;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.remote.video.VideoContainer;
import com.baidu.mobads.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FullRMActivity {
	/**
	 * Slots 0 to 4 hold the log, weibo, map, search and sms URLs, matching tabResPaths and
	 * toolbarCounts by index.
	 */
	private String[] urls = new String[5];
	private String[] tabResPaths = new String[5];
	private boolean[] toolbarFlags = new boolean[5];
	private boolean hasToolbar = false;
	/**
	 * Passed to ToolBar, which shares the array, so the counts it records are visible to
	 * reportLog; only indices 0, 3 and 4 are reported.
	 */
	private int[] toolbarCounts = new int[5];
	private int actionType = 0;

	/**
	 * Static fields are set from other classes; a non-null callback makes onRestart re-fire the JS
	 * watch callback.
	 */
	static ArLauncher callback = null;
	static AdView pendingAd = null;
	static JsInterface jsInterface;
	AdView adView;
	static Activity activity;
	int mode = -1;
	int maxWidth = 100;
	int maxHeight = 100;
	boolean closed = false;

	int screenWidth;
	int screenHeight;
	int height = 1;
	int width = 1;
	/**
	 * 2 means auto; otherwise it holds ActivityInfo's landscape or portrait constant from the last
	 * parsed ad.
	 */
	static int orientation = 2;//default is auto.

	String url;
	String adData;
	long startTime = 0;
	int toolbarCount = 0;
	
	public FullRMActivity(Activity a) {
		super();
		activity = a;
		Logger.log("[FullRMActivity]" + "constructor"); 
	}

	protected void onStart() {
		Logger.log(new Object[]{"FullRMActivity", "onStart"});
	}
	protected void onStop() {
		Logger.log(new Object[]{"FullRMActivity", "onStop"});
	}

	protected void onRestart() {
		Logger.log(new Object[]{"FullRMActivity", "onRestart"});
		if (callback != null) {
			// This relies on jsInterface having been set in onCreate and not yet cleared by
			// onDestroy.
			FullRMActivity.jsInterface.invokeCallback(FullRMActivity.jsInterface.watchCallback);
		}
	}
	protected void onPause() {
		Logger.log(new Object[]{"FullRMActivity", "onPause"});
	}
	public void onResume() {
		Logger.log(new Object[]{"FullRMActivity", "onResume"});
	}
	
	private void addCloseButton(RelativeLayout rl) {	
		int windowWidth = AdManager.getWindowWidth(activity);
		int windowHeight = AdManager.getWindowHeight(activity);
		// Scales against a 480x800 reference, but only xScaler is used, so the button stays
		// square. For example, a 720-wide window gives 1.5, and a 40px bitmap becomes 60x60.
		float xScaler = (float) (windowWidth / 480.0);
		float yScaler = (float) (windowHeight / 800.0);
        Bitmap bm = Utils.loadBitmap(VideoContainer.getResourceUrl("__videosdk_close_btn"), false);
		ImageView closeBtn = new ImageView(activity);
		closeBtn.setImageBitmap(bm);
        LayoutParams lp = new LayoutParams((int)(xScaler*bm.getWidth()), (int)(xScaler*bm.getWidth()));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl.addView(closeBtn, lp);
		closeBtn.setOnClickListener(new CloseButtonListener(this));
	}	
	
	private void reportLog() {	
		// Reports at most once: pendingAd is nulled after sending, so later calls do nothing.
		if (FullRMActivity.pendingAd != null) {
			JSONObject full = new JSONObject();
			try {
				full.put("ad", adData);
				full.put("rmLog", FullRMActivity.jsInterface.rmLogFlags + "");
				full.put("start", startTime);
	 			// The toolbar block is added only when onCreate found a toolbar URL; the weibo and
	 			// map counts are not included.
	 			if (hasToolbar) {
	 				JSONObject toolbarLog = new JSONObject();
					toolbarLog.put("logurl", urls[0]);
					toolbarLog.put("toolbar", toolbarCounts[0]);
					toolbarLog.put("search", toolbarCounts[3]);
					toolbarLog.put("sms", toolbarCounts[4]);
					toolbarLog.put("at", actionType);
					full.put("toolbarLog", toolbarLog);
	 			}
			} catch (JSONException e) {
				Logger.logError(e);
			}
			AdContainer adc = FullRMActivity.pendingAd.getAdContainer();
			adc.setReported(true);
			adc.sendReport(full.toString());
			Logger.log(new Object[]{"FullRMActivity", full.toString()});
			//reset. no more reporting.
			FullRMActivity.pendingAd = null;
		}	
	}
	private void notifyCallback() {
		if (FullRMActivity.callback != null) {
			FullRMActivity.callback.shutOff();
		}
	}	
	
	public void onCreate(Bundle savedInstanceState) {

		//得到工具栏的地址
		try {
			// Any exception while reading the intent falls to the catch, which turns the toolbar
			// off.
			urls[0] = activity.getIntent().getStringExtra("logUrl");
			urls[1] = activity.getIntent().getStringExtra("weiboUrl");
			urls[2] = activity.getIntent().getStringExtra("mapUrl");
			urls[3] = activity.getIntent().getStringExtra("searchUrl");
			urls[4] = activity.getIntent().getStringExtra("smsUrl");

			actionType = activity.getIntent().getIntExtra("action_type",0);
			tabResPaths[0] = "";
			tabResPaths[1] = "/res/__toolbar_weibo_tab";
			tabResPaths[2] = "/res/__toolbar_map_tab";
			tabResPaths[3] = "/res/__toolbar_search_tab";
			tabResPaths[4] = "/res/__toolbar_sms_tab";
		

			// Counts non-empty URLs whose slot has a tab resource. Slot 0 has an empty path, so
			// logUrl plus searchUrl gives toolbarCount 1.
			for (int i = 0;i < urls.length; i++) {
				if (!"".equals(urls[i])&&urls[i] != null) {
					if (!"".equals(tabResPaths[i])) {
						toolbarCount ++;
					}
				}
			}
			if (toolbarCount > 0) {
				hasToolbar = true;
			} else {
				hasToolbar = false;
			}
		} catch (Exception e) {
			hasToolbar = false;
			Logger.log(new Object[]{"FullRMActivity", "exception when getIntent"});
		}		
		
		//adurl
		try {
			// Reads keys url, ad, h, w and orientation in that order. A missing key throws and
			// leaves the later fields at their defaults, such as height and width 1.
			JSONObject json = new JSONObject(activity.getIntent().getStringExtra("url"));
			url = json.getString("url");
			adData = json.getString("ad");
			height = json.getInt("h");
			width = json.getInt("w");
			String ori = json.getString("orientation");
			// "horizontal" locks landscape and "vertical" locks portrait. "auto" requests nothing;
			// any other string keeps the previous static value.
			if (ori.equals("horizontal")) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else if (ori.equals("vertical")) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else if (ori.equals("auto")) {
				orientation = 2;
				
			}
			Logger.log("[FullRMActivity]" + 
					"onCreate url:" + url + " ad:" + adData + " height:" + height + " width:" + width + " ori:" + orientation);
		} catch (JSONException e) {
			Logger.logError(e);
		}

		RelativeLayout rl;
		
		// This must run before setContentView below, since Android rejects window features
		// requested after content is set.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// The full-screen window flag is set both as value and mask.
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏显示
		
		int windowWidth = AdManager.getWindowWidth(activity);
		int windowHeight = AdManager.getWindowHeight(activity);
		rl= new RelativeLayout(activity);
		adView = AdView.create(activity, url, 1);
		
		// Stored statically so ImageActivity can fire results back into this ad's JavaScript.
		jsInterface = adView.getAdContainer().getJsInterface(); 
		jsInterface.setFullContext(activity);				
		
		adView.setVisibility(View.VISIBLE);
		screenHeight = windowHeight;
		screenWidth = windowWidth;
		// The ad fills the whole window, centred.
		LayoutParams lp = new LayoutParams(screenWidth,screenHeight);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);			
		adView.setLayoutParams(lp);
		
		rl.addView(adView);
		
		// The close button is added after the ad view, so it is drawn above it.
		addCloseButton(rl);		
		if (hasToolbar) {
			ToolBar toolBar = new ToolBar(activity,urls,tabResPaths,
					toolbarFlags,hasToolbar,toolbarCounts,toolbarCount);
			toolBar.addToolBar(rl);
		}

        activity.setContentView(rl);
        // Taken after the content is set and sent as "start" in the report.
        startTime = System.currentTimeMillis();
        Logger.log("width:" + adView.getWidth() + " height:" + adView.getHeight());
	}

	public void onDestroy() {
Logger.log("[FullRMActivity]" + "onDestroy()");				
		// reportLog must run before pendingAd and jsInterface are cleared, because it reads both.
		reportLog();
		notifyCallback();
		pendingAd = null;
		jsInterface = null;
		activity = null;
		callback = null;
	}	
}
