/*
 * Builds a horizontal bar of four equal cells split by thin spacer views, in one of two forms
 * chosen at construction. The icon form wires its cells to ActionBarClickListener, and the
 * coloured text form wires them to ActionBarMessageListener. All sizes are lengths on a 640-pixel
 * design width, scaled to the real window width. The text form starts hidden until setLabels posts
 * a LabelUpdater to the activity's action-bar handler. That updater either fills the four texts or
 * swaps the bar to the icon form, and then shows it. The listeners read the cell fields, handler
 * and activity directly.
 */
package com.baidu.mobads.remote.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.App2Activity;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.util.Utils;

public class ActionBarView extends LinearLayout
{
  /**
   * Icon-form cells, assigned only by buildIcons and matched by equals() in
   * ActionBarClickListener; they stay null while the bar is in text form.
   */
  RelativeLayout favoriteLayout;
  RelativeLayout moreLayout;
  RelativeLayout searchLayout;
  RelativeLayout closeLayout;
  /**
   * Text-form cells, assigned only by buildLabels; ActionBarMessageListener maps them in this
   * order to message indices 0 to 3.
   */
  RelativeLayout cell1Layout;
  RelativeLayout cell2Layout;
  RelativeLayout cell3Layout;
  RelativeLayout cell4Layout;
  /**
   * Text views inside the text-form cells; LabelUpdater writes into them, so buildLabels must have
   * run before labels are set.
   */
  TextView label1;
  TextView label2;
  TextView label3;
  TextView label4;
  float baseScale = 1.0F;
  /**
   * Window width divided by 640, recomputed by each build method. Every cell, spacer and image
   * size is a base length times this value.
   */
  float scale = 1.0F;
  App2Activity activity;
  LoadingLayout panel;
  Handler handler;
  float density = 1.0F;

  /**
   * navState 3 selects the hidden text form. Any other value selects the visible icon form.
   */
  public ActionBarView(App2Activity activity, LoadingLayout panel, int navState)
  {
    // The bar lives in the proxy activity's context, and that same context reaches the listeners,
    // which cast it back to Activity.
    super(activity.proxyActivity);
    Activity proxyActivity = activity.proxyActivity;
    // The same handler receives the text listener's messages and runs the Runnables posted by
    // setLabels.
    this.handler = activity.actionBarHandler;
    this.activity = activity;
    this.panel = panel;
    this.density = AdManager.getWindowDensity(proxyActivity);
    setOrientation(LinearLayout.HORIZONTAL);
    // The text form is hidden here and made visible only when LabelUpdater runs.
    if (3 == navState)
    {
      buildLabels(proxyActivity, panel);
      setVisibility(GONE);
      return;
    }
    buildIcons(proxyActivity, panel);
  }

