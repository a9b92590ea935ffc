/*
 * Appends the given from string to a type-43 log URL, finishes it with CacheUtils.buildLogUrl code
 * 43, sends it and logs how many &-separated parts the URL has. A failure only logs the from
 * value.
 */
package com.baidu.mobads.remote;

import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;

class LogSender implements Runnable {

	final CancelDLActivity activity;
	final String from;

	LogSender(CancelDLActivity activity, String from) {
		this.activity = activity;
		this.from = from;
	}

	@Override
	public void run() {
		try {
			String logurl = "http://logs.example/dz.zb?type=43"
					+ from;
			logurl = CacheUtils.buildLogUrl(logurl, 43);
			CacheUtils.sendLog(activity.activity, logurl);
			String[] params = logurl.split("&");
			Logger.log("MgrDLActivity.sendData param length:" + params.length);
		} catch (Exception e1) {
			Logger.log("MgrDLActivity.onCreate sendLog fail from=" + from);
		}
	}
}
