/*
 * UI-thread completion of PrepareIconsThread: it shows the brand icon only while the static
 * pinPaiShowing flag is false, then clears icon.updating.
 */
package com.baidu.mobads.remote.turnplate;

import com.baidu.mobads.remote.util.Logger;

class UiUpdateRunnable implements Runnable {
	final PrepareIconsThread task;

	UiUpdateRunnable(PrepareIconsThread task) {
		this.task = task;
	}

	@Override
	public void run() {
		try {
			Logger.log("Turnplate runOnUiThread: isIconShowingForPinPai=", TurnplateIcon.pinPaiShowing);
			if (!TurnplateIcon.pinPaiShowing) {
				TurnplateIcon.pinPaiShowing = true;
				task.icon.showPinPaiIcon(task.activity);
			}
		} catch (Exception e) {
			Logger.log("onPostExecute exception:", e);
		}

		// This line sits outside the try, so updating is cleared even when showing throws.
		task.icon.updating = false;
	}

}
