/*
 * Handler for the single-tab handle: slides the search bar back in with the show animation and
 * hides the handle itself.
 */
package com.baidu.mobads.remote;

import android.view.View;

class SearchBarShowListener implements View.OnClickListener
{
    final ToolBar toolBar;

    SearchBarShowListener(ToolBar toolbar)
    {
        this.toolBar = toolbar;
    }

    public void onClick(View view)
    {
    	toolBar.searchLayout.setVisibility(View.VISIBLE);
    	toolBar.searchLayout.startAnimation(toolBar.showAnimation);
    	toolBar.extension2Layout.setVisibility(View.GONE);
    }
}
