/*
 * UI-thread step for UpdateIconsThread. It copies top, resId and closeId from the task's config
 * into a new JSON string tagged update_ok and shows the standalone icons with it.
 */
package com.baidu.mobads.remote.turnplate;

import android.graphics.Rect;

import org.json.JSONObject;

import com.baidu.mobads.remote.util.Logger;

class ShowDuliIconsRunnable implements Runnable {
	final UpdateIconsThread task;

	ShowDuliIconsRunnable(UpdateIconsThread task) {
		this.task = task;
	}

	@Override
	public void run() {
		try {
			// When a key is absent, top defaults to 50 and both ids to 0, and showIcons gets an
			// empty Rect as its anchor.
			int top = task.config.optInt("top", 50);
			int resId = task.config.optInt("resId", 0);
			int closeId = task.config.optInt("closeId", 0);
			Logger.log("TurnplateIcon updateicons duli,", top);
			JSONObject resObj = new JSONObject();
			resObj.put("top", top);
			resObj.put("resId", resId);
			resObj.put("closeId",closeId);
			resObj.put("tag", "update_ok");
			task.icon.showIcons(task.activity, new Rect(), "icon_duli", resObj.toString());
			return;

		} catch (Exception e) {
			Logger.log("TurnplateIcon updateicons exception:", e);
		}
	}
}
