package com.baidu.mobad.feeds;

import android.view.View;

/** One feed ad as the ad server delivered it. */
public interface NativeResponse {

    /** What the ad shows: a still image or a video. */
    enum MaterialType {
        NORMAL, VIDEO
    }

    MaterialType getMaterialType();

    String getImageUrl();

    String getVideoUrl();

    boolean isDownloadApp();

    void handleClick(View view);

    void recordImpression(View view);
}
