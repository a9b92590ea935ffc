package com.baidu.mobads;

import android.content.Context;

import com.baidu.mobads.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model class which contains a direct url to a video ad and a clicking location.
 * 
 */
public final class VideoAd {

    private final String adId;
    private final String videoUrl;
    private final String clickUrl;
    private final String clickLogUrl;
    private final String type;
	private final String phone;
	private final boolean picIsGif;
	private final String picturePath;
	private final String brandName;
	private final String deeplinkUrl;

    /**
     * Throws JSONException on malformed text or a missing key.
     */
    public VideoAd(Context context, String jsonString) throws JSONException {
        // Malformed text throws from the JSONObject constructor before any field is set.
        this(context, new JSONObject(jsonString));
    }

    /**
     * Parse the JSONObject and prepare all the fields.
     */
    public VideoAd(Context context, JSONObject adContent) throws JSONException {
        // Every key read with getString is required; only brand and deeplink may be absent.
        this.adId = adContent.getString("id");
        this.clickUrl = adContent.getString("curl");
        this.clickLogUrl = adContent.getString("clklogurl");
        // The video url is trimmed before it is resolved to a playable path.
        this.videoUrl = Utils.getVideoPath(context, adContent.getString("vurl").trim());
        this.phone = adContent.getString("phone");
        this.type = adContent.getString("type");
        // Only the picture url's extension is kept; for example " A.GIF " gives true.
        this.picIsGif = adContent.getString("w_picurl").toLowerCase().trim().endsWith(".gif");
        // The picture is cached like the video, under its trimmed url.
        this.picturePath = Utils.getVideoPath(context, adContent.getString("w_picurl").trim());
        // Unlike deeplink, a missing brand stays null rather than becoming an empty string.
        this.brandName = adContent.optString("brand", null);
        // An empty string, not null, marks a missing deeplink, so callers can compare without a
        // null check.
        this.deeplinkUrl = adContent.optString("deeplink", "");

    }

    public String getType() {
        return this.type;
    }
    
    public String getVideoUrl() {
        return this.videoUrl;
    }

    public String getClickUrl() {
        return this.clickUrl;
    }

    public String getClickLogUrl() {
        return this.clickLogUrl;
    }

    /**
     * Override Object.toString().
     */
    @Override
    public String toString() {
        // Only the id and the resolved video path are shown; the click URLs are left out.
        return String.format("[VideoAd@%s] %s", adId, this.videoUrl);
    }

	public String getPhone() {
		return phone;
	}

	public String getId() {
		return adId;
	}

	/** Local path of the cached picture (w_picurl). */
	public String getPicturePath() {
		return picturePath;
	}

	public boolean isGif() {
		return picIsGif;
	}

	/** The brand shown beside the video ("brand"), or null. */
	public String getBrandName() {
		return brandName;
	}

	/** The app link opened on a click when there is no click URL ("deeplink"), or "". */
	public String getDeeplinkUrl() {
		return deeplinkUrl;
	}

}
