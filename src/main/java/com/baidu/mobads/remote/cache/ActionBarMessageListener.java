/*
 * Handles clicks on the four text cells made by ActionBarView.buildLabels. It acts only when the
 * activity has a current web view. It hides the loading panel and sends the bar's handler a
 * message with what 1 and arg1 set to the cell's position, 0 to 3. It then counts the click in the
 * same actionBarClks slot that the icon listener uses for that position. Clicks on any other view
 * do nothing, and exceptions are logged.
 */
package com.baidu.mobads.remote.cache;

import android.os.Message;
import android.view.View;

import com.baidu.mobads.remote.util.Logger;

class ActionBarMessageListener
  implements View.OnClickListener
{
  final LoadingLayout panel;
  final ActionBarView bar;

  ActionBarMessageListener(ActionBarView bar, LoadingLayout panel)
  {
    this.bar = bar;
    this.panel = panel;
  }

  @Override
  public void onClick(View v)
  {
    if (this.bar.activity.curWebview == null)
      return;
    try
    {
      if (this.panel != null)
        this.panel.setVisibility(View.GONE);
      if (v.equals(this.bar.cell1Layout))
      {
        // arg1 tells the receiver which of the four cells was clicked. The value 1 in what
        // separates these clicks from the what 0 message that the icon bar's search cell sends.
        Message localMessage = Message.obtain();
        localMessage.what = 1;
        localMessage.arg1 = 0;
        this.bar.handler.sendMessage(localMessage);
        int[] clicks = this.bar.activity.actionBarClks;
        clicks[0] = (1 + clicks[0]);
        return;
      }
      if (v.equals(this.bar.cell2Layout))
      {
        Message localMessage = Message.obtain();
        localMessage.what = 1;
        localMessage.arg1 = 1;
        this.bar.handler.sendMessage(localMessage);
        int[] clicks = this.bar.activity.actionBarClks;
        clicks[1] = (1 + clicks[1]);
        return;
      }
      if (v.equals(this.bar.cell3Layout))
      {
        Message localMessage = Message.obtain();
        localMessage.what = 1;
        localMessage.arg1 = 2;
        this.bar.handler.sendMessage(localMessage);
        int[] clicks = this.bar.activity.actionBarClks;
        clicks[2] = (1 + clicks[2]);
        return;
      }
      if (!v.equals(this.bar.cell4Layout))
        return;
      Message localMessage = Message.obtain();
      localMessage.what = 1;
      localMessage.arg1 = 3;
      this.bar.handler.sendMessage(localMessage);
      int[] clicks = this.bar.activity.actionBarClks;
      clicks[3] = (1 + clicks[3]);
    }
    catch (Exception e)
    {
      Logger.log("ActionBar onClick", e);
    }
  }
}
