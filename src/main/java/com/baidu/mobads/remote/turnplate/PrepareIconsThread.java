/*
 * Worker that prepares the icon list and the floating-move button off the UI thread. It posts a
 * UiUpdateRunnable only when both steps succeed, and that runnable clears icon.updating.
 */
package com.baidu.mobads.remote.turnplate;

import android.app.Activity;

import org.json.JSONArray;

import com.baidu.mobads.remote.util.Logger;

class PrepareIconsThread extends Thread {
	final TurnplateIcon icon;
	final JSONArray iconArray;
	final Activity activity;

	PrepareIconsThread(TurnplateIcon icon, JSONArray iconArray, Activity activity) {
		this.icon = icon;
		this.iconArray = iconArray;
		this.activity = activity;
	}

	@Override
	public void run() {
		boolean prepareOk = icon.formatAndPrepareIcons(iconArray, false);
		boolean preparebtn = icon.prepareFloatMove();
		Logger.log("TurnplateIcon prepareOk:", prepareOk, "preparebtn:", preparebtn);
		// Both steps run even when the first one fails, and every path that posts nothing resets
		// updating here.
		if (prepareOk && preparebtn) {
			try {
				activity.runOnUiThread(new UiUpdateRunnable(this));
			} catch (Exception e) {
				Logger.log("onPostExecute exception:", e);
				icon.updating = false;
			}
		} else {
			icon.updating = false;
		}

	}
}
