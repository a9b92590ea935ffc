package com.baidu.mobad.feeds;

import android.view.View;

import com.baidu.mobads.utils.AdLogHelper;
import com.baidu.mobads.utils.XAdSDKFoundationFacade;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A feed ad built from the ad server's JSON for it: {@code type} ("video" or an image ad), {@code image},
 * {@code video}, {@code download} (the ad downloads an app), {@code click} (the landing or download URL),
 * {@code impression} (the third-party impression log URLs) and {@code log} (the ad's log info).
 */
public class XAdNativeResponse implements NativeResponse {

    private final JSONObject mAd;

    public XAdNativeResponse(JSONObject ad) {
        mAd = ad;
    }

    @Override
    public MaterialType getMaterialType() {
        return "video".equals(mAd.optString("type")) ? MaterialType.VIDEO : MaterialType.NORMAL;
    }

    @Override
    public String getImageUrl() {
        return mAd.optString("image");
    }

    @Override
    public String getVideoUrl() {
        return mAd.optString("video");
    }

    @Override
    public boolean isDownloadApp() {
        return mAd.optBoolean("download");
    }

    public JSONObject getAdLogInfo() {
        return mAd.optJSONObject("log");
    }

    /** Opens the ad's click URL in the browser, which also downloads an app ad's package. */
    @Override
    public void handleClick(View view) {
        XAdSDKFoundationFacade.getInstance().getCommonUtils().browserOutside(view.getContext(), mAd.optString("click"));
    }

    /** Sends the third-party impression log: each impression URL of the ad. */
    @Override
    public void recordImpression(View view) {
        JSONArray urls = mAd.optJSONArray("impression");
        for (int i = 0; urls != null && i < urls.length(); i++) {
            AdLogHelper.send(urls.optString(i));
        }
    }
}
