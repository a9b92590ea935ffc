/*
 * Handles clicks on the four icon cells that ActionBarView.buildIcons creates, with one instance
 * shared by all four. A click needs the activity's current web view. It then hides the loading
 * panel and runs the action for the clicked cell. Last, it adds one to that cell's slot in the
 * activity's actionBarClks array, with slots 0 to 3 in bar order. Exceptions are logged and
 * swallowed, so a throw before the increment leaves the count unchanged.
 */
package com.baidu.mobads.remote.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.baidu.mobads.remote.turnplate.TurnplateIcon;
import com.baidu.mobads.remote.util.AdWebView;
import com.baidu.mobads.remote.util.Logger;

import org.json.JSONObject;

class ActionBarClickListener
  implements View.OnClickListener
{
  final LoadingLayout panel;
  final Context context;
  final ActionBarView bar;

  ActionBarClickListener(ActionBarView bar, LoadingLayout panel, Context context)
  {
    this.bar = bar;
    this.panel = panel;
    this.context = context;
  }

  @Override
  public void onClick(View v)
  {
    // With no current web view the click is dropped entirely: the panel keeps its visibility and
    // nothing is counted.
    AdWebView webView = this.bar.activity.curWebview;
    if (webView == null)
      return;
    try
    {
      if (this.panel != null)
        this.panel.setVisibility(View.GONE);
      if (v.equals(this.bar.favoriteLayout))
      {
        CacheNotifier.showCacheNotification(this.context, webView);
        int[] clicks = this.bar.activity.actionBarClks;
        clicks[0] = (1 + clicks[0]);
        return;
      }
      if (v.equals(this.bar.moreLayout))
      {
        if (TurnplateIcon.getInstance(this.context).isIconsReady())
        {
          JSONObject extra = new JSONObject();
          extra.put("tag", "lp_icon");
          // The JSON extra carries the same tag string that is passed as the separate tag
          // argument, together with an empty Rect.
          TurnplateIcon.getInstance(this.context).showIcons((Activity)this.context, new Rect(), "lp_icon", extra.toString());
        }
        else
        {
          Toast.makeText(this.context, "暂无更多推荐~~", Toast.LENGTH_LONG).show();
        }
        int[] clicks = this.bar.activity.actionBarClks;
        clicks[1] = (1 + clicks[1]);
        return;
      }
      if (v.equals(this.bar.searchLayout))
      {
        Message localMessage = Message.obtain();
        localMessage.what = 0;
        localMessage.arg1 = 2;
        this.bar.handler.sendMessage(localMessage);
        int[] clicks = this.bar.activity.actionBarClks;
        clicks[2] = (1 + clicks[2]);
        return;
      }
      if (!v.equals(this.bar.closeLayout))
        return;
      ((Activity)this.context).finish();
      int[] clicks = this.bar.activity.actionBarClks;
      clicks[3] = (1 + clicks[3]);
    }
    catch (Exception e)
    {
      Logger.log("ActionBar onClick", e);
    }
  }
}
