/*
 * Statistics request run on its own thread. It fills the type into the log URL template and
 * appends optional and click-only query parameters plus a timestamp. The result passes through
 * CacheUtils.buildLogUrl, then the connection is opened and only its response code is logged.
 */
package com.baidu.mobads.remote.turnplate;

import java.net.HttpURLConnection;

import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.util.Utils;

class SendDataThread extends Thread {
	final TurnplateIcon icon;
	final int type;
	final String from;
	final String tag;

	final int adId;
	final int typeSrc;
	final int state;

	SendDataThread(TurnplateIcon icon, int type, String from, String tag, int adId, int typeSrc, int state) {
		this.icon = icon;
		this.type = type;
		this.from = from;
		this.tag = tag;
		this.adId = adId;
		this.typeSrc = typeSrc;
		this.state = state;
	}

	@Override
	public void run() {
		super.run();

		HttpURLConnection conn = null;
		try {
			StringBuilder reqUrlBuilder = new StringBuilder(icon.totalDataLogUrl.replace("{type}", type + ""));
			// A null from or tag is left out of the query entirely.
			if (from != null)
				reqUrlBuilder.append("&from=").append(from);
			if (tag != null)
				reqUrlBuilder.append("&tag=").append(tag);

			// The adid, typesrc and state parameters are added only for turnplate click events,
			// and other types ignore those fields.
			if (type == TurnplateIcon.TYPE_TURP_CLICK) {
				reqUrlBuilder.append("&adid=");
				reqUrlBuilder.append(adId);
				reqUrlBuilder.append("&typesrc=");
				reqUrlBuilder.append(typeSrc);
				reqUrlBuilder.append("&state=");
				reqUrlBuilder.append(state);
			}
			// This appends a key such as b<millis>=1, so each request URL differs from earlier
			// ones.
			reqUrlBuilder.append("&b");
			reqUrlBuilder.append(System.currentTimeMillis()).append("=1");

			String reqUrl = reqUrlBuilder.toString();
			Logger.log("sendData reqUrl is:" + reqUrl);
			reqUrl = CacheUtils.buildLogUrl(reqUrl, type);
			conn = Utils.openConnection(icon.appContext, reqUrl, 40000, 60000);
			conn.connect();
			int rc = conn.getResponseCode();
			Logger.log("sendData conn.getResponseCode() is:" + rc);
		} catch (Exception e) {
			Logger.log("sendData exception:", e);
		} finally {
			// The connection is disconnected in finally, so it is released when the request fails
			// too.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
