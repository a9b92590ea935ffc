/*
 * Click handler for a tab's close icon; it delegates to MultiTabBar.closeTab, which, when the bar
 * has a handler, removes the tab, notifies the handler and selects the next tab.
 */
package com.baidu.mobads.remote.cache;

import android.view.View;

class TabCloseListener implements View.OnClickListener{
	
	final int tabId;
	final MultiTabBar tabBar;
	
	TabCloseListener(MultiTabBar tabBar, int tabId) {
		this.tabBar = tabBar;
		this.tabId = tabId;
	}

	@Override
	public void onClick(View v) {
		tabBar.closeTab(tabId);
	}

}
