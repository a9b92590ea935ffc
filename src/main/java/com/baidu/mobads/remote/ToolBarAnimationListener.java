/*
 * Reveals a collapsed handle whenever hideAnimation finishes: the search handle in single-tab mode
 * with a keyword in urls[3], otherwise the tab-bar handle.
 */
package com.baidu.mobads.remote;

import android.view.View;
import android.view.animation.Animation;

class ToolBarAnimationListener implements android.view.animation.Animation.AnimationListener
{
    final int tabCount;
    final String[] urls;
    final ToolBar toolBar;

    ToolBarAnimationListener(ToolBar toolBar, int tabCount, String[] urls)
    {
        this.toolBar = toolBar;
    	this.tabCount = tabCount;
    	this.urls = urls;

    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // equals is called on urls[3], so that entry must not be null.
        if(tabCount == 1 && !urls[3].equals(""))
            toolBar.extension2Layout.setVisibility(View.VISIBLE);
        else
            toolBar.extensionLayout.setVisibility(View.VISIBLE);
    }

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}
}
