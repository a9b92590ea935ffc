/*
 * Fetches the landing-page navigation entries for the activity's ad id and fills the nav bar. Each
 * array element holds a k2u pair of label and URL. Labels go to the nav bar and URLs to navUrls at
 * the same index, which ClickHandler reads back by arg1.
 */
package com.baidu.mobads.remote;

import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class KeyValueFetcher implements Runnable {

	final App2Activity activity;

	KeyValueFetcher(App2Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			String urlString = "http://ads.example/ads/lpnavi.php?adid="
					+ activity.adid;
			String json = CacheUtils.httpGet(activity.proxyActivity, urlString,
					8000, 5000);
			Logger.log("App2Activity.getKey2Value:" + json);
			JSONArray ar = new JSONArray(json);
			int l = ar.length();
			// Fewer than four entries, or any exception, sets the labels to null and navState to
			// 0.
			if (l >= 4) {
				String[] keys = new String[l];
				activity.navUrls = new String[l];
				for (int i = 0; i < keys.length; i++) {
					JSONObject obj = (JSONObject) ar.get(i);
					JSONArray k2v = obj.getJSONArray("k2u");
					keys[i] = (String) k2v.get(0);
					activity.navUrls[i] = (String) k2v.get(1);
				}
				activity.navBar.setLabels(keys);
			} else {
				activity.navBar.setLabels(null);
				activity.navState = 0;
			}
		} catch (Exception ex) {
			Logger.log("App2Activity.getKey2Value exception:" + ex);
			activity.navBar.setLabels(null);
			activity.navState = 0;
		}
	}
}
