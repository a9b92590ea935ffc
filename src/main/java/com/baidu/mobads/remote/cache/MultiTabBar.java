/*
 * Horizontally scrollable strip of tabs keyed by caller-chosen ids. Each tab is a RelativeLayout
 * with a title TextView at child 0 and a close ImageView at child 1. Selecting or closing a tab
 * restyles every tab and, if a handler was given, posts a message to it. A click sends what 0 with
 * the tab id; a close sends what 1 with the closed id and the id to show next. Sizes are scaled
 * from a 720 by 1080 reference layout, and each tab after the first overlaps its neighbour through
 * a negative left margin.
 */
package com.baidu.mobads.remote.cache;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.remote.video.VideoContainer;
import com.baidu.mobads.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class MultiTabBar extends HorizontalScrollView{
	
	/**
	 * Holds the same RelativeLayouts that are children of tabContainer; removeTab updates both.
	 */
	private Map<Integer, RelativeLayout> tabs;
	
	Handler handler;
	
	LinearLayout tabContainer = null;
	
	/**
	 * Id of the tab added while the bar was empty; it is reset to 0 when that tab is removed,
	 * which makes setSelectedTab re-lay out the remaining tabs.
	 */
	private int selectedTab = 0;
	
	public static int maxTabs = 4;
	
	float scaleX = 1f;
	float scaleY = 1f;
	float density = 1f;
	
	BitmapDrawable selectedBackground;
	BitmapDrawable normalBackground;

	public MultiTabBar(Context context ,Handler handler) {
		super(context);
		this.tabs = new HashMap<Integer, RelativeLayout>();
		// A 1080-pixel-wide screen, for example, gives scaleX 1.5, so a tab is 324 pixels wide.
		scaleX = (float) (1.0*AdManager.getWindowWidth(context)/720.0);
		scaleY = (float) (1.0*AdManager.getWindowHeight(context)/1080.0);
		density = AdManager.getWindowDensity(context);
		this.handler = handler;
		tabContainer = new LinearLayout(context);
		tabContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		tabContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabContainer);
		
		selectedBackground = new BitmapDrawable(Utils.loadBitmap(
				CacheUtils.class.getResource("/res/mutitab_selected.png"), false));
		normalBackground = new BitmapDrawable(Utils.loadBitmap(
				CacheUtils.class.getResource("/res/mutitab_normal.png"), false));
	}
	
	private void removeTab(int tabId) {
		tabContainer.removeView(tabs.get(tabId));
		tabs.remove(tabId);
		// The tab that is now first still carries the negative overlap margin, so the reset makes
		// setSelectedTab rebuild the margins.
		if (tabId == selectedTab) {
			selectedTab = 0;
		}
	}
	
	final void setSelectedTab(int tab) {
		for (int id : tabs.keySet()) {
			if (id == tab) {
				tabs.get(id).setBackgroundDrawable(selectedBackground);
				tabs.get(id).getChildAt(1).setVisibility(View.VISIBLE);
				((TextView) tabs.get(id).getChildAt(0)).setTextColor(0xff000000);
			}else {
				tabs.get(id).setBackgroundDrawable(normalBackground);
				tabs.get(id).getChildAt(1).setVisibility(View.GONE);
				((TextView) tabs.get(id).getChildAt(0)).setTextColor(0xffffffff);
			}
		}
		// Takes a snapshot, then re-adds every tab so that the one now first has no negative
		// margin and the rest overlap by 36 reference pixels. This runs on every call while
		// selectedTab is 0, because it is not set again here.
		if(selectedTab == 0) {
			Logger.log("MultiTabBar.setSelectedTab firstWebView was removed");
			RelativeLayout[] relativeLayouts = new RelativeLayout[tabContainer.getChildCount()];
			for(int i = 0; i < tabContainer.getChildCount() ; i++) {
				relativeLayouts[i] = (RelativeLayout) tabContainer.getChildAt(i);
			}
			tabContainer.removeAllViews();
			for(int i = 0 ; i < relativeLayouts.length; i++) {
				if (relativeLayouts[i] == null) {
					break;
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (216*scaleX), (int) (72*scaleY));
				if(tabContainer.getChildCount() > 0) {
					params.leftMargin = (int) (-36*scaleX);
				}
				Logger.log("MultiTabBar.setSelectedTab reAdd Child:" +i);
				tabContainer.addView(relativeLayouts[i],params);
			}
		}
	}
	
	public int getTabCount() {
		return tabs.size();
	}
	
	/**
	 * Returns the id of the tab shown next, which is the first remaining id in HashMap iteration
	 * order and not necessarily a neighbour; returns 0 when no tabs remain. With no handler it
	 * returns 0 and leaves the tab in place.
	 */
	public int closeTab(int tabId) {
		Message msg;
		if (handler != null) {
			msg = Message.obtain();
			msg.what = 1;
			msg.arg1 = tabId;
			msg.arg2 = 0;
			// Removed before the search below, so the closed id is never picked as the next tab.
			removeTab(tabId);
			for (int id : this.tabs.keySet()) {
				if (id != tabId) {
					msg.arg2 = id;
					break;
				}
			}
			this.handler.sendMessage(msg);
		}else {
			return 0;
		}
		setSelectedTab(msg.arg2);
		return msg.arg2;
	}
	
	/**
	 * An unknown id makes tabs.get return null; the exception is swallowed and the call does
	 * nothing.
	 */
	public void setTabText(int tabId, String text) {
		try {
			((TextView)tabs.get(tabId).getChildAt(0)).setText(text);
		}catch (Exception e) {
			return;
		}
	}
	
	public void addTab(Context context ,int tabId, String text) {
		RelativeLayout tab = new RelativeLayout(context);
		TextView textView = new TextView(context);
		ImageView close = new ImageView(context);
		tab.setBackgroundDrawable(selectedBackground);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (216*scaleX), (int) (72*scaleY));
		// Each tab after the first overlaps the previous one by 36 reference pixels; the first tab
		// added to an empty bar becomes selectedTab.
		if(tabs.size() > 0) {
			params.leftMargin = (int) (-36*scaleX);
		}else {
			selectedTab = tabId;
		}
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((int) (108*scaleX), LayoutParams.WRAP_CONTENT);
		params2.leftMargin = (int) (36*scaleX);
		params2.addRule(RelativeLayout.CENTER_VERTICAL);
		textView.setText(text);
		textView.setTextColor(0xff000000);
		// setTextSize takes scaled pixels, so dividing by density offsets the platform's own
		// scaling and leaves the size driven by scaleX.
		textView.setTextSize((int) (2*(12*scaleX) / density));
		textView.setSingleLine(true);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams((int) (56*scaleX),(int) (56*scaleY));
		params3.leftMargin = (int) (144*scaleX);
		params3.addRule(RelativeLayout.CENTER_VERTICAL);
		close.setImageBitmap(Utils.loadBitmap(VideoContainer.getResourceUrl("mutitab_close.png"), false));
		tabContainer.addView(tab, params);
		tab.addView(textView,params2);
		tab.addView(close,params3);
		close.setOnClickListener(new TabCloseListener(this, tabId));
		tab.setOnClickListener(new TabClickListener(this, tabId));
		tabs.put(tabId, tab);
		// A new tab is always selected, but no handler message is sent for it.
		setSelectedTab(tabId);
	}
	

}
