/*
 * Ad command that stores a URL at construction and, on execute, passes it with the inherited
 * context to the shared utilities' browserOutside call.
 */
package com.baidu.mobads.command.browser;

import com.baidu.mobads.command.AdCommand;
import com.baidu.mobads.interfaces.IXAdInstanceInfo;
import com.baidu.mobads.interfaces.IXAdResource;
import com.baidu.mobads.interfaces.IXNonLinearAdSlot;
import com.baidu.mobads.utils.XAdSDKFoundationFacade;

public class OutsideBrowserCommand extends AdCommand {

    private String url = null;

    public OutsideBrowserCommand(IXNonLinearAdSlot slot, IXAdInstanceInfo adInstance, IXAdResource resource, String url) {
        super(slot, adInstance, resource);
        this.url = url;
    }

    @Override
    public void execute() {
        // The url is passed on unchecked, so a null given at construction reaches browserOutside
        // as is.
        XAdSDKFoundationFacade.getInstance().getCommonUtils().browserOutside(context, url);
    }
}
