/*
 * Collects the statistics of one video ad playback (shows, clicks, close, completion, phone tap,
 * start time, errors and sk count) and turns them into a flat JSON string. VideoContainer2 creates
 * one per load from the VideoAd and changes its fields directly as playback events happen. sendLog
 * then calls toJsonString and drops the instance.
 */
package com.baidu.mobads.remote.video;

import com.baidu.mobads.VideoAd;
import com.baidu.mobads.remote.Act;
import com.baidu.mobads.remote.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** 点击日志 */
public final class ClickLog {
	/**
	 * The no-argument form leaves rawUrl and adTypeName null, and org.json's put with a null value
	 * stores no key, so the JSON then lacks rawUrl and adType.
	 */
	public ClickLog() {
	}

	public ClickLog(VideoAd videoAd) {
		// Stamps the creation time in milliseconds; that timestamp is stored but toJsonString
		// never writes it.
		this(videoAd.getClickLogUrl(), System.currentTimeMillis(), videoAd.getType());
	}

	private ClickLog(String rawUrl, long timestamp, String adTypeName) {
		this.rawUrl = rawUrl;
		this.timestamp = timestamp;
		this.adTypeName = adTypeName;
	}

	/** 展示次数 */
	int showCount = 1;
	/** 广告容器类型 */
	int containerType = 0;

	/** 原始链接 */
	private String rawUrl;

	/** 时间 */
	private long timestamp;

	/** 广告标类型 */
	private String adTypeName;

	/** 点击次数广告实际点击 */
	public int clickCount;

	/** 点击的播放时长 */
	public int clickDuration;

	/** 是否关闭 */
	public boolean closed = false;

	/** 关闭时播放时长 */
	public int closeDuration;

	/** 是否完成 */
	public boolean completed;

	/** 电话点击 */
	boolean phoneClicked;

	/**
	 * Wall-clock milliseconds of the first startPlay for this log; 0 means not started yet, which
	 * startPlay checks before writing it.
	 */
	public long startTime;

	/** 功能点击次数 */
	public int skCount = 0;

	/** 错误次数 */
	public int errorCount = 0;

	/** 转为JSON字符串 */
	public String toJsonString() {
		JSONObject logObj = new JSONObject();
		try {
			logObj.put("show", this.showCount);
			logObj.put("click", this.clickCount);
			logObj.put("durClick", this.clickDuration);
			// Booleans go out as 1 or 0 rather than JSON true or false.
			logObj.put("close", this.closed ? 1 : 0);
			logObj.put("durClose", this.closeDuration);
			logObj.put("complete", this.completed ? 1 : 0);
			logObj.put("phone", this.phoneClicked ? 1 : 0);
			logObj.put("start", this.startTime);
			logObj.put("error", this.errorCount);
			logObj.put("act", Act.VIDEO.getValue());
			logObj.put("sk", skCount);
			logObj.put("rawUrl", rawUrl);
			logObj.put("adType", adTypeName);
		} catch (JSONException e) {
			// On a JSONException the keys already put are kept, and the partial object is still
			// returned below.
			Logger.log("ClickLog to Json is Error!");
		}
		return logObj.toString();
	}
}
