/*
 * Shared click handler for all toolbar tabs, which tells them apart by view id, the tab's index in
 * ToolBar.urls. Ids 1, 2 and 4 each build a JSON action from that tab's URL, count the click, hide
 * the search bar and pass the JSON to JsInterface.setActionUrlForToolBar; id 3 toggles the search
 * bar instead.
 */
package com.baidu.mobads.remote;

import android.view.View;

import com.baidu.mobads.remote.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class TabClickListener implements View.OnClickListener
{
    final ToolBar toolBar;
    TabClickListener(ToolBar toolbar)
    {
        this.toolBar = toolbar;
    }

    public void onClick(View view)
    {
        // Pressed colour; each handled case sets the normal tab colour back after acting, while
        // any other id keeps this one.
        view.setBackgroundColor(-12237499);
        // This lookup needs the view id to be a valid urls index, which addToolBar provides by
        // using the loop index as the id.
        Logger.log((new StringBuilder()).append("Toolbar").append(" onclick url:").append(toolBar.urls[view.getId()]).toString());
        JSONObject jsonobject = new JSONObject();
        switch(view.getId())
        {
            case 1:
                try
                {
                    jsonobject.put("act", -1);
                    jsonobject.put("url", toolBar.urls[1]);
                }
                catch(JSONException jsonexception1)
                {
                    Logger.log((new StringBuilder()).append("ToolBar").append("-weibo").append(" onClick exception").toString());
                }
                // Counts go into the clickCounts array the caller handed to ToolBar, so the caller
                // sees them directly.
                toolBar.clickCounts[1] = toolBar.clickCounts[1] + 1;
                toolBar.searchLayout.setVisibility(View.GONE);
                JsInterface.setActionUrlForToolBar(toolBar.activity, jsonobject.toString(), true);
                view.setBackgroundColor(-14079703);
                break;

            case 2:
                try
                {
                    jsonobject.put("act", -1);
                    jsonobject.put("url", toolBar.urls[2]);
                }
                catch(JSONException jsonexception)
                {
                    Logger.log((new StringBuilder()).append("ToolBar").append("-map").append(" onClick exception").toString());
                }
                toolBar.clickCounts[2] = toolBar.clickCounts[2] + 1;
                toolBar.searchLayout.setVisibility(View.GONE);
                JsInterface.setActionUrlForToolBar(toolBar.activity, jsonobject.toString(), true);
                view.setBackgroundColor(-14079703);
                break;

            case 3:
                // Tab 3 only toggles the search bar: no animation, no counter and no JSON; the
                // search itself runs from the bar's own button.
                if(toolBar.searchLayout.getVisibility() == View.GONE)
                	toolBar.searchLayout.setVisibility(View.VISIBLE);
                else
                	toolBar.searchLayout.setVisibility(View.GONE);
                view.setBackgroundColor(-14079703);
                break;

            case 4:
                try
                {
                    // Tab 4 differs from tabs 1 and 2 only in sending act 8 and using its own
                    // counter slot.
                    jsonobject.put("act", 8);
                    jsonobject.put("url", toolBar.urls[4]);
                }
                catch(JSONException jsonexception2)
                {
                    Logger.log((new StringBuilder()).append("ToolBar").append("-sms").append(" onClick exception").toString());
                }
                toolBar.clickCounts[4] = toolBar.clickCounts[4] + 1;
                toolBar.searchLayout.setVisibility(View.GONE);
                JsInterface.setActionUrlForToolBar(toolBar.activity, jsonobject.toString(), true);
                view.setBackgroundColor(-14079703);
                break;
        }
    }
}
