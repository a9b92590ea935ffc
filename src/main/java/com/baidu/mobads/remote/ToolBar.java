package com.baidu.mobads.remote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.remote.video.VideoContainer;
import com.baidu.mobads.util.Utils;

/**
 * Bottom toolbar for an ad page: a strip of up to one tab per url/image pair, a close button, a
 * search bar, and collapsed "extension" handles that bring the strip back.
 */
class ToolBar
{
	float density;
	int screenWidth;//屏幕宽
	int screenHeight;//屏幕高度
	float widthScale;// 480x800为标准计算
	float heightScale;// 480x800为标准计算
	int barHeight;//工具条尺寸
	int barWidth;
	int closeWidth;
	String[] urls;//url/phone/sms
	String[] imagePaths;//tab图片路径
	int[] clickCounts;//click统计
    boolean[] tabEnabled;//tab是否可用
	int tabCount;//显示的tab个数
    boolean expanded = false;

    final Activity activity;
    RelativeLayout extensionLayout;//展开按钮
    RelativeLayout tabLayout;//toolbar的一些按键等
    RelativeLayout searchLayout;//搜索区域
    RelativeLayout extension2Layout;
    Animation showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, 0);
    Animation hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, 0);

    /**
     * The arrays are kept by reference, not copied, so listeners see and update the caller's urls,
     * tabEnabled and clickCounts. urls must hold at least five entries (indices 3 and 4 are read
     * directly), and imagePaths, tabEnabled and clickCounts must be at least as long as urls.
     */
    public ToolBar(Activity activity, String urls[], String[] imagePaths, boolean[] tabEnableds, boolean expanded, int[] clickCnts, int tabCnts)
    {
        showAnimation.setDuration(500);
        hideAnimation.setDuration(500);
        // The hide animation's listener decides which collapsed handle reappears once the strip
        // has slid out.
        hideAnimation.setAnimationListener(new ToolBarAnimationListener(this, tabCnts, urls));

        this.activity = activity;
        this.urls = urls;
        this.imagePaths = imagePaths;
        tabEnabled = tabEnableds;
        this.expanded = expanded;
        clickCounts = clickCnts;
        tabCount = tabCnts;

        // Sizes are fractions of the screen. At 480x800 this gives bar 70 px high, 420 px wide,
        // and a 30 px close column. The scales are 1.0 there and stretch bitmap sizes on other
        // screens.
        density = AdManager.getWindowDensity(activity);
        screenWidth = AdManager.getWindowWidth(activity);
        screenHeight = AdManager.getWindowHeight(activity);
        widthScale =(float)(screenWidth / 480.0);
        heightScale = (float)(screenHeight / 800.0);
        barHeight = (int)(0.0875F * screenHeight);
        barWidth = (int)(0.875F * screenWidth);
        closeWidth = (int)(0.0625F * screenWidth);
    }

    /**
     * Used only for the single-tab case with a search keyword. It starts with the search bar shown
     * and everything else hidden, and adds a handle that reopens the search bar.
     */
    private void initExtension2(RelativeLayout relativelayout, RelativeLayout.LayoutParams layoutparams)
    {
        Logger.log("ToolBar initExtension2");
        RelativeLayout relativelayout1 = new RelativeLayout(activity);
        ImageView imageview = new ImageView(activity);
        Bitmap bitmap = Utils.loadBitmap(CacheUtils.class.getResource("/res/__toolbar_extension2_tab"), false);
        imageview.setBackgroundDrawable(new BitmapDrawable(bitmap));
        // Both sides use the bitmap width, so the icon is drawn square.
        android.widget.RelativeLayout.LayoutParams layoutparams1 = new android.widget.RelativeLayout.LayoutParams((int)(bitmap.getWidth() * widthScale), (int)(bitmap.getWidth() * widthScale));
        layoutparams1.addRule(13);
        relativelayout1.setBackgroundColor(0xff4d4d4d);
        relativelayout1.addView(imageview, layoutparams1);
        android.widget.RelativeLayout.LayoutParams layoutparams2 = new android.widget.RelativeLayout.LayoutParams(closeWidth, barHeight);
        extension2Layout.addView(relativelayout1, layoutparams2);
        relativelayout.addView(extension2Layout, layoutparams);
        extension2Layout.setVisibility(8);
        tabLayout.setVisibility(8);
        extensionLayout.setVisibility(8);
        searchLayout.setVisibility(0);
        // Resets the click count at index 0 to 1. addToolBar has already done this, so this only
        // repeats it.
        clickCounts[0] = 1;
        extension2Layout.setOnClickListener(new SearchBarShowListener(this));
    }

    /**
     * Builds the search bar: logo, a read-only field showing s, a search button, and a close
     * button on the right. It is added hidden. The ids 10000, 1000 and 1001 are used only for
     * layout rules within this bar.
     */
    private void initSearchBar(RelativeLayout relativelayout, String s)
    {
        int i = AdManager.getWindowWidth(activity);
        int j = AdManager.getWindowHeight(activity);
        android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(-1, -2);
        layoutparams.addRule(12);
        searchLayout = new RelativeLayout(activity);
        RelativeLayout relativelayout1 = new RelativeLayout(activity);
        android.widget.RelativeLayout.LayoutParams layoutparams1 = new android.widget.RelativeLayout.LayoutParams(-2, (int)((float)j * 0.0875F));
        layoutparams1.addRule(15);
        layoutparams1.setMargins((int)((float)i * 0.041666668F), 0, (int)((float)i * 0.020833334F), 0);
        RelativeLayout relativelayout2 = new RelativeLayout(activity);
        ImageView imageview = new ImageView(activity);
        relativelayout2.setId(10000);
        Bitmap bitmap = Utils.loadBitmap(VideoContainer.getResourceUrl("__toolbar_search_logo"), false);
        imageview.setBackgroundDrawable(new BitmapDrawable(bitmap));
        relativelayout2.setBackgroundColor(-1);
        android.widget.RelativeLayout.LayoutParams layoutparams2 = new android.widget.RelativeLayout.LayoutParams((int)(bitmap.getWidth() * widthScale), (int)(bitmap.getHeight() * widthScale));
        layoutparams2.addRule(13);
        relativelayout2.addView(imageview, layoutparams2);
        android.widget.RelativeLayout.LayoutParams layoutparams3 = new android.widget.RelativeLayout.LayoutParams((int)((float)i * 0.083333336F), (int)((float)i * 0.083333336F));
        layoutparams3.setMargins(0, 0, (int)((float)i * 0.004166667F), 0);
        layoutparams3.addRule(15);
        relativelayout1.addView(relativelayout2, layoutparams3);
        EditText edittext = new EditText(activity);
        edittext.setPadding((int)((float)i * 0.010416667F), (int)((float)i * 0.0020833334F), 0, 0);
        edittext.setId(1000);
        edittext.setText(s);
        // The keyword cannot be edited; the search button always searches for the s passed in
        // here.
        edittext.setEnabled(false);
        android.widget.RelativeLayout.LayoutParams layoutparams4 = new android.widget.RelativeLayout.LayoutParams((int)((float)i * 0.5625F), (int)((float)i * 0.083333336F));
        layoutparams4.addRule(1, 10000);
        layoutparams4.addRule(15);
        edittext.setBackgroundColor(-1);
        relativelayout1.addView(edittext, layoutparams4);
        relativelayout1.setId(1001);
        searchLayout.addView(relativelayout1, layoutparams1);
        RelativeLayout relativelayout3 = new RelativeLayout(activity);
        android.widget.RelativeLayout.LayoutParams layoutparams5 = new android.widget.RelativeLayout.LayoutParams(-2, (int)((float)j * 0.0875F));
        layoutparams5.addRule(15);
        layoutparams5.addRule(1, 1001);
        TextView textview = new TextView(activity);
        textview.setPadding(3, (int)((float)i * 0.010416667F), 0, 3);
        textview.setBackgroundColor(-1118482);
        // Chinese button caption; shown as-is.
        textview.setText("\u767E\u5EA6\u4E00\u4E0B");
        textview.setOnClickListener(new SearchClickListener(this, s));
        android.widget.RelativeLayout.LayoutParams layoutparams6 = new android.widget.RelativeLayout.LayoutParams(-2, (int)((float)i * 0.083333336F));
        layoutparams6.addRule(15);
        relativelayout3.addView(textview, layoutparams6);
        searchLayout.addView(relativelayout3, layoutparams5);
        relativelayout.addView(searchLayout, layoutparams);
        searchLayout.setBackgroundColor(-14079703);
        searchLayout.setVisibility(8);
        ImageView imageview1 = new ImageView(activity);
        RelativeLayout relativelayout5 = new RelativeLayout(activity);
        relativelayout5.setOnClickListener(new SearchBarHideListener(this));
        Bitmap bitmap1 = Utils.loadBitmap(VideoContainer.getResourceUrl("__toolbar_close2_tab"), false);
        BitmapDrawable bitmapdrawable1 = new BitmapDrawable(bitmap1);
        bitmapdrawable1.setAlpha(175);
        imageview1.setBackgroundDrawable(bitmapdrawable1);
        android.widget.RelativeLayout.LayoutParams layoutparams9 = new android.widget.RelativeLayout.LayoutParams((int)(bitmap1.getWidth() * widthScale), (int)(bitmap1.getWidth() * widthScale));
        layoutparams9.addRule(13);
        relativelayout5.addView(imageview1, layoutparams9);
        relativelayout5.setBackgroundColor(0xff4d4d4d);
        // Same height and width fractions as barHeight and closeWidth, so the close button lines
        // up with the tab strip's close button.
        android.widget.RelativeLayout.LayoutParams layoutparams10 = new android.widget.RelativeLayout.LayoutParams((int)((float)i * 0.0625F), (int)((float)j * 0.0875F));
        layoutparams10.addRule(11);
        searchLayout.addView(relativelayout5, layoutparams10);
    }
    /**
     * Builds the whole toolbar into relativelayout. It must run before any listener fires, because
     * the listeners dereference the layouts created here.
     */
    public void addToolBar(RelativeLayout relativelayout)
    {
        android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(-2, -2);
        layoutparams.addRule(12);
        extensionLayout = new RelativeLayout(activity);
        extension2Layout = new RelativeLayout(activity);
        tabLayout = new RelativeLayout(activity);
        // Id 999 stays clear of tab ids, which are the urls indices 0..urls.length-1.
        tabLayout.setId(999);
        TabClickListener tabclicklistener = new TabClickListener(this);
        ImageView imageview = new ImageView(activity);
        Bitmap bitmap = Utils.loadBitmap(CacheUtils.class.getResource("/res/__toolbar_extension_tab"), false);
        imageview.setBackgroundDrawable(new BitmapDrawable(bitmap));
        android.widget.RelativeLayout.LayoutParams layoutparams1 = new android.widget.RelativeLayout.LayoutParams((int)(bitmap.getWidth() * widthScale), (int)(bitmap.getHeight() * heightScale));
        extensionLayout.addView(imageview, layoutparams1);
        relativelayout.addView(extensionLayout, layoutparams);
        extensionLayout.setVisibility(8);
        clickCounts[0] = 1;
        extensionLayout.setOnClickListener(new ExtensionTabClickListener(this));
        int i=0;
        int j = 0;

        // A tab is shown only when both its url and image path are non-empty. The view id is set
        // to the index i, which is how TabClickListener maps a click back to urls[i].
        for(i=0;i<urls.length;i++)
        {
            String s = urls[i];
            String s1 = imagePaths[i];
            if(!"".equals(s) && !"".equals(s1))
            {
                RelativeLayout relativelayout2 = new RelativeLayout(activity);
                ImageView imageview1 = new ImageView(activity);
                tabEnabled[i] = true;
                Bitmap bitmap1 = Utils.loadBitmap(CacheUtils.class.getResource(s1), false);
                BitmapDrawable bitmapdrawable = new BitmapDrawable(bitmap1);
                Logger.log((new StringBuilder()).append("addToolBar ").append("\u56FE\u7247logo\u5927\u5C0F:").append(bitmap1.getWidth()).append(" ").append(bitmap1.getHeight()).toString());
                imageview1.setBackgroundDrawable(bitmapdrawable);
                android.widget.RelativeLayout.LayoutParams layoutparams2 = new android.widget.RelativeLayout.LayoutParams((int)(bitmap1.getWidth() * widthScale), (int)(bitmap1.getHeight() * widthScale));
                layoutparams2.addRule(13);
                relativelayout2.addView(imageview1, layoutparams2);
                relativelayout2.setId(i);
                relativelayout2.setOnClickListener(tabclicklistener);
                Logger.log((new StringBuilder()).append("addToolBar ").append("screenWidth:").append(screenWidth).append("  screenHeight:").append(screenHeight).toString());
                // tabCount must be non-zero, or barWidth / tabCount throws ArithmeticException.
                // Every shown tab gets barWidth / tabCount regardless of how many are actually
                // enabled.
                Logger.log((new StringBuilder()).append("addToolBar ").append("tabCnts:").append(tabCount).append("  \u5355\u4E2AtabWidth:").append(barWidth / tabCount).append(" ").append("barH:").append(barHeight).append(" ").append("clsWidth:").append(closeWidth).toString());
                android.widget.RelativeLayout.LayoutParams layoutparams3 = new android.widget.RelativeLayout.LayoutParams(barWidth / tabCount, barHeight);
                // Each tab is placed to the right of the previous shown tab. Since j starts at 0,
                // tab 0 never gets a rule, and a tab placed after tab 0 also gets none.
                if(j > 0)
                    layoutparams3.addRule(1, j);
                layoutparams3.setMargins(0, (int)((float)screenWidth * 0.004166667F), 0, 0);
                Logger.log((new StringBuilder()).append("AppActivity").append(relativelayout2.getId()).append(",imgPath:").append(s1).append(",leftImgId").append(j).toString());
                relativelayout2.setBackgroundColor(-14079703);
                tabLayout.addView(relativelayout2, layoutparams3);
                j = i;
            } else
            {
                tabEnabled[i] = false;
            }
        }

        tabLayout.setBackgroundColor(-14079703);
        relativelayout.addView(tabLayout, layoutparams);
        // urls[3] doubles as the search keyword, so the search bar always reflects that entry.
        initSearchBar(relativelayout, urls[3]);
        ImageView imageview2 = new ImageView(activity);
        RelativeLayout relativelayout4 = new RelativeLayout(activity);
        relativelayout4.setOnClickListener(new CloseClickListener(this));
        Bitmap bitmap2 = Utils.loadBitmap(VideoContainer.getResourceUrl("__toolbar_close_tab"), false);
        BitmapDrawable bitmapdrawable2 = new BitmapDrawable(bitmap2);
        bitmapdrawable2.setAlpha(175);
        imageview2.setBackgroundDrawable(bitmapdrawable2);
        // 关闭按钮按屏幕较短边缩放，最小16
        int k = AdManager.getWindowWidth(activity);
        int l = AdManager.getWindowHeight(activity);
        if(k > l)
            k = l;
        // Scales the close icon against an 800 px reference on the shorter side. For example, a
        // 480x800 screen with a 40 px bitmap gives 480*40/800 = 24 px. The size never goes below
        // 16.
        k = (k * bitmap2.getWidth()) / 800;
        if(k < 16)
            k = 16;
        Logger.log(new Object[] {
                "toolBar closeWidth is:", Integer.valueOf(k)
        });
        android.widget.RelativeLayout.LayoutParams layoutparams7 = new android.widget.RelativeLayout.LayoutParams(k, k);
        layoutparams7.addRule(13);
        relativelayout4.addView(imageview2, layoutparams7);
        relativelayout4.setBackgroundColor(0xff4d4d4d);
        android.widget.RelativeLayout.LayoutParams layoutparams8 = new android.widget.RelativeLayout.LayoutParams((int)((float)screenWidth * 0.0625F), barHeight);
        layoutparams8.addRule(11);
        tabLayout.addView(relativelayout4, layoutparams8);
        // One tab plus a keyword switches to search-bar mode; ToolBarAnimationListener tests the
        // same condition.
        if(tabCount == 1 && !"".equals(urls[3]))
        	initExtension2(relativelayout, layoutparams);
    }
}
