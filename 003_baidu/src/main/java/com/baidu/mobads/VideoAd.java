package com.baidu.mobads;

import android.content.Context;

import com.baidu.mobads.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model class which contains a direct url to a video ad and a clicking location.
 * 
 */
final class VideoAd {

    private final String adId;
    private final String videoUrl;
    private final String clickUrl;
    private final String clickLogUrl;
    private final String type;
	private final String phone;
	private final boolean picIsGif;

    /**
     * Throws JSONException on malformed text or a missing key.
     */
    VideoAd(Context context, String jsonString) throws JSONException {
        this(context, new JSONObject(jsonString));
    }

    /**
     * Parse the JSONObject and prepare all the fields.
     */
    VideoAd(Context context, JSONObject adContent) throws JSONException {
        this.adId = adContent.getString("id");
        this.clickUrl = adContent.getString("curl");
        this.clickLogUrl = adContent.getString("clklogurl");
        // The video url is trimmed before it is resolved to a playable path.
        this.videoUrl = Utils.getVideoPath(context, adContent.getString("vurl").trim());
        this.phone = adContent.getString("phone");
        this.type = adContent.getString("type");
        // Only the picture url's extension is kept; for example " A.GIF " gives true.
        this.picIsGif = adContent.getString("w_picurl").toLowerCase().trim().endsWith(".gif");

    }

    String getType() {
        return this.type;
    }
    
    public String getVideoUrl() {
        return this.videoUrl;
    }

    public String getClickUrl() {
        return this.clickUrl;
    }

    String getClickLogUrl() {
        return this.clickLogUrl;
    }

    /**
     * Override Object.toString().
     */
    @Override
    public String toString() {
        return String.format("[VideoAd@%s] %s", adId, this.videoUrl);
    }

	String getPhone() {
		return phone;
	}

}
