package com.baidu.mobads.video;

/** Told by AdVideoView how its video plays. */
public interface VideoPlayListener {

    void onPlayCompletion();

    void onPlayFailure();

    /**
     * Called when the first video frame is drawn (MEDIA_INFO_VIDEO_RENDERING_START).
     */
    void onRenderingStart();
}
