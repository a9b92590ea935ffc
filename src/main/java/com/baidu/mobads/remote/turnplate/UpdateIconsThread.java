/*
 * Worker that prepares the standalone icons and then, for show type icon_duli, posts
 * ShowDuliIconsRunnable to the UI thread with this task's icon, activity and config.
 */
package com.baidu.mobads.remote.turnplate;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

import com.baidu.mobads.remote.util.Logger;

/**
 * 更新独立悬挂icon
 * 
 */
class UpdateIconsThread extends Thread {
	final TurnplateIcon icon;
	final JSONArray iconArray;
	final String showType;
	final Activity activity;
	final JSONObject config;

	UpdateIconsThread(TurnplateIcon icon, JSONArray iconArray, String showType, Activity activity, JSONObject config) {
		this.icon = icon;
		this.iconArray = iconArray;
		this.showType = showType;
		this.activity = activity;
		this.config = config;
	}

	@Override
	public void run() {
		// The prepare result is only logged, and the icons are still shown when it is false.
		boolean prepareOk = icon.formatAndPrepareIcons(iconArray, true);
		Logger.log("prepareOk:", prepareOk);
		if (showType.equals("icon_duli")) {
			try {
				activity.runOnUiThread(new ShowDuliIconsRunnable(this));
			} catch (Exception e) {
				Logger.log("TurnplateIcon updateicons exception:", e);
			}
		}
		// updating is cleared right after posting, before the UI runnable may have run.
		icon.updating = false;

	}
}
