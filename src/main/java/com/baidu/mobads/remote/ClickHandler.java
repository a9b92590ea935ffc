/*
 * Handler for navigation clicks on the landing page, bound to the URL of the page that was showing
 * when it was created. Message 0 with arg1 2 searches the activity's keyword. Message 1 opens the
 * nav entry at index arg1: tel: and external links go to Utils.openUrl, and the rest go through
 * processClickAfter with the download way resolved for the bound URL.
 */
package com.baidu.mobads.remote;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.baidu.mobads.remote.util.AdWebView;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.util.Utils;

class ClickHandler extends Handler {

	final App2Activity activity;
	final String url;

	ClickHandler(App2Activity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			switch (msg.arg1) {
			case 2:
				if (activity.keyword != null && !activity.keyword.equals("")) {
					try {
						String renhong = "http://www.baidu.com/s?wd=" + Uri.encode(activity.keyword);
						String dlWay = activity.resolveDlWay(url);
						activity.processClickAfter(activity.curWebview, renhong,
								activity.touched, dlWay);
					} catch (Exception e) {
					}
				}
				break;
			}
		} else if (msg.what == 1) {
			try {
				// arg1 indexes navUrls as filled by KeyValueFetcher; a bad index or null array is
				// caught and logged.
				String loc = activity.navUrls[msg.arg1];
				if (loc.startsWith("tel:") || AdWebView.isExternalUrl(loc)) {
					Utils.openUrl(activity.proxyActivity, loc);
					Logger.log("App2Activity.click to " + loc);
				} else {
					String dlWay = activity.resolveDlWay(url);
					activity.processClickAfter(activity.curWebview, loc,
							activity.touched, dlWay);
				}
			} catch (Exception ex) {
				Logger.log(ex);
			}
		}
	}
}
