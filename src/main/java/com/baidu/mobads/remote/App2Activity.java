package com.baidu.mobads.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.AppActivity;
import com.baidu.mobads.remote.cache.ActionBarView;
import com.baidu.mobads.remote.cache.CacheNotifier;
import com.baidu.mobads.remote.cache.LoadingLayout;
import com.baidu.mobads.remote.cache.MultiTabBar;
import com.baidu.mobads.remote.util.AdWebView;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The remote landing page: a tabbed browser for an ad's page, run inside the host Activity named by
 * CacheUtils.getActivityClassName() (extra "remote_activity"), which forwards its lifecycle and key
 * calls. Extras: "curl" the page, "monitor" a URL pinged once on open, "from" 1 when reopened from
 * the cache notification, "refreshDesc" the first tab's text until the page has a title, and
 * "paramsJson" the ad's log parameters (sent with every report), whose "adid", "keyword",
 * "landingType", "e75" and "extraInfo" the page uses. Reports go to logHandler: 37 page started,
 * 38 landed (when 0) or closed (when 1, obj the reason), 45 a page handing over to an app.
 */
public class App2Activity {

	static final String TAG = "App2Activity";

	/** Resource URL parts of a page that hands over to an app: a package, the store, an intent. */
	static final String[] nativeMarkers = { ".apk", "market://", "intent://" };

	/**
	 * Fixed ids that contentLayoutParams places the tab area between. Tab ids count up from 1, so
	 * they stay apart from these.
	 */
	private static final int TAB_BAR_ID = 0x10001;
	private static final int NAV_BAR_ID = 0x10002;

	/** Load state of one tab's page, kept by its AppWebViewClient. */
	static class LoadState {
		String url = "";
		boolean reported;
		boolean overridden;
	}

	public final Activity proxyActivity;
	public Handler actionBarHandler;
	public AdWebView curWebview;
	/**
	 * Four click counters, joined in onDestroy as "a,b,c,d" into paramsJson.
	 */
	public int[] actionBarClks = new int[4];

	Handler logHandler;
	JSONObject paramsJson = new JSONObject();
	JSONObject extraInfo;
	String e75Param = "";
	String landingType = "";
	String keyword = "";
	String adid = "";
	String closeReason = "close";
	int from;
	/**
	 * -1 means not landed yet. sendEvent adds a "land" count only once this is set.
	 */
	int landTime = -1;
	int landCount;
	int moveCount;
	int clickCount;
	int navState;
	long startTime;
	boolean clicked;
	boolean touched;
	boolean nativeHit;
	MultiTabBar tabBar;
	ActionBarView navBar;
	String[] navUrls;
	RelativeLayout contentLayout;
	RelativeLayout.LayoutParams contentLayoutParams;
	Map<Integer, View> tabViews = new HashMap<Integer, View>();

	private Handler tabHandler;
	private AppWebViewClient firstClient;
	private LoadingLayout lastLoading;
	private int lastTabId;

