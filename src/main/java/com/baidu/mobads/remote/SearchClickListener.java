/*
 * Search-button handler: builds a JSON action with act -1 and a search URL for the fixed keyword,
 * counts the click in slot 3 of clickCounts, and passes the JSON to
 * JsInterface.setActionUrlForToolBar.
 */
package com.baidu.mobads.remote;

import android.net.Uri;
import android.view.View;

import com.baidu.mobads.remote.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class SearchClickListener implements View.OnClickListener
{
    final String keyword;
    final ToolBar toolBar;

    SearchClickListener(ToolBar toolbar, String s)
    {
        toolBar = toolbar;
        keyword = s;
    }

    public void onClick(View view)
    {
        JSONObject jsonobject = new JSONObject();
        try
        {
            jsonobject.put("act", -1);
            // Uri.encode percent-escapes the keyword so spaces and non-ASCII text stay valid in
            // the query; for example "a b" becomes "a%20b".
            jsonobject.put("url", (new StringBuilder()).append("http://www.baidu.com/s?wd=").append(Uri.encode(keyword)).toString());
        }
        catch(JSONException jsonexception)
        {
            Logger.log((new StringBuilder()).append("ToolBar").append("-\u201C\u767E\u5EA6\u4E00\u4E0B\u201D").append(" onClick exception").toString());
        }
        toolBar.clickCounts[3] = (1 + toolBar.clickCounts[3]);
        JsInterface.setActionUrlForToolBar(toolBar.activity, jsonobject.toString(), true);
    }
}
