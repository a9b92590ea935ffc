/*
 * Holds the counters and flags gathered while one video ad is shown and turns them into a JSON
 * string for reporting. The playback code sets the public fields directly as events happen, then
 * calls toJson once at the end. Booleans go out as 0 or 1, and durations as whole seconds.
 */
package com.baidu.mobads;

import com.baidu.mobads.util.AdLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点击日志记录，封装了视频日志的所有字段。
 *
 */
final class ClickLog {

    public int clickCount;
    public int durationClick;
    public boolean closed = false;
    public int durationClose;
    public long startTime;
    boolean phoneClicked;
    /**
     * Starts at 1 because an instance is built when the ad is loaded for display.
     */
    int showCount = 1;
    int playCount = 0; //无用
    public boolean completed;
    public boolean errored = false;

    private final String rawUrl;
    private final long createTime;
    private final String adType;

    public ClickLog(VideoAd videoAd) {
        this(videoAd.getClickLogUrl(), System.currentTimeMillis(), videoAd.getType());
    }

    private ClickLog(String rawUrl, long createTime, String adType) {
        this.rawUrl = rawUrl;
        this.createTime = createTime;
        this.adType = adType;
    }

    /**
     * @return JSON格式的日志
     */
    public String toJson() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("show", showCount);
            ret.put("click", clickCount);
            ret.put("durClick", durationClick);
            ret.put("close", (closed?1:0));
            ret.put("durClose", durationClose);
            ret.put("complete", completed?1:0);
            ret.put("phone", phoneClicked?1:0);
            ret.put("start", startTime);
            ret.put("error", errored ? 1:0);
            ret.put("act",ActionType.VIDEO.getCode());
            ret.put("rawUrl", rawUrl);
            ret.put("adType", adType);
        } catch (JSONException e) {
            AdLogger.debug("ClickLog to Json is Error!");
        }

        return ret.toString();
    }
}
