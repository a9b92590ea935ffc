/*
 * A Runnable, posted by ActionBarView.setLabels, that applies a label update on the handler's
 * thread and then makes the bar visible.
 */
package com.baidu.mobads.remote.cache;

import android.view.View;

import com.baidu.mobads.remote.util.Logger;

class LabelUpdater
  implements Runnable
{
  final String[] labels;
  final ActionBarView bar;

  LabelUpdater(ActionBarView bar, String[] labels)
  {
    this.bar = bar;
    this.labels = labels;
  }

  @Override
  public void run()
  {
    try
    {
      if (this.labels == null)
      {
        // Children are cleared first because buildIcons only appends; without this the icons would
        // follow the text cells.
        this.bar.removeAllViews();
        this.bar.buildIcons(this.bar.activity.proxyActivity, this.bar.panel);
      }
      else if (this.labels.length >= 4)
      {
        this.bar.label1.setText(this.labels[0]);
        this.bar.label2.setText(this.labels[1]);
        this.bar.label3.setText(this.labels[2]);
        this.bar.label4.setText(this.labels[3]);
      }
      this.bar.setVisibility(View.VISIBLE);
      return;
    }
    catch (Exception e)
    {
      Logger.log(e);
    }
  }
}
