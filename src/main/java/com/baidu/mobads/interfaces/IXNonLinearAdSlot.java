package com.baidu.mobads.interfaces;

import android.content.Context;

/** The place in the host app where an ad is shown; it gives the app's context to the ad's commands. */
public interface IXNonLinearAdSlot {

    /**
     * AdCommand keeps this context rather than the slot.
     */
    Context getApplicationContext();
}
