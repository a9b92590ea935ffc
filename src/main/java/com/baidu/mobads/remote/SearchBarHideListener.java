/*
 * Search-bar close handler: with exactly one tab it plays hideAnimation, whose end listener then
 * reveals the search handle; otherwise the bar is simply hidden.
 */
package com.baidu.mobads.remote;

import android.view.View;

class SearchBarHideListener implements View.OnClickListener
{
    final ToolBar toolBar;

    SearchBarHideListener(ToolBar toolbar)
    {
        toolBar = toolbar;
    }

    public void onClick(View view)
    {
        if(toolBar.tabCount == 1)
        {
            toolBar.searchLayout.startAnimation(toolBar.hideAnimation);
            toolBar.searchLayout.setVisibility(View.GONE);
        }
        else
        {
        	toolBar.searchLayout.setVisibility(View.GONE);
        }
    }
}
