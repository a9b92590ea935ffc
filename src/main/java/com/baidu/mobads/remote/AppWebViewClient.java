/*
 * WebView client for the ad landing page that reports page-load events through the activity's log
 * handler and passes clicks to the activity. onPageStarted stores the URL in the shared LoadState,
 * clears its reported flag and, unless the navigation was overridden, posts message 37. The
 * landing event (message 38 via sendEvent) goes out once per load: either when the first resource
 * with a different URL loads, or when the page finishes on the stored URL. landTime is set only by
 * the first of these. onLoadResource also posts message 45 on the first resource URL containing a
 * native marker, and shouldOverrideUrlLoading returns true on every path, routing the URL to
 * processClick.
 */
package com.baidu.mobads.remote;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;

import com.baidu.mobads.remote.util.AdWebView;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.util.BrowserWebViewClient;

import org.json.JSONObject;

class AppWebViewClient extends BrowserWebViewClient {

	final App2Activity activity;
	final AdWebView webView;
	final App2Activity.LoadState loadState;

	AppWebViewClient(App2Activity activity, AdWebView webView,
			App2Activity.LoadState loadState) {
		this.activity = activity;
		this.webView = webView;
		this.loadState = loadState;
	}

	/**
	 * Builds one message-38 event from the activity's counters and timing, e.g. startTime 1000 and
	 * now 4000 give duration 3000. Once landTime is set, each call also increments landCount and
	 * sends it as land. Nothing is sent when logHandler is null, and JSON failures are swallowed.
	 */
	void sendEvent(String obj, int when) {
		if (activity.logHandler != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("paramsJson", activity.paramsJson);
				json.put("obj", obj);
				json.put("ts", System.currentTimeMillis() + "");
				json.put("order", activity.getOrder());
				json.put("e75", activity.e75Param);
				json.put("from", activity.from);
				json.put("when", when);
				if (webView != null) {
					json.put("height", webView.getContentHeight());
					json.put("progress", webView.getProgress());
				}
				if (activity.landTime != -1) {
					json.put("land", ++activity.landCount);
				}
				json.put("moves", activity.moveCount);
				json.put("clicks", activity.clickCount);
				json.put("duration", System.currentTimeMillis() - activity.startTime);
				Message msg = Message.obtain();
				msg.what = 38;
				msg.obj = json;
				activity.logHandler.sendMessage(msg);
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void onLoadResource(final WebView v, final String resourceUrl) {
		// idx doubles as the marker index reported as native_<idx>; handler stays null unless a
		// marker matched in this call.
		int idx = 0;
		Handler handler = null;
		try {
			// The page's own URL and overridden navigations do not count; reported is cleared
			// again in onPageStarted.
			if (!loadState.reported && !resourceUrl.equals(loadState.url)
					&& !loadState.overridden) {
				loadState.reported = true;
				// landTime holds the milliseconds from startTime to the first load signal, with -1
				// meaning not yet landed, e.g. startTime 1000 and now 3500 give 2500.
				if (activity.landTime == -1) {
					activity.landTime = (int) (System.currentTimeMillis() - activity.startTime);
				}
				sendEvent(loadState.url, 0);
			}
			// Once nativeHit is set, no later match is reported from here.
			while (idx < App2Activity.nativeMarkers.length) {
				if (!activity.nativeHit
						&& resourceUrl.contains(App2Activity.nativeMarkers[idx])) {
					activity.nativeHit = true;
					handler = activity.logHandler;
					break;
				}
				idx++;
			}
		} catch (Exception ex) {
			Logger.log(App2Activity.TAG, ex);
			// An exception here returns early, skipping both the native log and the click routing
			// below.
			return;
		}
		if (handler != null) {
			try {
				JSONObject logJson = new JSONObject();
				logJson.put("paramsJson", activity.paramsJson);
				logJson.put("obj", "native_" + idx);
				logJson.put("ts", System.currentTimeMillis() + "");
				Message msg1 = Message.obtain();
				msg1.what = 45;
				msg1.obj = logJson;
				activity.logHandler.sendMessage(msg1);
			} catch (Exception ex) {
			}
		}
		try {
			HitTestResult hit = v.getHitTestResult();
			Logger.log(App2Activity.TAG, "onLoadResource", hit, resourceUrl);
			// Hit type 0 is the platform's unknown type, so only resources loaded while a known
			// element was hit go to processClick. dlWay stays "ignore" unless TouchTracker
			// recorded a tap.
			if (hit != null && hit.getType() > 0) {
				activity.processClick(v, resourceUrl, new Runnable() {
					public void run() {
						String dlWay = "ignore";
						if (activity.clicked) {
							dlWay = activity.resolveDlWay("");
						}
						activity.processClickAfter(webView, resourceUrl,
								activity.touched, dlWay);
					}
				}, new Runnable() {
					public void run() {
					}
				});
			}
		} catch (Exception ex) {
			Logger.log(App2Activity.TAG, ex);
		}
	}

	@Override
	public void onPageFinished(WebView v, String url) {
		// Highlighting runs only after a landing was recorded, with more than one tab, landing
		// type "lu", e80 equal to "1" and a non-empty keyword. The script turns semicolons into
		// regex alternation, so "a;b" becomes (a|b), and wraps each text match in an orange span.
		if (activity.landTime != -1
				&& activity.tabBar.getTabCount() > 1
				&& activity.landingType.equals("lu")
				&& activity.extraInfo != null
				&& activity.extraInfo.optString("e80", "").equals("1")
				&& activity.keyword != null
				&& !activity.keyword.equals("")) {
			try {
				Logger.log("App2Activity.pageFinish 飘红");
				// the keyword goes into a single-quoted script literal
				String kw = activity.keyword.replace("\\", "\\\\").replace("'", "\\'");
				webView.loadUrl("javascript:var kw='" + kw + "';"
						+ "var reg=new RegExp('('+kw.replace(/;/g,'|')+')','g');"
						+ "function countTags(node){var content=node.textContent;"
						+ "if(node.nodeType==3&&reg.test(content))"
						+ "{var parentNode=node.parentNode;innerHtml=parentNode.innerHTML; var mySpan=document.createElement('span');"
						+ "mySpan.innerHTML=content.replace(reg,'<span style=\\'background: #FF9632\\'>$1</span>');"
						+ "parentNode.insertBefore(mySpan,node);parentNode.removeChild(node)}"
						+ "var children=node.childNodes;for(var i=children.length-1;i>=0;i--){countTags(children[i])}}"
						+ "countTags(document.body);");
			} catch (Exception ex) {
				Logger.log(ex);
			}
		}
		// This is the fallback when no foreign resource triggered the report: finishing on the URL
		// stored by onPageStarted sends the landing event if it is still unsent.
		if (!loadState.overridden && loadState.url.equals(url)) {
			if (activity.landTime == -1) {
				activity.landTime = (int) (System.currentTimeMillis() - activity.startTime);
			}
			if (!loadState.reported) {
				loadState.reported = true;
				sendEvent(loadState.url, 0);
			}
		}
		// Clearing both fields here makes the override flag cover only the load in progress.
		// loadState.url stays empty until the next onPageStarted.
		loadState.overridden = false;
		loadState.url = "";
		super.onPageFinished(v, url);
	}

	@Override
	public void onPageStarted(WebView v, String url, Bitmap favicon) {
		super.onPageStarted(v, url, favicon);
		if (webView != null && url != null) {
			webView.url = url;
		}
		// The start event carries ts as a number taken before the JSON is built, while sendEvent
		// sends it as a string.
		long startTs = System.currentTimeMillis();
		loadState.url = url;
		loadState.reported = false;
		// A navigation flagged in shouldOverrideUrlLoading sends no start event.
		if (!loadState.overridden && activity.logHandler != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("paramsJson", activity.paramsJson);
				json.put("obj", url);
				json.put("ts", startTs);
				json.put("order", activity.getOrder());
				if (webView != null) {
					json.put("height", webView.getContentHeight());
					json.put("progress", webView.getProgress());
				}
				json.put("duration", System.currentTimeMillis() - activity.startTime);
				json.put("e75", activity.e75Param);
				json.put("from", activity.from);
				Message msg = Message.obtain();
				msg.what = 37;
				msg.obj = json;
				activity.logHandler.sendMessage(msg);
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView v, final String url) {
		try {
			Logger.log(App2Activity.TAG, "shouldOverrideUrlLoading " + url);
			activity.processClick(v, url, null, new UrlOverrideTask(this, url));
			HitTestResult hit = v.getHitTestResult();
			// With hit type 0, the load is marked overridden, so its start and landing events are
			// skipped. Both branches return true, so the WebView never loads the URL by itself
			// here.
			if (hit != null && hit.getType() == 0) {
				Logger.log(App2Activity.TAG,
						"AppActivity shouldOverrideUrlLoading and hitType==0");
				loadState.overridden = true;
				return true;
			}
			Logger.log(App2Activity.TAG,
					"AppActivity shouldOverrideUrlLoading and hitType!=0, and hit is",
					hit);
			return true;
		} catch (Exception ex) {
			Logger.log(App2Activity.TAG, ex);
			return true;
		}
	}
}
