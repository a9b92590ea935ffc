/*
 * Click handler for a tab body. It reports the tab id to the bar's handler as a what 0 message
 * when a handler exists, then highlights that tab.
 */
package com.baidu.mobads.remote.cache;

import android.os.Message;
import android.view.View;

class TabClickListener implements View.OnClickListener{
		
		final int tabId;
		final MultiTabBar tabBar;
		
		TabClickListener(MultiTabBar tabBar, int tabId) {
			this.tabBar = tabBar;
			this.tabId = tabId;
		}

		@Override
		public void onClick(View v) {
			
			if(tabBar.handler != null) {
				Message msg = Message.obtain();
				msg.what = 0;
				msg.arg1 = tabId;
				tabBar.handler.sendMessage(msg);
			}
			// Runs even without a handler, so the selection still changes on screen.
			tabBar.setSelectedTab(tabId);
		}

	}
