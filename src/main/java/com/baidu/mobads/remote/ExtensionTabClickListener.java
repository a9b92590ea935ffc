/*
 * Handler for the collapsed handle: slides the tab bar back in, hides the handle, and counts the
 * expansion in slot 0 of clickCounts.
 */
package com.baidu.mobads.remote;

import android.view.View;

class ExtensionTabClickListener implements View.OnClickListener
{
    final ToolBar toolBar;

    ExtensionTabClickListener(ToolBar toolbar)
    {
        toolBar = toolbar;
    }

    public void onClick(View view)
    {
    	toolBar.tabLayout.setVisibility(View.VISIBLE);
    	toolBar.tabLayout.startAnimation(toolBar.showAnimation);
    	toolBar.extensionLayout.setVisibility(View.GONE);
    	toolBar.clickCounts[0] = (1 + toolBar.clickCounts[0]);
    }
}
