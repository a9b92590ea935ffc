package com.baidu.mobads.command;

import android.content.Context;

import com.baidu.mobads.interfaces.IXAdInstanceInfo;
import com.baidu.mobads.interfaces.IXAdResource;
import com.baidu.mobads.interfaces.IXNonLinearAdSlot;

/**
 * One action an ad asks for, run by {@link #execute()} in the context of the ad slot that shows the ad.
 */
public abstract class AdCommand {

    protected Context context;

    public AdCommand(IXNonLinearAdSlot slot, IXAdInstanceInfo adInstance, IXAdResource resource) {
        // Only the slot's application context is kept; subclasses must keep the ad instance and
        // resource themselves if they need them.
        context = slot.getApplicationContext();
    }

    public abstract void execute();
}
