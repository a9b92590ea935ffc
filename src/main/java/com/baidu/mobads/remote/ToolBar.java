/*
 * Builds a bottom-aligned toolbar into a caller's RelativeLayout: a row of image tabs with a close
 * button, a hidden search bar, and one or two collapsed handles that bring them back. The
 * constructor stores the arrays it is given and derives sizes from the window; addToolBar must
 * then be called once to create the layouts, which each listener reads through these fields. The
 * listeners switch between states with the two shared slide animations and record clicks in the
 * caller's clickCounts array.
 */
package com.baidu.mobads.remote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.remote.video.VideoContainer;
import com.baidu.mobads.util.Utils;

class ToolBar
{
	float density;
	int screenWidth;//屏幕宽
	int screenHeight;//屏幕高度
	float widthScale;// 480x800为标准计算
	float heightScale;// 480x800为标准计算
	int barHeight;//工具条尺寸
	/**
	 * Width the tabs share: each tab gets barWidth / tabCount, and the close button takes a
	 * further 6.25% of the screen.
	 */
	int barWidth;
	int closeWidth;
	/**
	 * Indexed by tab id; a tab is built only where both urls[i] and imagePaths[i] are non-empty,
	 * and urls[3] is also the search keyword.
	 */
	String[] urls;//url/phone/sms
	String[] imagePaths;//tab图片路径
	/**
	 * Slots: 0 for the expand handle, 1, 2 and 4 for tabs, 3 for the search button, so the array
	 * needs at least five entries.
	 */
	int[] clickCounts;//click统计
    /**
     * Written by addToolBar for every index of urls, so it must be at least as long as urls.
     */
    boolean[] tabEnabled;//tab是否可用
	/**
	 * Used as a divisor for tab width, so it must be non-zero; the value 1 with a non-empty
	 * urls[3] selects the search-handle mode.
	 */
	int tabCount;//显示的tab个数
    boolean expanded = false;

