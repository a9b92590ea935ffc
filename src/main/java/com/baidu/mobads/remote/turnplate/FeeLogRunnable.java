/*
 * Background task that sends one ad's fee log URL through CacheUtils.sendLog, catching every
 * exception so nothing escapes the worker thread it runs on.
 */
package com.baidu.mobads.remote.turnplate;

import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;

class FeeLogRunnable implements Runnable {
	final TurnplateDialog dialog;
	final TurnplateIcon.Ad ad;

	FeeLogRunnable(TurnplateDialog dialog, TurnplateIcon.Ad ad) {
		this.dialog = dialog;
		this.ad = ad;
	}

	@Override
	public void run() {
		try {
			// An empty fee URL is only logged, and no request is sent.
			if (ad.feeUrl.equals("")) {
				Logger.log("TurnplateDialog onPointTouch 计费url为空");
				return;
			}
			Logger.log("TurnplateDialog onPointTouch 发送计费日志 ad.typeSrc=" + ad.sourceType);
			CacheUtils.sendLog(dialog.context, ad.feeUrl);
		} catch (Exception e) {
			Logger.log("TurnplateDialog onPointTouch send fee log fail");
		}

	}
}
