/*
 * Runs on the CacheNotifier background looper and turns each message into a stats GET request. The
 * JSON in msg.obj is flattened into sorted query parameters. Entries of its nested paramsJson
 * object are merged in and override top-level keys of the same name. A checksum over the encoded
 * values is appended as vd, and the response code is only logged.
 */
package com.baidu.mobads.remote.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.util.UrlEncoder;
import com.baidu.mobads.util.Utils;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

final class StatsHandler extends Handler{
	
	final Context context;
	
	StatsHandler(Looper looper, Context context) {
		super(looper);
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		Logger.log("AppActivity.handleMessage threadid:"+Thread.currentThread().getId());
		// msg.what is sent as the type parameter, ahead of the sorted keys.
		StringBuilder sb = new StringBuilder("type="+msg.what+"&");
		// TreeMap keeps the keys sorted, so the query string and the checksum input follow the
		// same order however the JSON was built.
		Map<String, String> params = new TreeMap<String, String>();
		JSONObject root = (JSONObject) msg.obj;
		JSONObject subRoot = root.optJSONObject("paramsJson");
		Iterator<String> it = root.keys();
		while(it.hasNext()) {
			String k = it.next();
			if (k.equals("paramsJson")) {
				continue;
			}
			String v = root.optString(k, "-1");
			// Only the obj value is capped, to its first 1023 characters.
			if (k.equals("obj") && v.length() > 1024) {
				v = v.substring(0, 1023);
			}
			params.put(k, v);
		}
		// A missing paramsJson leaves subRoot null; the resulting exception is caught, and the
		// top-level parameters are still sent.
		try{
			Iterator<String> mit = subRoot.keys();
			while(mit.hasNext()){
				try{
					String k = mit.next();
					if(k != null && !k.equals("")){
						String v = subRoot.optString(k);
						params.put(k, v);
					}
				}catch (Exception e) {
					Logger.logError(e);
				}
			}
		}catch(Exception e){
			Logger.logError(e);
		}
		
		// The "vd" parameter is computed over all encoded values
		StringBuilder allValue = new StringBuilder();
		for(String k : params.keySet()) {
			String v = params.get(k);
			if (k == null || v == null) {
				continue;
			}
			k = UrlEncoder.encode(k);
			v = UrlEncoder.encode(v);
			sb.append(k+"="+v+"&");
			allValue.append(v+",");
		}
		// The fixed trailing token is part of the checksum input, so values a and b hash as "a,b,"
		// followed by the token.
		allValue.append("mobads,");
		String vd = Utils.checksum(allValue.toString());
		Logger.log("AppActivity.handleMessage.allValue:"+allValue);
		sb.append("vd="+vd+"&");
		
		try {
			Logger.log("AppActivity.handleMessage.request:http://stats.example/dz.zb?" + sb.toString());
			// Timeouts are passed as 40000 and 60000; any failure is logged and the message is
			// dropped without a retry.
			HttpURLConnection httpUrlConnection = Utils.openConnection(context, "http://stats.example/dz.zb?" + sb.toString(), 40000, 60000);
			httpUrlConnection.connect();
			int response = httpUrlConnection.getResponseCode();
			Logger.log("AppActivity.handleMessage.get.response:"+response);
		} catch (Exception e) {
			Logger.log("AppActivity.handleMessage:"+e);
		}
	}
	
}