  /**
   * LabelUpdater calls this again to replace the text form, so any existing children must be
   * removed first, because this method only appends. For a 1080-pixel-wide window, scale is
   * 1.6875. Cells are then (int)(158 × 1.6875) = 266 wide and spacers are 5 wide. The first three
   * icons are 79 pixels square and the close icon is 67.
   */
  final void buildIcons(Context paramContext, LoadingLayout paramLoadingLayout)
  {
    // The division is done in double and then narrowed to float; a 720-pixel-wide window gives
    // 1.125.
    this.scale = ((float)(1.0D * AdManager.getWindowWidth(paramContext) / 640.0D));
    this.favoriteLayout = new RelativeLayout(paramContext);
    this.moreLayout = new RelativeLayout(paramContext);
    this.searchLayout = new RelativeLayout(paramContext);
    this.closeLayout = new RelativeLayout(paramContext);
    ImageView localImageView1 = new ImageView(paramContext);
    // The image is read from the class loader's root via CacheUtils' class, not from Android
    // resources, and turned into a drawable set as the image view's background.
    localImageView1.setBackgroundDrawable(new BitmapDrawable(Utils.loadBitmap(CacheUtils.class.getResource("/res/actionbar_shoucang.png"), false)));
    RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams((int)(47.0F * this.scale), (int)(47.0F * this.scale));
    localLayoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
    // All four icon cells share one background colour, given as a packed ARGB int.
    this.favoriteLayout.setBackgroundColor(-2565928);
    this.favoriteLayout.addView(localImageView1, localLayoutParams1);
    ImageView localImageView2 = new ImageView(paramContext);
    localImageView2.setBackgroundDrawable(new BitmapDrawable(Utils.loadBitmap(CacheUtils.class.getResource("/res/actionbar_gengduo.png"), false)));
    RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams((int)(47.0F * this.scale), (int)(47.0F * this.scale));
    localLayoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
    this.moreLayout.setBackgroundColor(-2565928);
    this.moreLayout.addView(localImageView2, localLayoutParams2);
    ImageView localImageView3 = new ImageView(paramContext);
    localImageView3.setBackgroundDrawable(new BitmapDrawable(Utils.loadBitmap(CacheUtils.class.getResource("/res/actionbar_srch.png"), false)));
    RelativeLayout.LayoutParams localLayoutParams3 = new RelativeLayout.LayoutParams((int)(47.0F * this.scale), (int)(47.0F * this.scale));
    localLayoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
    this.searchLayout.setBackgroundColor(-2565928);
    this.searchLayout.addView(localImageView3, localLayoutParams3);
    ImageView localImageView4 = new ImageView(paramContext);
    localImageView4.setBackgroundDrawable(new BitmapDrawable(Utils.loadBitmap(CacheUtils.class.getResource("/res/actionbar_close.png"), false)));
    // The close image uses a 40-unit base size, smaller than the 47 units of the other three
    // icons.
    RelativeLayout.LayoutParams localLayoutParams4 = new RelativeLayout.LayoutParams((int)(40.0F * this.scale), (int)(40.0F * this.scale));
    localLayoutParams4.addRule(RelativeLayout.CENTER_IN_PARENT);
    this.closeLayout.setBackgroundColor(-2565928);
    this.closeLayout.addView(localImageView4, localLayoutParams4);
    // Children go in left to right as cell, spacer, cell, spacer, cell, spacer, cell. Each cell is
    // 158 base units wide and each spacer 3, and all of them fill the bar's height.
    RelativeLayout.LayoutParams localLayoutParams5 = new RelativeLayout.LayoutParams((int)(158.0F * this.scale), LayoutParams.MATCH_PARENT);
    addView(this.favoriteLayout, localLayoutParams5);
    RelativeLayout.LayoutParams localLayoutParams6 = new RelativeLayout.LayoutParams((int)(3.0F * this.scale), LayoutParams.MATCH_PARENT);
    // Spacers are bare RelativeLayouts with no listener; they only hold the cells apart.
    addView(new RelativeLayout(paramContext), localLayoutParams6);
    RelativeLayout.LayoutParams localLayoutParams7 = new RelativeLayout.LayoutParams((int)(158.0F * this.scale), LayoutParams.MATCH_PARENT);
    addView(this.moreLayout, localLayoutParams7);
    RelativeLayout.LayoutParams localLayoutParams8 = new RelativeLayout.LayoutParams((int)(3.0F * this.scale), LayoutParams.MATCH_PARENT);
    addView(new RelativeLayout(paramContext), localLayoutParams8);
    RelativeLayout.LayoutParams localLayoutParams9 = new RelativeLayout.LayoutParams((int)(158.0F * this.scale), LayoutParams.MATCH_PARENT);
    addView(this.searchLayout, localLayoutParams9);
    RelativeLayout.LayoutParams localLayoutParams10 = new RelativeLayout.LayoutParams((int)(3.0F * this.scale), LayoutParams.MATCH_PARENT);
    addView(new RelativeLayout(paramContext), localLayoutParams10);
    RelativeLayout.LayoutParams localLayoutParams11 = new RelativeLayout.LayoutParams((int)(158.0F * this.scale), LayoutParams.MATCH_PARENT);
    addView(this.closeLayout, localLayoutParams11);
    // One listener serves all four cells and tells them apart by comparing the clicked view
    // against the cell fields.
    ActionBarClickListener localActionBarClickListener = new ActionBarClickListener(this, paramLoadingLayout, paramContext);
    this.favoriteLayout.setOnClickListener(localActionBarClickListener);
    this.moreLayout.setOnClickListener(localActionBarClickListener);
    this.searchLayout.setOnClickListener(localActionBarClickListener);
    this.closeLayout.setOnClickListener(localActionBarClickListener);
  }

