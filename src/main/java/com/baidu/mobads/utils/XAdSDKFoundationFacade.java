package com.baidu.mobads.utils;

import android.util.Log;

import com.baidu.mobads.interfaces.utils.IXAdLogger;

/** Gives the SDK's shared helpers: its logger and its common utils. */
public class XAdSDKFoundationFacade {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final XAdSDKFoundationFacade INSTANCE = new XAdSDKFoundationFacade();

    /**
     * Backed by Log.i, so its messages reach Android's log at info level.
     */
    private final IXAdLogger mAdLogger = Log::i;
    private final XAdCommonUtils mCommonUtils = new XAdCommonUtils();

    public static XAdSDKFoundationFacade getInstance() {
        return INSTANCE;
    }

    public IXAdLogger getAdLogger() {
        return mAdLogger;
    }

    public XAdCommonUtils getCommonUtils() {
        return mCommonUtils;
    }
}
