package com.baidu.mobads.component;

/** Told by FeedPortraitVideoView how its video plays. */
public interface IFeedPortraitListener {

    /**
     * Called after the end frame is shown; playError follows a playback failure the same way.
     */
    void playCompletion();

    void playError();

    void playRenderingStart();
}