    final Activity activity;
    RelativeLayout extensionLayout;//展开按钮
    RelativeLayout tabLayout;//toolbar的一些按键等
    RelativeLayout searchLayout;//搜索区域
    RelativeLayout extension2Layout;
    /**
     * Slides a view in from one own-width to the left; the 500 ms duration is set in the
     * constructor.
     */
    Animation showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, 0);
    /**
     * Reverse slide; because its listener runs on every end, each hide played with it finishes by
     * revealing a handle.
     */
    Animation hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, 0);

    public ToolBar(Activity activity, String urls[], String[] imagePaths, boolean[] tabEnableds, boolean expanded, int[] clickCnts, int tabCnts)
    {
        // Durations and the hide listener are set here, before any view can start these
        // animations.
        showAnimation.setDuration(500);
        hideAnimation.setDuration(500);
        hideAnimation.setAnimationListener(new ToolBarAnimationListener(this, tabCnts, urls));

        this.activity = activity;
        this.urls = urls;
        this.imagePaths = imagePaths;
        tabEnabled = tabEnableds;
        this.expanded = expanded;
        clickCounts = clickCnts;
        tabCount = tabCnts;

        density = AdManager.getWindowDensity(activity);
        screenWidth = AdManager.getWindowWidth(activity);
        screenHeight = AdManager.getWindowHeight(activity);
        // For example, a 720x1280 window gives widthScale 1.5 and heightScale 1.6, which size the
        // bundled bitmaps.
        widthScale =(float)(screenWidth / 480.0);
        heightScale = (float)(screenHeight / 800.0);
        // On 720x1280 this makes the bar 112 px high, the tab area 630 px wide and closeWidth 45
        // px.
        barHeight = (int)(0.0875F * screenHeight);
        barWidth = (int)(0.875F * screenWidth);
        closeWidth = (int)(0.0625F * screenWidth);
    }

    /**
     * Sets up single-tab mode: a handle is added hidden, the tab bar and first handle are hidden,
     * and the search bar is shown at once. It needs the layouts from addToolBar and searchLayout
     * from initSearchBar, and it resets slot 0 of clickCounts to 1.
     */
    private void initExtension2(RelativeLayout root, LayoutParams barParams)
    {
        Logger.log("ToolBar initExtension2");
        RelativeLayout handle = new RelativeLayout(activity);
        ImageView icon = new ImageView(activity);
        Bitmap bitmap = Utils.loadBitmap(CacheUtils.class.getResource("/res/__toolbar_extension2_tab"), false);
        icon.setBackgroundDrawable(new BitmapDrawable(bitmap));
        LayoutParams iconParams = new LayoutParams((int)(bitmap.getWidth() * widthScale), (int)(bitmap.getWidth() * widthScale));
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        handle.setBackgroundColor(0xff4d4d4d);
        handle.addView(icon, iconParams);
        // The handle is closeWidth by barHeight, the same footprint as the tab bar's close button.
        LayoutParams handleParams = new LayoutParams(closeWidth, barHeight);
        extension2Layout.addView(handle, handleParams);
        root.addView(extension2Layout, barParams);
        extension2Layout.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        extensionLayout.setVisibility(View.GONE);
        // Closing the search bar in this mode plays hideAnimation, whose listener then shows
        // extension2Layout.
        searchLayout.setVisibility(View.VISIBLE);
        clickCounts[0] = 1;
        extension2Layout.setOnClickListener(new SearchBarShowListener(this));
    }

    /**
     * Builds the search bar: logo, a read-only field showing keyword, a search button, and a close
     * button on the right. It is added hidden. The ids 10000, 1000 and 1001 are used only for
     * layout rules within this bar.
     */
    private void initSearchBar(RelativeLayout root, String keyword)
    {
        // Sizes below are fractions of these; on a 480-wide screen 0.041666668 gives 20 px,
        // 0.083333336 gives 40 px and 0.5625 gives 270 px.
        int width = AdManager.getWindowWidth(activity);
        int height = AdManager.getWindowHeight(activity);
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        searchLayout = new RelativeLayout(activity);
        RelativeLayout searchBox = new RelativeLayout(activity);
        // The search box is as tall as the toolbar, 8.75% of the height, and is centred vertically
        // in the bar.
        LayoutParams searchBoxParams = new LayoutParams(LayoutParams.WRAP_CONTENT, (int)(height * 0.0875F));
        searchBoxParams.addRule(RelativeLayout.CENTER_VERTICAL);
        searchBoxParams.setMargins((int)(width * 0.041666668F), 0, (int)(width * 0.020833334F), 0);
        RelativeLayout logoBox = new RelativeLayout(activity);
        ImageView logo = new ImageView(activity);
        logoBox.setId(10000);
        Bitmap bitmap = Utils.loadBitmap(VideoContainer.getResourceUrl("__toolbar_search_logo"), false);
        logo.setBackgroundDrawable(new BitmapDrawable(bitmap));
        logoBox.setBackgroundColor(Color.WHITE);
        // Both sides use widthScale, so the logo keeps its aspect ratio.
        LayoutParams logoParams = new LayoutParams((int)(bitmap.getWidth() * widthScale), (int)(bitmap.getHeight() * widthScale));
        logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        logoBox.addView(logo, logoParams);
        LayoutParams logoBoxParams = new LayoutParams((int)(width * 0.083333336F), (int)(width * 0.083333336F));
        logoBoxParams.setMargins(0, 0, (int)(width * 0.004166667F), 0);
        logoBoxParams.addRule(RelativeLayout.CENTER_VERTICAL);
        searchBox.addView(logoBox, logoBoxParams);
        EditText keywordText = new EditText(activity);
        keywordText.setPadding((int)(width * 0.010416667F), (int)(width * 0.0020833334F), 0, 0);
        keywordText.setId(1000);
        keywordText.setText(keyword);
        // The keyword cannot be edited; the search button always searches for the keyword passed in
        // here.
        keywordText.setEnabled(false);
        LayoutParams keywordParams = new LayoutParams((int)(width * 0.5625F), (int)(width * 0.083333336F));
        keywordParams.addRule(RelativeLayout.RIGHT_OF, 10000);
        keywordParams.addRule(RelativeLayout.CENTER_VERTICAL);
        keywordText.setBackgroundColor(Color.WHITE);
        searchBox.addView(keywordText, keywordParams);
        searchBox.setId(1001);
        searchLayout.addView(searchBox, searchBoxParams);
        RelativeLayout buttonBox = new RelativeLayout(activity);
        LayoutParams buttonBoxParams = new LayoutParams(LayoutParams.WRAP_CONTENT, (int)(height * 0.0875F));
        buttonBoxParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonBoxParams.addRule(RelativeLayout.RIGHT_OF, 1001);
        TextView searchButton = new TextView(activity);
        searchButton.setPadding(3, (int)(width * 0.010416667F), 0, 3);
        searchButton.setBackgroundColor(-1118482);
        searchButton.setText("\u767E\u5EA6\u4E00\u4E0B");
        // The keyword string is captured now, so later reassigning urls[3] does not change what
        // this button searches.
        searchButton.setOnClickListener(new SearchClickListener(this, keyword));
        LayoutParams searchButtonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, (int)(width * 0.083333336F));
        searchButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonBox.addView(searchButton, searchButtonParams);
        searchLayout.addView(buttonBox, buttonBoxParams);
        root.addView(searchLayout, barParams);
        searchLayout.setBackgroundColor(-14079703);
        // Shown later by tab 3, SearchBarShowListener or initExtension2.
        searchLayout.setVisibility(View.GONE);
        ImageView closeIcon = new ImageView(activity);
        RelativeLayout closeButton = new RelativeLayout(activity);
        closeButton.setOnClickListener(new SearchBarHideListener(this));
        Bitmap closeBitmap = Utils.loadBitmap(VideoContainer.getResourceUrl("__toolbar_close2_tab"), false);
        BitmapDrawable closeDrawable = new BitmapDrawable(closeBitmap);
        closeDrawable.setAlpha(175);
        closeIcon.setBackgroundDrawable(closeDrawable);
        LayoutParams closeIconParams = new LayoutParams((int)(closeBitmap.getWidth() * widthScale), (int)(closeBitmap.getWidth() * widthScale));
        closeIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        closeButton.addView(closeIcon, closeIconParams);
        closeButton.setBackgroundColor(0xff4d4d4d);
        // The close button fills the bar's height and 6.25% of the width at the right edge.
        LayoutParams closeButtonParams = new LayoutParams((int)(width * 0.0625F), (int)(height * 0.0875F));
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        searchLayout.addView(closeButton, closeButtonParams);
    }
    /**
     * Builds the whole toolbar into root. It must run before any listener fires, because
     * the listeners dereference the layouts created here.
     */
    public void addToolBar(RelativeLayout root)
    {
        // Shared by the handle, the tab bar and the second handle so all of them sit at the bottom
        // of root.
        LayoutParams barParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        extensionLayout = new RelativeLayout(activity);
        extension2Layout = new RelativeLayout(activity);
        tabLayout = new RelativeLayout(activity);
        tabLayout.setId(999);
        // A single listener instance serves every tab and tells them apart by view id.
        TabClickListener tabClickListener = new TabClickListener(this);
        ImageView handleIcon = new ImageView(activity);
        Bitmap bitmap = Utils.loadBitmap(CacheUtils.class.getResource("/res/__toolbar_extension_tab"), false);
        handleIcon.setBackgroundDrawable(new BitmapDrawable(bitmap));
        LayoutParams handleIconParams = new LayoutParams((int)(bitmap.getWidth() * widthScale), (int)(bitmap.getHeight() * heightScale));
        extensionLayout.addView(handleIcon, handleIconParams);
        root.addView(extensionLayout, barParams);
        // Hidden at first; only the hide animation's listener makes it visible again.
        extensionLayout.setVisibility(View.GONE);
        clickCounts[0] = 1;
        extensionLayout.setOnClickListener(new ExtensionTabClickListener(this));
        int i=0;
        int previousTab = 0;

        // urls and imagePaths are walked in parallel, so imagePaths must be at least as long as
        // urls.
        for(i=0;i<urls.length;i++)
        {
            String url = urls[i];
            String imagePath = imagePaths[i];
            // For example, urls {"", "u1", "", "u3", ""} with matching image paths builds tabs
            // with ids 1 and 3 and marks 0, 2 and 4 disabled.
            if(!"".equals(url) && !"".equals(imagePath))
            {
                RelativeLayout tab = new RelativeLayout(activity);
                ImageView tabIcon = new ImageView(activity);
                tabEnabled[i] = true;
                Bitmap tabBitmap = Utils.loadBitmap(CacheUtils.class.getResource(imagePath), false);
                BitmapDrawable tabDrawable = new BitmapDrawable(tabBitmap);
                Logger.log((new StringBuilder()).append("addToolBar ").append("\u56FE\u7247logo\u5927\u5C0F:").append(tabBitmap.getWidth()).append(" ").append(tabBitmap.getHeight()).toString());
                tabIcon.setBackgroundDrawable(tabDrawable);
                LayoutParams tabIconParams = new LayoutParams((int)(tabBitmap.getWidth() * widthScale), (int)(tabBitmap.getHeight() * widthScale));
                tabIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                tab.addView(tabIcon, tabIconParams);
                // The id is the array index that TabClickListener uses to pick the URL and action.
                tab.setId(i);
                tab.setOnClickListener(tabClickListener);
                Logger.log((new StringBuilder()).append("addToolBar ").append("screenWidth:").append(screenWidth).append("  screenHeight:").append(screenHeight).toString());
                Logger.log((new StringBuilder()).append("addToolBar ").append("tabCnts:").append(tabCount).append("  \u5355\u4E2AtabWidth:").append(barWidth / tabCount).append(" ").append("barH:").append(barHeight).append(" ").append("clsWidth:").append(closeWidth).toString());
                // Each tab gets an equal share: barWidth 630 with tabCount 3 gives 210 px.
                LayoutParams tabParams = new LayoutParams(barWidth / tabCount, barHeight);
                // Each tab is placed to the right of the previous shown tab. Since previousTab starts at 0,
                // tab 0 never gets a rule, and a tab placed after tab 0 also gets none.
                if(previousTab > 0)
                    tabParams.addRule(RelativeLayout.RIGHT_OF, previousTab);
                tabParams.setMargins(0, (int)(screenWidth * 0.004166667F), 0, 0);
                Logger.log((new StringBuilder()).append("AppActivity").append(tab.getId()).append(",imgPath:").append(imagePath).append(",leftImgId").append(previousTab).toString());
                tab.setBackgroundColor(-14079703);
                tabLayout.addView(tab, tabParams);
                previousTab = i;
            } else
            {
                tabEnabled[i] = false;
            }
        }

        tabLayout.setBackgroundColor(-14079703);
        root.addView(tabLayout, barParams);
        // urls[3] doubles as the search keyword, so urls needs at least four entries.
        initSearchBar(root, urls[3]);
        ImageView closeIcon = new ImageView(activity);
        RelativeLayout closeButton = new RelativeLayout(activity);
        closeButton.setOnClickListener(new CloseClickListener(this));
        Bitmap closeBitmap = Utils.loadBitmap(VideoContainer.getResourceUrl("__toolbar_close_tab"), false);
        BitmapDrawable closeDrawable = new BitmapDrawable(closeBitmap);
        closeDrawable.setAlpha(175);
        closeIcon.setBackgroundDrawable(closeDrawable);
        // 关闭按钮按屏幕较短边缩放，最小16
        int closeSize = AdManager.getWindowWidth(activity);
        int height = AdManager.getWindowHeight(activity);
        if(closeSize > height)
            closeSize = height;
        // For example, a 720x1280 window and a 40 px wide bitmap give 720 * 40 / 800 = 36 px, with
        // integer division.
        closeSize = (closeSize * closeBitmap.getWidth()) / 800;
        if(closeSize < 16)
            closeSize = 16;
        Logger.log(new Object[] {
                "toolBar closeWidth is:", Integer.valueOf(closeSize)
        });
        LayoutParams closeIconParams = new LayoutParams(closeSize, closeSize);
        closeIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        closeButton.addView(closeIcon, closeIconParams);
        closeButton.setBackgroundColor(0xff4d4d4d);
        LayoutParams closeButtonParams = new LayoutParams((int)(screenWidth * 0.0625F), barHeight);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tabLayout.addView(closeButton, closeButtonParams);
        // The same test appears in ToolBarAnimationListener; both must agree so the handle that
        // exists is the one revealed.
        if(tabCount == 1 && !"".equals(urls[3]))
        	initExtension2(root, barParams);
    }
}