  /**
   * Lays out the same seven-child row as buildIcons, but each cell holds a centred, white, bold
   * text view 150 base units square on its own background colour. The texts stay empty until
   * LabelUpdater fills them.
   */
  private void buildLabels(Context paramContext, LoadingLayout paramLoadingLayout)
  {
    this.scale = ((float)(1.0D * AdManager.getWindowWidth(paramContext) / 640.0D));
    this.cell1Layout = new RelativeLayout(paramContext);
    this.cell2Layout = new RelativeLayout(paramContext);
    this.cell3Layout = new RelativeLayout(paramContext);
    this.cell4Layout = new RelativeLayout(paramContext);
    this.label1 = new TextView(paramContext);
    this.label1.setTextColor(Color.WHITE);
    this.label1.setGravity(Gravity.CENTER);
    // Fake bold thickens the strokes through the paint, so no bold typeface is needed.
    this.label1.getPaint().setFakeBoldText(true);
    RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams((int)(150.0F * this.scale), (int)(150.0F * this.scale));
    localLayoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
    // Unlike the icon form, each text cell gets a different background colour.
    this.cell1Layout.setBackgroundColor(-14280);
    this.cell1Layout.addView(this.label1, localLayoutParams1);
    this.label2 = new TextView(paramContext);
    this.label2.setTextColor(Color.WHITE);
    this.label2.setGravity(Gravity.CENTER);
    this.label2.getPaint().setFakeBoldText(true);
    RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams((int)(150.0F * this.scale), (int)(150.0F * this.scale));
    localLayoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
    this.cell2Layout.setBackgroundColor(-12412340);
    this.cell2Layout.addView(this.label2, localLayoutParams2);
    this.label3 = new TextView(paramContext);
    this.label3.setTextColor(Color.WHITE);
    this.label3.setGravity(Gravity.CENTER);
    this.label3.getPaint().setFakeBoldText(true);
    RelativeLayout.LayoutParams localLayoutParams3 = new RelativeLayout.LayoutParams((int)(150.0F * this.scale), (int)(150.0F * this.scale));
    localLayoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
    this.cell3Layout.setBackgroundColor(-1936051);
    this.cell3Layout.addView(this.label3, localLayoutParams3);
    this.label4 = new TextView(paramContext);
    this.label4.setTextColor(Color.WHITE);
    this.label4.setGravity(Gravity.CENTER);
    this.label4.getPaint().setFakeBoldText(true);
    RelativeLayout.LayoutParams localLayoutParams4 = new RelativeLayout.LayoutParams((int)(150.0F * this.scale), (int)(150.0F * this.scale));
    localLayoutParams4.addRule(RelativeLayout.CENTER_IN_PARENT);
    this.cell4Layout.setBackgroundColor(-13265967);
    this.cell4Layout.addView(this.label4, localLayoutParams4);
    RelativeLayout.LayoutParams localLayoutParams5 = new RelativeLayout.LayoutParams((int)(158.0F * this.scale), LayoutParams.MATCH_PARENT);
    addView(this.cell1Layout, localLayoutParams5);
    RelativeLayout.LayoutParams localLayoutParams6 = new RelativeLayout.LayoutParams((int)(3.0F * this.scale), LayoutParams.MATCH_PARENT);
    addView(new RelativeLayout(paramContext), localLayoutParams6);
    RelativeLayout.LayoutParams localLayoutParams7 = new RelativeLayout.LayoutParams((int)(158.0F * this.scale), LayoutParams.MATCH_PARENT);
    addView(this.cell2Layout, localLayoutParams7);
    RelativeLayout.LayoutParams localLayoutParams8 = new RelativeLayout.LayoutParams((int)(3.0F * this.scale), LayoutParams.MATCH_PARENT);
    addView(new RelativeLayout(paramContext), localLayoutParams8);
    RelativeLayout.LayoutParams localLayoutParams9 = new RelativeLayout.LayoutParams((int)(158.0F * this.scale), LayoutParams.MATCH_PARENT);
    addView(this.cell3Layout, localLayoutParams9);
    RelativeLayout.LayoutParams localLayoutParams10 = new RelativeLayout.LayoutParams((int)(3.0F * this.scale), LayoutParams.MATCH_PARENT);
    addView(new RelativeLayout(paramContext), localLayoutParams10);
    RelativeLayout.LayoutParams localLayoutParams11 = new RelativeLayout.LayoutParams((int)(158.0F * this.scale), LayoutParams.MATCH_PARENT);
    addView(this.cell4Layout, localLayoutParams11);
    ActionBarMessageListener localActionBarMessageListener = new ActionBarMessageListener(this, paramLoadingLayout);
    this.cell1Layout.setOnClickListener(localActionBarMessageListener);
    this.cell2Layout.setOnClickListener(localActionBarMessageListener);
    this.cell3Layout.setOnClickListener(localActionBarMessageListener);
    this.cell4Layout.setOnClickListener(localActionBarMessageListener);
  }

  /**
   * Callable from any thread, because the work runs later on the handler's thread. Null switches
   * the bar to icon form, and four or more strings fill label1 to label4 in order, ignoring any
   * extra entries.
   */
  public void setLabels(String[] labels)
  {
    this.handler.post(new LabelUpdater(this, labels));
  }
}
