package com.baidu.mobads.remote;

import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;

import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Keeps the recommended list for a later visit when the download manager page is skipped: the
 * list the page was started with (CacheUtils.adListJson) is written to rcmdList.txt in the app's
 * files directory, where onCreate reads it when its intent brings no list.
 */
class RcmdLoader implements Runnable {

	final CancelDLActivity activity;

	RcmdLoader(CancelDLActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			String json = CacheUtils.adListJson;
			// Nothing is written without a list, without an "ad" array in it, or with rcmdAds
			// empty; unparsable JSON throws and is only logged.
			if (json == null || new JSONObject(json).optJSONArray("ad") == null
					|| CacheUtils.rcmdAds.isEmpty()) {
				return;
			}
			// Mode 0 is MODE_PRIVATE, so an earlier file is overwritten.
			FileOutputStream out = activity.activity.openFileOutput(CacheUtils.rcmdListFile, 0);
			try {
				out.write(json.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// Set only after the file was written and closed.
			CacheUtils.rcmdPending.set(true);
			Logger.log("MgrDLActivity.rcmdList saved:" + CacheUtils.rcmdAds.size());
		} catch (Exception e) {
			Logger.log("MgrDLActivity.rcmdList", e);
		}
	}
}