	public App2Activity(Activity activity) {
		proxyActivity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		Intent intent = proxyActivity.getIntent();
		final String url = intent.getStringExtra("curl");
		from = intent.getIntExtra("from", 0);
		try {
			// A missing or unreadable extra keeps the empty object, so the lookups below return
			// their defaults.
			paramsJson = new JSONObject(intent.getStringExtra("paramsJson"));
		} catch (Exception e) {
			// no parameters given
		}
		adid = paramsJson.optString("adid", "");
		keyword = paramsJson.optString("keyword", "");
		landingType = paramsJson.optString("landingType", "");
		e75Param = paramsJson.optString("e75", "");
		extraInfo = paramsJson.optJSONObject("extraInfo");
		// an ad's page gets the bar of its navigation labels (KeyValueFetcher), others the icon bar
		navState = adid.length() > 0 ? 3 : 0;
		startTime = System.currentTimeMillis();
		logHandler = CacheNotifier.getHandler(proxyActivity);
		final String monitor = intent.getStringExtra("monitor");
		if (monitor != null && monitor.length() > 0) {
			// The ping runs on its own thread so onCreate does not wait for it.
			new Thread(new Runnable() {
				public void run() {
					CacheUtils.sendLog(proxyActivity, monitor);
				}
			}).start();
		}

		// This must come before setContentView, or Android throws.
		proxyActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		actionBarHandler = new ClickHandler(this, url);
		tabHandler = new TabSwitchHandler(this);
		contentLayout = new RelativeLayout(proxyActivity);
		tabBar = new MultiTabBar(proxyActivity, tabHandler);
		tabBar.setId(TAB_BAR_ID);
		RelativeLayout.LayoutParams top = new RelativeLayout.LayoutParams(-1, -2);
		top.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		contentLayout.addView(tabBar, top);
		String desc = intent.getStringExtra("refreshDesc");
		// The first tab must exist before navBar, which takes the lastLoading that newTab sets.
		final AdWebView webView = newTab(desc == null ? "" : desc);
		navBar = new ActionBarView(this, lastLoading, navState);
		navBar.setId(NAV_BAR_ID);
		RelativeLayout.LayoutParams bottom = new RelativeLayout.LayoutParams(-1,
				AdManager.getWindowWidth(proxyActivity) * 100 / 640);
		bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		contentLayout.addView(navBar, bottom);
		contentLayoutParams = new RelativeLayout.LayoutParams(-1, -1);
		contentLayoutParams.addRule(RelativeLayout.BELOW, TAB_BAR_ID);
		contentLayoutParams.addRule(RelativeLayout.ABOVE, NAV_BAR_ID);
		showTab(webView.getId());
		proxyActivity.setContentView(contentLayout);
		if (navState == 3) {
			new Thread(new KeyValueFetcher(this)).start();
		}
		// a page the system opens (another scheme, audio, video) leaves nothing to show here
		processClick(webView, url, new Runnable() {
			public void run() {
				proxyActivity.finish();
			}
		}, new Runnable() {
			public void run() {
				webView.loadUrl(url);
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		// Back walks the tab's history first and closes only when there is none.
		if (curWebview != null && curWebview.canGoBack()) {
			curWebview.goBack();
		} else {
			closeReason = "back";
			proxyActivity.finish();
		}
		return true;
	}

	public void onDestroy() {
		try {
			// This is added before the close report so that report carries the counters.
			paramsJson.put("actionBarClks", actionBarClks[0] + "," + actionBarClks[1] + ","
					+ actionBarClks[2] + "," + actionBarClks[3]);
			// The close report always comes from the first tab's client, with when 1 and reason
			// "close" or "back".
			firstClient.sendEvent(closeReason, 1);
			for (View tab : tabViews.values()) {
				((WebView) ((RelativeLayout) tab).getChildAt(0)).destroy();
			}
		} catch (Exception e) {
			Logger.log(TAG, e);
		}
	}

	/** The current tab and the number of tabs, e.g. "2_3". */
	String getOrder() {
		return (curWebview == null ? 0 : curWebview.getId()) + "_" + tabBar.getTabCount();
	}

	/**
	 * Where a clicked link goes: "tab" into a new tab while fewer than MultiTabBar.maxTabs are
	 * open, else "self"; "ignore" for a link that the system opens.
	 */
	String resolveDlWay(String url) {
		if (AdWebView.isExternalUrl(url)) {
			return "ignore";
		}
		// A system-handled URL is checked first, so it is never opened in a tab even when tabs are
		// free.
		return tabBar.getTabCount() < MultiTabBar.maxTabs ? "tab" : "self";
	}

	/** The system opens another scheme, audio or video (then block runs); a page runs deliver. */
	void processClick(WebView view, String url, Runnable block, Runnable deliver) {
		AppActivity.handleUrl(view, url, block, deliver);
	}

	/**
	 * Goes on after processClick: a URL the system took stops loading here; a page the user
	 * clicked to with way "tab" opens in a new tab, any other loads in the view.
	 */
	void processClickAfter(WebView view, String url, boolean touched, String dlWay) {
		if (AdWebView.isExternalUrl(url)) {
			view.stopLoading();
		} else if (touched && "tab".equals(dlWay)) {
			// The click is used up here, so only one new tab opens for it.
			clicked = false;
			AdWebView webView = newTab("");
			showTab(webView.getId());
			webView.loadUrl(url);
		} else {
			view.loadUrl(url);
		}
	}

	/** A tab: its web view (child 0, id = tab id, counted from 1), progress bar and loading cover. */
	private AdWebView newTab(String title) {
		// Ids start at 1 and are never reused, even if a tab goes away.
		int tabId = ++lastTabId;
		AdWebView webView = new AdWebView(proxyActivity, true, true);
		webView.setId(tabId);
		lastLoading = new LoadingLayout(proxyActivity, webView);
		ProgressBar progressBar = new ProgressBar(proxyActivity, null,
				android.R.attr.progressBarStyleHorizontal);
		RelativeLayout tabView = new RelativeLayout(proxyActivity);
		tabView.addView(webView, new RelativeLayout.LayoutParams(-1, -1));
		tabView.addView(progressBar, new RelativeLayout.LayoutParams(-1, -2));
		tabView.addView(lastLoading, new RelativeLayout.LayoutParams(-1, -1));
		AppWebViewClient client = new AppWebViewClient(this, webView, new LoadState());
		// Only the first tab's client is kept; it sends the report on close.
		if (firstClient == null) {
			firstClient = client;
		}
		webView.setWebViewClient(client);
		webView.setWebChromeClient(new ProgressChromeClient(this, progressBar, lastLoading,
				lastLoading.getProgressHandler(), webView));
		webView.setOnTouchListener(new TouchTracker(this, webView, lastLoading));
		tabViews.put(tabId, tabView);
		tabBar.addTab(proxyActivity, tabId, title);
		return webView;
	}

	private void showTab(int tabId) {
		// handleMessage is called directly, so the switch happens now rather than being queued.
		tabHandler.handleMessage(Message.obtain(tabHandler, 0, tabId, 0));
	}
}
