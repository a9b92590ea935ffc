/*
 * Close-button handler for the tab bar: starts the shared hide animation, whose end reveals a
 * handle, then hides the tab bar and the search bar.
 */
package com.baidu.mobads.remote;

import android.view.View;

class CloseClickListener implements View.OnClickListener
{
    final ToolBar toolBar;

    CloseClickListener(ToolBar toolbar)
    {
        toolBar = toolbar;
    }

    public void onClick(View view)
    {
    	toolBar.tabLayout.startAnimation(toolBar.hideAnimation);
    	toolBar.tabLayout.setVisibility(View.GONE);
    	toolBar.searchLayout.setVisibility(View.GONE);
    }
}
