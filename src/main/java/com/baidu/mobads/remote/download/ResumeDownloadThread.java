package com.baidu.mobads.remote.download;

import android.content.Context;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ResumeDownloadThread extends Thread {
	final Context context;

	ResumeDownloadThread(Context context) {
		this.context = context;
	}

	public void run() {
		if (AdManager.getActiveType(this.context).equals(
				"none")) {
			return;
		}
		JSONArray array = DLPrefsHelper.getNotCompleteUrl(DownloaderManager.mContext);
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject json = (JSONObject) array.get(i);
				if ((!json.optBoolean("bdl", false))
						&& (json.optInt("cancelState", 0) != 3)) {
					DownloaderManager.resumeFromJson(
							DownloaderManager.mContext, json);
				}
			} catch (JSONException e) {
				Logger.log(new Object[] { "DonwnloaderManager",
						"获取json失败:" + i });
			}
		}
	}
}
