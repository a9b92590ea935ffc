package com.baidu.mobads.interfaces.utils;

/** The SDK's logger. */
public interface IXAdLogger {

    /**
     * Takes a tag and a message, as FeedPortraitVideoView passes them.
     */
    void i(String tag, String msg);
}
