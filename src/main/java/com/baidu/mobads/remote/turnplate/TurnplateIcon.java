/*
 * Places small floating buttons over an Activity's decor view and, when one is tapped, opens a
 * wheel dialog or a web overlay that lists promoted apps. updateIcons is the entry point for new
 * ad data: it records session values and window metrics, makes sure the icon cache directory
 * exists on external storage, and then hands the ad array to a background thread.
 * formatAndPrepareIcons is the method that downloads icons and fills adList. showIcons routes on
 * its "from" value to one of the show* methods; most of them wrap a Button subclass in a
 * transparent full-screen RelativeLayout whose onDetachedFromWindow resets static "showing" flags
 * or map entries. buildAdList merges downloaded-but-uninstalled apps, adList and the fallback
 * regularList into at most eight entries, and sendData reports each show and click on its own
 * thread. Static fields and the iconsByActivity map hold view state shared across Activities, and
 * isIconsReady stays false until adList has been set.
 */
package com.baidu.mobads.remote.turnplate;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewAnimator;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.AdView;
import com.baidu.mobads.remote.DownloaderTask;
import com.baidu.mobads.remote.InnerIntersitial;
import com.baidu.mobads.remote.JsInterfaceParent;
import com.baidu.mobads.remote.download.AdListPrefHelper;
import com.baidu.mobads.remote.util.AdWebView;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.remote.video.VideoContainer;
import com.baidu.mobads.util.Utils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; instance fields hold ad data and session values, while static fields
 * hold the views currently attached to some decor and their "showing" flags.
 */
public class TurnplateIcon {

    /**
     * Values of the "from" argument that showIcons and showFloat route on; STYLE_LUNPAN selects
     * the native wheel dialog, and any other style string sends showFloat to the web overlay
     * instead.
     */
    public static final String SHOW_TYPE_MORE = "more";
    public static final String SHOW_TYPE_ADSERV = "adserv";
    public static final String SHOW_TYPE_RTOP = "rtop";
    public static final String SHOW_TYPE_INTER = "inter";
    public static final String SHOW_TYPE_YSLD = "ysld";
    public static final String STYLE_LUNPAN = "lunpan";
    public static final String STYLE_LEFTBAR = "leftbar";
	// 覆盖在当前app上的图标
	public static final String SHOW_TYPE_ICON = "icon";
	/**
	 * showIcons treats this the same as SHOW_TYPE_ICON and stores whichever of the two was passed
	 * as the state's showType, which is later reported with each show and click.
	 */
	public static final String SHOW_TYPE_ICON_DULI = "icon_duli";
	/**
	 * Opens the wheel directly through showFloat; no icon view is created for it.
	 */
	public static final String SHOW_TYPE_ICON_LP = "lp_icon";
	/**
	 * Action codes passed as the first argument of sendData: TYPE_ICON_SHOW each time an icon is
	 * added or made visible again, and TYPE_ICON_CLICK each time a wheel or overlay opens.
	 */
	public static final int TYPE_ICON_CLICK = 35; // 图标点击
	public static final int TYPE_ICON_SHOW = 340; // 图标展现
	public static final int TYPE_TURP_CLICK = 36; // 转盘点击
	/**
	 * Created lazily by getInstance and then reused for the whole process.
	 */
	private static TurnplateIcon instance = null;
    /**
     * Application context taken in getInstance; used for icon downloads and the permission check,
     * so the singleton keeps no Activity alive.
     */
    Context appContext;
    /**
     * Assigned by updateIcons after the directories are created; every cached icon path built in
     * this class is placed under it.
     */
    String iconDir; // <外部存储>/bddownload/icons

    /**
     * Read once when the class loads; updateIcons builds the download and icon directories beneath
     * it.
     */
    private static final String storageDir = Environment
            .getExternalStorageDirectory().toString();
    /**
     * Ads from the latest server response whose icons were processed; null until
     * formatAndPrepareIcons first succeeds, which is what isIconsReady checks.
     */
    List<Ad> adList;
    /**
     * Fallback ads built once from the embedded JSON in getRegularList; buildAdList uses them to
     * fill the wheel up to eight entries.
     */
    List<Ad> regularList; // 保底
    /**
     * Raw JSON of the last update that passed the storage and permission checks.
     */
    String lastDataJson = "";
    /**
     * While true, updateIcons drops new data; this class clears it on every early return, on an
     * empty ad array and on exceptions.
     */
    boolean updating = false;
    /**
     * Local file paths of the three ysld images that prepareFloatMove downloads; iconPath becomes
     * the pin-pai button background.
     */
    static String iconPath;
    static String moveIconPath;
    static String closeIconPath;
    public static final String MORE_URL = "https://adserver.example/ads/more.html";
    /**
     * Maps the getActivityKey value of an Activity to the state of its side icon; an entry is
     * removed when that icon's view detaches from its window.
     */
    static HashMap<String, FloatIconState> iconsByActivity = new HashMap<String, FloatIconState>();

	/**
	 * Session values copied from the update JSON; getMoreAd puts sn and v into the recommend link,
	 * and totalDataLogUrl is kept for reporting.
	 */
	public String totalV = "";
    public String totalSN = "";
    public String totalDataLogUrl = "";
    /**
     * Window size recorded by updateIcons and showInterIcon; the show and reposition methods use
     * it to turn percentages into pixels and pick above or below an anchor.
     */
    int windowWidth;
    int windowHeight;
    /**
     * Top edge of the visible display frame, captured in updateIcons.
     */
    int visibleTop;

	/**
	 * Location values from the update JSON, passed as query parameters by getMoreAd.
	 */
	public int province = 0;
	public int city = 0;
	public long lng = 0;
    public long lat = 0;

    // 顶部更多图标
    static IconViewForJC moreIcon;
    /**
     * The "more" icon: moreShowing stops showIcons from adding a second one and is cleared by
     * IconViewForJC on detach or by hideForJC.
     */
    static RelativeLayout moreLayout;
    /**
     * Placeholder sizes; showMoreIcon replaces them with density-scaled pixel values before they
     * are used for layout.
     */
    static int moreWidth = 70;
    static int moreHeight = 80;
    static boolean moreShowing = false;
    static String moreTag = "";
    static String moreStyle = STYLE_LUNPAN;

    // 移动插页
    static IconViewForInter interIcon;
    /**
     * The side tab opened from the "inter" route; interShowing is cleared when IconViewForInter
     * detaches.
     */
    static RelativeLayout interLayout;
    static int interWidth = 70;
    static int interHeight = 80;
    static boolean interShowing = false;
    static String interTag = "";
    
    // app顶部软件图标
    static IconViewForRT rtopIcon;
    /**
     * The icon placed above the right end of the ad view; rtopTag and rtopStyle are updated on
     * every rtop request, even while the icon is already showing.
     */
    static RelativeLayout rtopLayout;
    static int rtopWidth = 70;
    static int rtopHeight = 80;
    static boolean rtopShowing = false;
    static String rtopTag = "";
    static String rtopStyle = STYLE_LUNPAN;

    // 品牌图标
    static IconViewForPinPai pinPaiIcon;
    /**
     * The draggable pin-pai icon; ysldPending is set by updateIcons when the ysld data path
     * starts.
     */
    static RelativeLayout pinPaiLayout;
    static boolean ysldPending = false;
    static boolean pinPaiShowing = false;
    static int pinPaiWidth = 80;
    static int pinPaiHeight = 80;
    static String ysldTag = "";
    /**
     * Embedded ad array that updateIcons parses for the ysld route instead of server data.
     */
    private static String ysldAdsJson = "{\"ad\":[{\"id\":42757,\"tit\":\"全新ANR\",\"desc\":\"\",\"icon\":\"http:\\/\\/cdn.example\\/mobapp\\/ysld%2Fanr.png\",\"type\":\"text\",\"act\":1,\"pk\":\"anr\",\"qk\":\"000021a851dbec960434a12e943052b603b0b5c8cc1396b4\",\"url\":\"http:\\/\\/brand-site.example\\/r1\\/teaser\\/wap\\/index.html\",\"originUrl\":\"http:\\/\\/brand-site.example\\/r1\\/teaser\\/wap\\/index.html\",\"dlTunnel\":3,\"autoOpen\":true,\"adid\":42757},{\"id\":42756,\"tit\":\"夜之美丽\",\"desc\":\"\",\"icon\":\"http:\\/\\/cdn.example\\/mobapp\\/ysld%2Fmlzy.png\",\"type\":\"text\",\"act\":1,\"pk\":\"yzml\",\"qk\":\"000021a851dbec960434a12e943052b603b0b5c8cc1396b5\",\"url\":\"http:\\/\\/brand-site.example\\/bon\\/wap\",\"originUrl\":\"http:\\/\\/brand-site.example\\/bon\\/wap\",\"dlTunnel\":3,\"autoOpen\":true,\"adid\":42756},{\"id\":42755,\"tit\":\"达人分享\",\"desc\":\"\",\"icon\":\"http:\\/\\/cdn.example\\/mobapp\\/ysld%2Fdrfx.png\",\"type\":\"text\",\"act\":1,\"pk\":\"drfx\",\"qk\":\"000021a851dbec960434a12e943052b603b0b5c8cc1396b8\",\"url\":\"http:\\/\\/brand-site.example\\/r1\\/teaser\\/wap\\/toppic.html\",\"originUrl\":\"http:\\/\\/brand-site.example\\/r1\\/teaser\\/wap\\/toppic.html\",\"dlTunnel\":3,\"autoOpen\":true,\"adid\":42755}]}";

    /**
     * Must be true together with a non-null adList for isIconsReady to report true.
     */
    static boolean morePreloaded = true;
    static boolean sdkReady = false;

    /**
     * Packages of the current adList, rebuilt by formatAndPrepareIcons; getUninstalledList skips
     * these so an app is not listed twice in one wheel.
     */
    HashSet<String> shownPkgs = new HashSet<String>();
    /**
     * Set only by hideForJC, so showAgainForJC restores only icons that hideForJC itself hid.
     */
    boolean jcHidden = false;
    boolean rtopHidden = false;

    /**
     * Last window rectangle of the ad view; calRePositionMore does nothing while the view has not
     * moved or resized.
     */
    static Rect lastAdViewRect = new Rect();

    /**
     * One wheel entry; actType 2 marks a download entry whose installState buildAdList refreshes,
     * iconPath is the cached image on disk and adJson is the raw ad object from which originUrl is
     * read.
     */
    public class Ad {
        int actType;
        String iconUrl;
        String iconPath;
        int adId;
        String adJson;
        String title;
        String description;
        String pkg = "";
        /**
         * Source of the entry: server ads, the embedded fallback list, downloaded-but-uninstalled
         * apps, or the single "more" entry.
         */
        public static final int TYPE_SRC_ADS = 0; // 广告联盟广告
        public static final int TYPE_SRC_REGULAR = 1; // 非广告联盟广告
        public static final int TYPE_SRC_DOWNLOADER = 2; // 下载器广告
        public static final int TYPE_SRC_MORE = -1; // 更多应用推荐
        int sourceType = TYPE_SRC_ADS;
        /**
         * Install states that getInstallStatus derives from the download status; buildAdList
         * leaves out any ad in STATE_DONE.
         */
        public static final int STATE_UNDEFINED = -1;
        public static final int STATE_UNDOWNLOAD = 0;
        public static final int STATE_UNINSTALLED = 1;
        public static final int STATE_INSTALLED = 2;
        public static final int STATE_DONE = 3;
        int installState = STATE_UNDEFINED;
        /**
         * Taken from the ad's "url" field; empty when the field is absent.
         */
        String feeUrl = "";
    }

    /**
     * Settings of one Activity's side icon; showFloatForIcon anchors the wheel on the icon's
     * vertical centre using iconView and iconHeight, and opens it on the side given by alignLeft.
     */
    class FloatIconState {
        IconView iconView;
        String showType = SHOW_TYPE_ICON;
        String style = STYLE_LUNPAN;
        String tag = "";
        boolean alignLeft = true;
        int iconHeight;
        /**
         * Drawable ids supplied by the host app through the showStyle JSON; 0 means the built-in
         * image is used.
         */
        int resId = 0;
        int closeResId = 0;
        RelativeLayout iconLayout;
    }
	
    /**
     * Only getInstance creates the object.
     */
    private TurnplateIcon() {

    }

    /**
     * The context argument is used only on the first call, when the application context is stored;
     * later calls return the same instance unchanged.
     */
    public static TurnplateIcon getInstance(Context context) {
        if (instance == null) {
            Logger.log("TurnplateIcon.getInstance: turnplateIcon is null so new one");
            instance = new TurnplateIcon();
            instance.appContext = context.getApplicationContext();
        }
        return instance;
    }
    
    /**
     * Downloads the three ysld images into iconDir unless a file with the derived name already
     * exists; it returns false only when an exception is thrown, and the result of each download
     * is not checked.
     */
    public boolean prepareFloatMove() {
        try {
            String ext = "http://cdn.example/mobapp/ysld/icon.png";
            // The extension is everything from the last dot, so a link ending in "icon_move.png"
            // gives ".png" and the cached name keeps its image type.
            int start = ext.lastIndexOf(".");
            ext = ext.substring(start);
            String name = Utils.urlToFileName("http://cdn.example/mobapp/ysld/icon.png");
            iconPath = iconDir + "/" + name + ext;
            File imgFile = new File(iconPath);
            if (!imgFile.exists()) {
                URL url = new URL("http://cdn.example/mobapp/ysld/icon.png");
                CacheUtils.downloadFile(true, appContext, url, name + ext,
                        "bddownload/icons");
            }
            ext = "http://cdn.example/mobapp/ysld/icon_move.png";
            start = ext.lastIndexOf(".");
            ext = ext.substring(start);
            name = Utils.urlToFileName("http://cdn.example/mobapp/ysld/icon_move.png");
            moveIconPath = iconDir + "/" + name + ext;
            imgFile = new File(moveIconPath);
            if (!imgFile.exists()) {
                URL url = new URL("http://cdn.example/mobapp/ysld/icon_move.png");
                CacheUtils.downloadFile(true, appContext, url, name + ext,
                        "bddownload/icons");
            }
            ext = "http://cdn.example/mobapp/ysld/closed.png";
            start = ext.lastIndexOf(".");
            ext = ext.substring(start);
            name = Utils.urlToFileName("http://cdn.example/mobapp/ysld/closed.png");
            closeIconPath = iconDir + "/" + name + ext;
            imgFile = new File(closeIconPath);
            if (!imgFile.exists()) {
                URL url = new URL("http://cdn.example/mobapp/ysld/closed.png");
                CacheUtils.downloadFile(true, appContext, url, name + ext,
                        "bddownload/icons");
            }

            return true;
        } catch (Exception e) {
            Logger.log("TurnplateIcon.prepareFloatMove exception ", e);
            return false;
        }
    }

    /**
     * Parses the ad array, removes duplicate packages, caches each icon and then replaces adList.
     * Each ad must have act, icon, id, tit and desc: one missing field throws in the first loop,
     * and the method returns false with adList left as it was.
     */
    public boolean formatAndPrepareIcons(JSONArray jsArr, boolean prepareRegular) {
        try {
        	List<Ad> originList = new ArrayList<Ad>();
            HashSet<String> tmpSet = new HashSet<String>();
        	for (int i=0; i<jsArr.length();i++){
        		JSONObject data = (JSONObject)jsArr.get(i);
                Ad newOne = new Ad();
                newOne.actType = data.getInt("act");
                newOne.iconUrl = data.getString("icon");
                newOne.adId = data.getInt("id");
                newOne.adJson = data.toString();
                newOne.title = data.getString("tit");
                newOne.description = data.getString("desc");
                newOne.pkg = data.optString("pk", "");
                newOne.feeUrl = data.optString("url", "");
                // Ads with an empty package are always kept; otherwise only the first ad of a
                // package is kept, so [A pk "x", B pk "x", C pk ""] gives A and C.
                if (newOne.pkg.equals("")||(!tmpSet.contains(newOne.pkg))) {
                    originList.add(newOne);
                    tmpSet.add(newOne.pkg);
                }
            }
        	List<Ad> preparedList = new ArrayList<Ad>();
            // Each ad has its own try block, so an icon link without a dot (substring(-1) throws)
            // or a malformed link drops only that ad.
            for (int i = 0; i < originList.size(); i++) {
            	try{
                    Ad ad = originList.get(i);
                    int start = ad.iconUrl.lastIndexOf(".");
                    String ext = ad.iconUrl.substring(start);
                    String name = Utils.urlToFileName(ad.iconUrl);
                    ad.iconPath = iconDir + "/" + name + ext;
                    File imgFile = new File(ad.iconPath);
                    if (!imgFile.exists()) {
                        URL url = new URL(ad.iconUrl);
                        CacheUtils.downloadFile(true, appContext, url, name + ext,
                                "bddownload/icons");
                    }
                    preparedList.add(ad);
            	}catch(Exception e){
            	    Logger.log("TurnplateIcon.formatAndPrepareIcons exception ", e);
            		continue;
            	}
            }
            // The fallback list is built before adList is swapped, so a caller that sees the new
            // adList also finds regularList already prepared.
            if (prepareRegular) {
                prepareRegularList();
            }
            // adList is replaced by a new list instead of being edited in place, and shownPkgs is
            // rebuilt from it to match.
            adList = preparedList;
            shownPkgs.clear();
            for (int i=0;i<adList.size();i++) {
                shownPkgs.add(adList.get(i).pkg);
            }
			return true;
        } catch (Exception e) {
            Logger.log("TurnplateIcon.formatAndPrepareIcons exception ", e);
			return false;
        }
    }

    /**
     * Builds the fallback list only on the first call; later calls do nothing, even when some
     * icons were skipped, and an ad whose icon step throws is left out of the list.
     */
    public void prepareRegularList() {
        if (regularList == null) {
            regularList = new ArrayList<Ad>();
            List<Ad> rbList = getRegularList(appContext);
            for (int i = 0; i < rbList.size(); i++) {
                try{
                    Ad ad = rbList.get(i);
                    int start = ad.iconUrl.lastIndexOf(".");
                    String ext = ad.iconUrl.substring(start);
                    String name = Utils.urlToFileName(ad.iconUrl);
                    ad.iconPath = iconDir + "/" + name + ext;
                    File imgFile = new File(ad.iconPath);
                    if (!imgFile.exists()) {
                        URL url = new URL(ad.iconUrl);
                        CacheUtils.downloadFile(true, appContext, url, name + ext,
                                "bddownload/icons");
                    }
                    regularList.add(ad);
                }catch(Exception e){
                    Logger.log("TurnplateIcon.prepareRegularList exception ", e);
                    continue;
                }
            }
        }
    }

	/**
	 * Parses showStyle as JSON (tag, isUserAction, style, top, resId, closeId) and routes on
	 * "from". The order of tests matters: "more" and "inter" are checked before isUserAction, so a
	 * user action with any other "from" opens the adserv wheel at once instead of showing an icon.
	 */
	public void showIcons(final Activity activity, Rect anchor, String from,
			String showStyle) throws JSONException {
        JSONObject additionalPar = new JSONObject(showStyle);
        String tag = additionalPar.optString("tag", "");
        boolean isUserAction = additionalPar.optBoolean("isUserAction", false);
        String style = additionalPar.optString("style", STYLE_LUNPAN);
        Logger.log("TurnplateIcon.showIcons: jsonPar=", showStyle);
        if (from.equals(SHOW_TYPE_MORE)) {
            // Only the first request shows the icon; later ones are ignored until the icon
            // detaches or hideForJC clears the flag.
            if (!moreShowing) {
                moreShowing = true;
                Logger.log("TurnplateIcon.showIcons: isIconShowingForJC change to true and show JC");
                moreTag = tag;
                moreStyle = style;
                showMoreIcon(activity, anchor);
            }
        } else if (from.equals(SHOW_TYPE_INTER)) {
            Logger.log("TurnplateIcon.showIcons: isIconShowingForInter is", interShowing);
            if (!interShowing) {
                interShowing = true;
                interTag = tag;
                // "top" is a percentage of window height and defaults to 50, placing the tab at
                // the middle.
                showInterIcon(activity, additionalPar.optInt("top", 50));
            }
        } else if (isUserAction||from.equals(SHOW_TYPE_ADSERV)) {
            showFloat(activity, SHOW_TYPE_ADSERV, tag, null, style);
        } else if ((from.equals(SHOW_TYPE_ICON) || from.equals(SHOW_TYPE_ICON_DULI))) {
            String actKey = getActivityKey(activity);
            FloatIconState state = iconsByActivity.get(actKey);
            if (state == null) {
                state = new FloatIconState();
                state.showType = from;
                state.tag = tag;
                state.style = style;
                // "top" packs side and height: 1..99 means left side at that percent, 100..199
                // means right side at top-100 percent, and anything at or below 0 or at or above
                // 200 falls back to left side at 50. For example, 130 gives the right side at 30%.
                int topPercent = additionalPar.optInt("top", 50);
                boolean alignLeft = true;
                if (topPercent >= 200 || topPercent <= 0) {
                    topPercent = 50;
                } else {
                    if (topPercent >= 100) {
                        topPercent -= 100;
                        alignLeft = false;
                    }
                }
                state.alignLeft = alignLeft;
                int resId = additionalPar.optInt("resId", 0);
                int closeId = additionalPar.optInt("closeId", 0);
                state.resId = resId;
                state.closeResId = closeId;
                // The state is put in the map only after the icon is added, so an exception in
                // showFloatIcon leaves no entry behind.
                showFloatIcon(activity, topPercent, state);
                iconsByActivity.put(actKey, state);
            }
        } else if (from.equals(SHOW_TYPE_RTOP)) {
            // The icon is drawn above the anchor, so the anchor must start at least a fifth of the
            // way down: with windowHeight 1000, an anchor top of 150 is below 200 and nothing is
            // shown.
            if (anchor.top < windowHeight / 5) {
                Logger.log("TurnplateIcon.showIcons: rtop-->height is not enough, return");
                return;
            }
            rtopTag = tag;
            rtopStyle = style;
            if (!rtopShowing) {
                rtopShowing = true;
                Logger.log("TurnplateIcon.showIcons: isIconShowingForRT change to true and show RT");
                showRtopIcon(activity, anchor);
            }
        } else if (from.equals(SHOW_TYPE_ICON_LP)) {
            showFloat(activity, SHOW_TYPE_ICON_LP, tag, null, style);
        }
    }

    /**
     * Opens the wheel or overlay for a route and then reports a click. The ysld route passes
     * adList twice in a row, centred on the pin-pai icon's vertical middle; a non-lunpan style
     * loads the web overlay; the lunpan route builds a list with buildAdList and centres the
     * dialog on half the window height.
     */
    public void showFloat(Activity activity, String from, String tag, Rect anchor, String style) {
        try {
            Logger.log("TurnplateIcon.showFloat from=", from, "tag=", tag, "style=", style);
            // Reads pinPaiIcon, so showPinPaiIcon must have run first; otherwise the exception is
            // caught and no click is reported.
            if (from.equals("ysld")) {
                List<Ad> useAds = new ArrayList<Ad>();
                useAds.addAll(adList);
                useAds.addAll(adList);
                TurnplateDialog td = new TurnplateDialog(activity, useAds, pinPaiIcon.getTop() + pinPaiHeight / 2, from, tag,
                        true, 0);
                td.show();
            } else if (!style.equals(STYLE_LUNPAN)) {
                showDecorWebView(activity, from, tag, anchor, style);
            } else {
                List<Ad> usedAds = buildAdList(activity);
                // Side icons open through showFloatForIcon; on this route nothing opens, but the
                // click below is still reported.
                if (from.equals(SHOW_TYPE_ICON)) {
                    Logger.log("TurnplateIcon.showFloat: icon should use other funtion!: showFloatForIcon");
                } else if (from.equals(SHOW_TYPE_MORE) || from.equals(SHOW_TYPE_ICON_LP)) {
                    // The boolean passed is true for more and lp_icon and false for adserv and
                    // rtop.
                    TurnplateDialog td = new TurnplateDialog(activity, usedAds, windowHeight / 2, from, tag,
                            true, 0);
                    td.show();
                } else if (from.equals(SHOW_TYPE_ADSERV)||from.equals(SHOW_TYPE_RTOP)) {
                    TurnplateDialog td = new TurnplateDialog(activity, usedAds, windowHeight / 2, from, tag,
                            false, 0);
                    td.show();
                }
            }
            sendData(TYPE_ICON_CLICK, -1, -1, -1, from, tag);
        } catch (Exception e) {
            Logger.log("TurnplateIcon.showFloat exception ", e);
        }
    }

    /**
     * Centres the wheel on the icon: with getTop() 500 and iconHeight 144 the centre is 572. The
     * state's alignLeft and closeResId are passed on, so a right-side icon opens a right-side
     * wheel.
     */
    public void showFloatForIcon(Activity activity, FloatIconState state) {
        try {
            List<Ad> usedAds = buildAdList(activity);
            TurnplateDialog td = new TurnplateDialog(activity, usedAds, state.iconView.getTop() + state.iconHeight/2, 
                    state.showType, state.tag, state.alignLeft, state.closeResId);
            td.show();
            sendData(TYPE_ICON_CLICK, -1, -1, -1, state.showType, state.tag);
        } catch (Exception e) {
            Logger.log("TurnplateIcon.showFloatForIcon exception ", e);
        }
    }

    /**
     * Attaches a full-screen web view to the decor and loads a page whose query carries the anchor
     * button rectangle (bleft, btop, bwidth, bheight), the overlay rectangle and the screen size.
     * The overlay runs from the top of the visible frame to the window height: with frame top 48
     * and height 1920 it sends top=48 and height=1872. A null anchor is sent as zeros.
     */
    private void showDecorWebView(Activity activity, String from, String tag,
            Rect anchor, String style) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        AdWebView myWebView = new AdWebView(activity, true, true);
        if (anchor == null) {
            anchor = new Rect();
        }
        // Exposes close() to the page under the name "MobadsSdk", which lets the page remove this
        // view.
        myWebView.addJavascriptInterface(new MyJsInterface(activity, myWebView),
                "MobadsSdk");
        int height = AdManager.getWindowHeight(activity);
        int width = AdManager.getWindowWidth(activity);
        DisplayMetrics mds = AdManager.getMetrics(activity);
        int wspace = (int) (80 * mds.density);
        Rect newAnchor = new Rect();
        newAnchor.left = 0;
        newAnchor.right = width;
        Rect outRect1 = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect1);
        newAnchor.top = outRect1.top;
        newAnchor.bottom = height;
        String url = MORE_URL + "?from=" + from + "&bleft=" + anchor.left
                + "&btop=" + anchor.top + "&bwidth=" + anchor.width()
                + "&bheight=" + anchor.height() + "&left=" + newAnchor.left
                + "&top=" + newAnchor.top + "&width=" + newAnchor.width()
                + "&height=" + newAnchor.height() + "&sw=" + width + "&sh="
                + height;
        url += "&style=" + style;
        url += "&tag=" + tag;
        Logger.log("TurnplateIcon.addDecorWebView.moreUrl:", url);
        myWebView.loadUrl(url);
        // 通过反射关闭硬件加速，改用软件绘制
        try {
            if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Class clazz = Class.forName("android.view.View");
                Method setLayerType = clazz.getDeclaredMethod("setLayerType", int.class, Paint.class);
                setLayerType.setAccessible(true);
                setLayerType.invoke(myWebView, View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch(Exception e) {
            Logger.log(e);
        }
        // The back-key listener receives this instance, the Activity and the view, so it can take
        // the overlay back out of the decor.
        myWebView.setOnKeyListener(new BackKeyListener(this, activity, myWebView));
        decor.addView(myWebView);
    }

    /**
     * Removes a view that was added straight to the decor, such as the web overlay.
     */
    void removeViewFromDecor(Activity activity, View v) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.removeView(v);
    }

	/**
	 * Clears pinPaiShowing when the pin-pai button leaves the window.
	 */
	public class IconViewForPinPai extends Button {
        public IconViewForPinPai(Context context) {
            super(context);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            pinPaiShowing = false;
            Logger.log("TurnplateIcon.IconViewForPinPai.onDetachedFromWindow: IconViewForPinPai change to false");
        }
	}

	/**
	 * Clearing moreShowing on detach lets showIcons add a new "more" icon, for example in the next
	 * Activity.
	 */
	public class IconViewForJC extends Button {
        public IconViewForJC(Context context) {
		    super(context);
	    }

	    @Override
		protected void onDetachedFromWindow() {
		    super.onDetachedFromWindow();
		    moreShowing = false;
            Logger.log("TurnplateIcon.IconViewForJC.onDetachedFromWindow: isIconShowingForJC change to false");
        }
	}
	
    /**
     * Besides clearing interShowing, this removes the interstitial data stored under the same
     * Activity key. The cast assumes the button was created with an Activity, and any failure is
     * logged before super is still called.
     */
    public class IconViewForInter extends Button {
        public IconViewForInter(Context context) {
            super(context);
        }

        @Override
        protected void onDetachedFromWindow() {
            try {
                Context cxt = getContext();
                interShowing = false;
                Logger.log("TurnplateIcon.IconViewForInter.onDetachedFromWindow: isIconShowingForInter change to false");
                InnerIntersitial.getInstance(cxt).removeInterStruct(getActivityKey((Activity)cxt));
            } catch (Exception e) {
                Logger.log(e);
            }
            super.onDetachedFromWindow();
        }
    }
	
	/**
	 * Clears rtopShowing on detach so a later rtop request can show the icon again.
	 */
	public class IconViewForRT extends Button {
        public IconViewForRT(Context context) {
		    super(context);
	    }

	    @Override
		protected void onDetachedFromWindow() {
		    super.onDetachedFromWindow();
		    rtopShowing = false;
            Logger.log("TurnplateIcon.IconViewForRT.onDetachedFromWindow: isIconShowingForRT change to false");
        }
	}
	
    /**
     * When detached, removes every map entry whose state is this view's state. FloatIconState does
     * not override equals, so this compares identity, and iterator.remove avoids a
     * ConcurrentModificationException during the walk.
     */
    public class IconView extends Button {
        FloatIconState state;
        public IconView(Context context, FloatIconState state) {
            super(context);
            this.state = state;
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            try {
                Iterator<String> iterator = iconsByActivity.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    FloatIconState oneState = iconsByActivity.get(key);
                    if (oneState.equals(state)) {
                        iterator.remove();
                        Logger.log("IconView.onDetachedFromWindow success");
                    }
                }
            } catch (Exception e) {
                Logger.log("IconView.onDetachedFromWindow", e);
            }
        }
    }

    /**
     * Adds a 48dp square button with the downloaded ysld image at half the window height, makes it
     * draggable, and reports a show.
     */
    void showPinPaiIcon(Activity activity) {
        pinPaiIcon = new IconViewForPinPai(activity);
        pinPaiIcon.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(iconPath)));
        DisplayMetrics mds = AdManager.getMetrics(activity);
        pinPaiWidth = (int) (48 * mds.density);
        pinPaiHeight = (int) (48 * mds.density);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pinPaiWidth, pinPaiHeight);
        params.topMargin = windowHeight / 2;
        pinPaiLayout = new RelativeLayout(activity);
        pinPaiLayout.addView(pinPaiIcon, params);
        pinPaiLayout.setBackgroundColor(Color.TRANSPARENT);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(pinPaiLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        pinPaiIcon.setOnTouchListener(new IconDragListener(this, activity));
        sendData(TYPE_ICON_SHOW, -1, -1, -1, SHOW_TYPE_YSLD, ysldTag);
    }

    /**
     * Adds a 25x62dp tab on the right edge at topPercent of the window height; with 50 and
     * windowHeight 1920 the top margin is 960. Alpha 205 of 255 leaves the tab slightly
     * see-through, and touches go to FloatTouchListener.
     */
    void showInterIcon(final Activity activity, int topPercent) {
        interIcon = new IconViewForInter(activity);
        windowHeight = AdManager.getWindowHeight(activity);
        windowWidth = AdManager.getWindowWidth(activity);
        DisplayMetrics mds = AdManager.getMetrics(activity);
        interWidth = (int) (25 * mds.density);
        interHeight = (int) (62 * mds.density);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(interWidth, interHeight);
        interIcon.setBackgroundDrawable(new BitmapDrawable(Utils.loadBitmap(VideoContainer.getResourceUrl("__toolbar_extension_tab"), false)));
        interIcon.getBackground().setAlpha(205);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.topMargin = topPercent * windowHeight / 100;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // An earlier tab layout is removed only when it sits in this same decor; one left in
        // another Activity's decor stays there.
        if(TurnplateIcon.interLayout != null && TurnplateIcon.interLayout.getParent() != null 
                && TurnplateIcon.interLayout.getParent() == decor) {
            decor.removeView(TurnplateIcon.interLayout);
        }
        TurnplateIcon.interLayout = new RelativeLayout(activity);
        interLayout.addView(interIcon, params);
        interLayout.setBackgroundColor(Color.TRANSPARENT);
        decor.addView(interLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // 将悬浮图标提前
        String actKey = getActivityKey(activity);
        FloatIconState state = iconsByActivity.get(actKey);
        if (state != null && state.iconLayout != null && state.iconLayout.getParent() == decor) {
            decor.bringChildToFront(state.iconLayout);
        }
        interIcon.setOnTouchListener(new FloatTouchListener(this, activity));
        sendData(TYPE_ICON_SHOW, -1, -1, -1, SHOW_TYPE_INTER, interTag);
    }

    /**
     * Adds an 80x25dp button next to the ad view: above the anchor with the "up" image when the
     * anchor top is in the lower half of the window, otherwise below it with the "down" image.
     * With windowHeight 1000 and anchor.top 700 the button's top is 700 minus moreHeight.
     */
    void showMoreIcon(final Activity activity, Rect anchor) {
        moreIcon = new IconViewForJC(activity);
        DisplayMetrics mds = AdManager.getMetrics(activity);
        moreWidth = (int) (80 * mds.density);
        moreHeight = (int) (25 * mds.density);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                moreWidth, moreHeight);
        params.leftMargin = anchor.left;
        if (anchor.top > windowHeight / 2) {
            params.topMargin = anchor.top - moreHeight;
            moreIcon.setBackgroundDrawable(new BitmapDrawable(Utils.loadBitmap(VideoContainer.getResourceUrl("more_app_up_png"), false)));
        } else {
            params.topMargin = anchor.bottom;
            moreIcon.setBackgroundDrawable(new BitmapDrawable(Utils.loadBitmap(VideoContainer.getResourceUrl("more_app_down_png"), false)));
        }
        moreIcon.getBackground().setAlpha(205);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if(TurnplateIcon.moreLayout != null && TurnplateIcon.moreLayout.getParent() != null 
                && TurnplateIcon.moreLayout.getParent() == decor) {
            decor.removeView(TurnplateIcon.moreLayout);
        }
        moreLayout = new RelativeLayout(activity);
        moreLayout.addView(moreIcon, params);
        moreLayout.setBackgroundColor(Color.TRANSPARENT);
        decor.addView(moreLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // 将悬浮图标提前
        String actKey = getActivityKey(activity);
        FloatIconState state = iconsByActivity.get(actKey);
        if (state != null && state.iconLayout != null && state.iconLayout.getParent() == decor) {
            decor.bringChildToFront(state.iconLayout);
        }
        moreIcon.setOnClickListener(new MoreIconClickListener(this, activity));
        sendData(TYPE_ICON_SHOW, -1, -1, -1, SHOW_TYPE_MORE, moreTag);
    }

    /**
     * Adds a 60x15dp button just above the anchor, with its right edge on the anchor's right edge:
     * with windowWidth 1080 and anchor.right 1000 the right margin is 80. Background alpha 0 makes
     * the button an invisible tap target.
     */
    void showRtopIcon(final Activity activity, Rect anchor) {
        rtopIcon = new IconViewForRT(activity);
        DisplayMetrics mds = AdManager.getMetrics(activity);
        rtopWidth = (int) (60 * mds.density);
        rtopHeight = (int) (15 * mds.density);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                rtopWidth, rtopHeight);
        params.rightMargin = windowWidth - anchor.right;
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.topMargin = anchor.top - rtopHeight;
        rtopIcon.setBackgroundDrawable(new BitmapDrawable(Utils.loadBitmap(VideoContainer.getResourceUrl("more_app_up_png"), false)));
        rtopIcon.getBackground().setAlpha(0);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if(TurnplateIcon.rtopLayout != null && TurnplateIcon.rtopLayout.getParent() != null 
                && TurnplateIcon.rtopLayout.getParent() == decor) {
            decor.removeView(TurnplateIcon.rtopLayout);
        }
        rtopLayout = new RelativeLayout(activity);
        rtopLayout.addView(rtopIcon, params);
        rtopLayout.setBackgroundColor(Color.TRANSPARENT);
        decor.addView(rtopLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        rtopIcon.setOnClickListener(new TopIconClickListener(this, activity));
        sendData(TYPE_ICON_SHOW, -1, -1, -1, SHOW_TYPE_RTOP, rtopTag);
    }

    /**
     * Walks up the ad view's ancestors and returns false inside list, scroll, spinner or animator
     * containers, whose children move or are swapped while the overlay stays fixed in the decor.
     * The loop ends at a null parent, and an exception during the walk also yields true.
     */
    public static boolean canShowMore(AdView adView) {
        try {
            ViewParent parent = adView.getParent();
            while (parent != null) {
                Logger.log("canShowMore:parent is:", parent);
                if (parent instanceof AbsListView) { // listview
                    return false;
                } else if (parent instanceof ScrollView) { // scrollview
                    return false;
                } else if (parent instanceof HorizontalScrollView) { // horizontalscrollview
                    return false;
                } else if (parent instanceof AbsSpinner) { // spinner
                    return false;
                } else if (parent instanceof ViewAnimator) { // viewflipper
                    return false;
                }
                parent = parent.getParent();
            }
        } catch (Exception e) {
            Logger.log("canShowMore exception: no parent anymore");
        }
        return true;
    }

    /**
     * Follows the ad view as it moves: it reads the view's rectangle in window coordinates and
     * returns early when no icon is showing or the rectangle is unchanged. The rectangle is stored
     * before the icons move, so the same position is not processed twice.
     */
    public void calRePositionMore(AdView adView) {
        try {
            if (!moreShowing && !rtopShowing) {
                return;
            }
            int[] location = new int[2];
            adView.getLocationInWindow(location);
            int x = location[0];
            int y = location[1];
            Rect r = new Rect(x, y, x+adView.getWidth(), y+adView.getHeight());
            // Compares the four edges one by one, which gives the same result as Rect.equals.
            if (lastAdViewRect.left == r.left && lastAdViewRect.right == r.right
                    && lastAdViewRect.top == r.top && lastAdViewRect.bottom == r.bottom) {
                return;
            }
            lastAdViewRect = r;
            if (moreShowing) {
                Logger.log("TurnplateIcon.calRePositionMore: x:"+x+";y:"+y
                        +";adView.getWidth():"+r.width()+";adView.getHeight():"+r.height());
                // The ad view must have been created with an Activity context; any other context
                // throws here, and the exception is logged.
                Activity activity = (Activity)adView.getContext();
                repositionMore(activity, r);
            }
            if (rtopShowing) {
                Logger.log("TurnplateIcon.calRePositionMore RT: x:"+x+";y:"+y
                        +";adView.getWidth():"+r.width()+";adView.getHeight():"+r.height());
                Activity activity = (Activity)adView.getContext();
                repositionRtop(activity, r);
            }
        } catch (Exception e) {
            Logger.log("TurnplateIcon.calRePositionMore exception:", e);
        }
    }
	
	/**
	 * Moves the existing "more" button with layout() instead of rebuilding it, but only while its
	 * layout belongs to this Activity's decor. The up or down image is chosen again by the same
	 * half-window rule as in showMoreIcon. The layout params keep their old margins, so a later
	 * layout pass of moreLayout uses those margins again.
	 */
	private void repositionMore(Activity activity, Rect anchor) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (moreLayout == null || moreLayout.getParent() == null
                || moreLayout.getParent() != decor) {
            return;
        }
		int top;
        if (anchor.top > windowHeight / 2) {
            top = anchor.top - moreHeight;
            moreIcon.setBackgroundDrawable(new BitmapDrawable(Utils.loadBitmap(
                    VideoContainer.getResourceUrl("more_app_up_png"), false)));
        } else {
            top = anchor.bottom;
            moreIcon.setBackgroundDrawable(new BitmapDrawable(Utils.loadBitmap(
                    VideoContainer.getResourceUrl("more_app_down_png"), false)));
        }
        moreIcon.getBackground().setAlpha(205);
        Logger.log("TurnplateIcon.posForJC: layout pos is(l,t,r,b): ",
                anchor.left, top, (anchor.left + moreWidth), (top + moreHeight));
        moreIcon.layout(anchor.left, top, anchor.left + moreWidth, top + moreHeight);
    }
	
	/**
	 * Keeps the right edge of the button on the anchor's right edge and its bottom on the anchor
	 * top, changing only the button's bounds.
	 */
	private void repositionRtop(Activity activity, Rect anchor) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (rtopLayout == null || rtopLayout.getParent() == null
                || rtopLayout.getParent() != decor) {
            return;
        }
        int top = anchor.top - rtopHeight;
        Logger.log("TurnplateIcon.posForRT: layout pos is(l,t,r,b): ",
                anchor.right - rtopWidth, top, anchor.right, (top + rtopHeight));
        rtopIcon.layout(anchor.right - rtopWidth, top, anchor.right, top + rtopHeight);
	}
	
	/**
	 * Task id plus identity hash, for example "12&123456", so two live instances of the same
	 * Activity class get different keys.
	 */
	public String getActivityKey(Activity activity) {
	    return activity.getTaskId() + "&" + activity.hashCode();
	}

    /**
     * Adds a 42x48dp side icon. A host drawable id is used as given on either side; without one,
     * the built-in image is used on the left and turned 180 degrees on the right. The top margin
     * uses windowHeight from the last updateIcons call: 30% of 1920 gives 576. The drag listener
     * receives the state and the icon size.
     */
    void showFloatIcon(Activity activity, int topPercent, 
            FloatIconState state) {
        state.iconView = new IconView(activity, state);
        DisplayMetrics mds = AdManager.getMetrics(activity);
        int iconWidth = (int) (42 * mds.density);
        int iconHeight = (int) (48 * mds.density);
        state.iconHeight = iconHeight;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                iconWidth, iconHeight);
        Drawable resDrawable = null;
        if (state.alignLeft) {
            if (state.resId != 0) {
                resDrawable = activity.getResources().getDrawable(state.resId);
            } else {
                resDrawable = new BitmapDrawable(Utils.loadBitmap(
                        VideoContainer.getResourceUrl("floating_add_png"), false));
            }
        } else {
            if (state.resId != 0) {
                resDrawable = activity.getResources().getDrawable(state.resId);
            } else {
                Bitmap bmp = Utils.loadBitmap(
                        VideoContainer.getResourceUrl("floating_add_png"), false);
                bmp = TurnplateDialog.rotateBitmap(bmp, 180);
                resDrawable = new BitmapDrawable(bmp);
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        state.iconView.setBackgroundDrawable(resDrawable);
        params.topMargin = topPercent * windowHeight / 100;
        state.iconLayout = new RelativeLayout(activity);
        state.iconLayout.addView(state.iconView, params);
        state.iconLayout.setBackgroundColor(Color.TRANSPARENT);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(state.iconLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        state.iconView.setOnTouchListener(new FloatIconDragListener(
                this, state, activity, iconWidth, iconHeight));
        sendData(TYPE_ICON_SHOW, -1, -1, -1, state.showType, state.tag);
    }

    /**
     * Accepts new ad data. The "inter" route goes to the interstitial handler before the busy flag
     * and storage checks. Otherwise it needs mounted external storage and write permission,
     * creates the cache directories once, records session values and window metrics, and starts a
     * background thread. A missing "ad" array throws and is caught, which clears the busy flag.
     */
    public void updateIcons(final Activity activity, final String dataJson) {
        try {
            JSONObject dataJs = new JSONObject(dataJson);
            totalDataLogUrl = dataJs.optString("dataLogUrl", "");
            Logger.log("TurnplateIcon totalDataLogUrl is:"+totalDataLogUrl);
            String from = dataJs.optString("from", "");
            String styles = dataJs.optString("styles", STYLE_LUNPAN);
            Logger.log("TurnplateIcon styles is:"+styles);
            if(from.equals("inter")) {
                InnerIntersitial.getInstance(activity).updateAds(activity, dataJson);
                return;
            }
        	if (updating) {
				return;
			}
            updating = true;
            if (!Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED)) {
                updating = false;
                return;
            }
            if(!Utils.hasPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                updating = false;
                return;
            }
            // mkdir creates a single level, so bddownload is made before icons inside it; iconDir
            // is assigned whatever the mkdir results were.
            if (iconDir == null) {
	            String bdDownloadDir = storageDir + "/" + "bddownload";
	            File bdDownloadFile = new File(bdDownloadDir);
	            if (!bdDownloadFile.exists()) {
	                bdDownloadFile.mkdir();
	            }
	            String iconDirTmp = bdDownloadDir + "/" + "icons";
	            File iconDirFile = new File(iconDirTmp);
	            if (!iconDirFile.exists()) {
	                iconDirFile.mkdir();
	            }
	            iconDir = iconDirTmp;
            }
			lastDataJson = dataJson;
			totalV = dataJs.optString("v", "");
            totalSN = dataJs.optString("sn", "");
			province = dataJs.optInt("province", 0);
			city = dataJs.optInt("city", 0);
			lng = dataJs.optLong("x", 0);
			lat = dataJs.optLong("y", 0);
            Logger.log("TurnplateIcon totalDataLogUrl is:"+totalDataLogUrl+";and v="+totalV);
            // These metrics are kept and reused by later show and reposition calls until the next
            // update.
            windowHeight = AdManager.getWindowHeight(activity);
            windowWidth = AdManager.getWindowWidth(activity);
            Rect outRect0 = new Rect();
            activity.getWindow().getDecorView()
                    .getWindowVisibleDisplayFrame(outRect0);
            visibleTop = outRect0.top;
            // The ysld route ignores the server's ad list and prepares icons from the embedded
            // ysld JSON.
            if (!from.equals("ysld")) {
                JSONArray jsAds = dataJs.getJSONArray("ad");
                if (jsAds.length() > 0) {
                    UpdateIconsThread updater = new UpdateIconsThread(
                            this, jsAds, from, activity, dataJs);
                    updater.start();
                } else {
                    updating = false;
                }
            } else {
                ysldPending = true;
                PrepareIconsThread piTrd = new PrepareIconsThread(
                        this, (new JSONObject(ysldAdsJson)).getJSONArray("ad"), activity);
                piTrd.start();
            }
        } catch (Exception e) {
            updating = false;
            Logger.log("TurnplateIcon updateicons exception:", e);
        }
    }

    /**
     * Builds wheel entries for apps whose download finished but which are not installed. It reads
     * the DOWNLOADED records and the per-package info in the "__sdk_remote_dl" preferences, and
     * keeps a package only if it is non-empty, not already in adList, has a stored file name whose
     * APK file exists, and has an icon that is cached or can be saved. An exception ends the loop
     * but keeps the entries already built.
     */
    public List<Ad> getUninstalledList(Context context) {
        List<Ad> ads = new ArrayList<Ad>();
        try {
            // Query object passed to AdListPrefHelper.getAdList; the "DOWNLOADED" value of the
            // result is read as a JSON array string, and it defaults to an empty array.
            String dlsStr = "{\"DOWNLOADED\":3}";
            JSONObject statusJs = AdListPrefHelper.getAdList(context, dlsStr);
            JSONArray ja = new JSONArray(statusJs.optString("DOWNLOADED", "[]"));
            // Uninstalled
            Logger.log("TurnplateIcon.getUninstalledList ja="+ja);
            SharedPreferences setting = context.getSharedPreferences(
                    "__sdk_remote_dl",
                    Context.MODE_PRIVATE);
            JSONObject infoJs = new JSONObject(setting.getString("pkgs", "{}"));
            for (int i = 0; i < ja.length(); i++) {
                // Each record is expected to be a JSON string; any other element type throws and
                // ends the loop.
                String adJson = (String)ja.get(i);
                JSONObject oneAdJs = new JSONObject(adJson);
                String thisPk = oneAdJs.optString("pk", "");
                if (shownPkgs.contains(thisPk) || thisPk.equals("")) {
                    continue;
                }
                JSONObject thisInfo = infoJs.optJSONObject(thisPk);
                String fileName = thisInfo == null ? null : thisInfo.optString("name", null);
                if(fileName == null) {
                    continue;
                }
                String fullPath = "/mnt/sdcard/bddownload/" + fileName;
                File apkFile = new File(fullPath);
                if (!apkFile.exists()) {
                    continue;
                }
                Ad newOne = new Ad();
                newOne.feeUrl = oneAdJs.optString("url", "");
                // Marks the entry as an app download, like the download ads from the server and
                // the fallback list.
                newOne.actType = 2;
                // The icon is taken from the APK and saved once as PNG under a name derived from
                // the APK path, so later calls reuse the file.
                String name = Utils.urlToFileName(fullPath);
                newOne.iconPath = iconDir + "/" + name + ".png";
                File imgFile = new File(newOne.iconPath);
                if (!imgFile.exists()) {
                    if (!CacheUtils.saveBitmap(context, CacheUtils.getApkIcon(context, apkFile), 
                            newOne.iconPath, CompressFormat.PNG)) {
                        continue;
                    }
                }
                newOne.adId = thisInfo.optInt("adid", -1);
                newOne.adJson = "";
                newOne.title = thisInfo.optString("title", "应用下载");
                newOne.description = "";
                newOne.pkg = thisPk;
                newOne.sourceType = Ad.TYPE_SRC_DOWNLOADER;
                newOne.installState = Ad.STATE_UNINSTALLED;
                ads.add(newOne);
                Logger.log("TurnplateIcon.getUninstalledList pkg="+newOne.pkg+" feeUrl:"+newOne.feeUrl);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return ads;
    }

    /**
     * Cached "more" entry; it stays null until getMoreAd succeeds in saving its icon.
     */
    private Ad moreAd = null;

    /**
     * Builds the "more" entry once and caches it. Its adJson holds act, title and a recommend link
     * whose query carries session, app, location, OS and network values. sn, v and location are
     * read only at this first build. If the icon cannot be saved, null is returned and nothing is
     * cached, so the next call tries again; a JSON error only leaves the link out.
     */
    public Ad getMoreAd(Context context) {
        if (moreAd == null) {
            Ad moreAd = new Ad();
            moreAd.sourceType = Ad.TYPE_SRC_MORE;
            moreAd.installState = Ad.STATE_UNDEFINED;
            moreAd.actType = 1;
            moreAd.title = "更多";
            JSONObject urlOb = new JSONObject();
            try {
                urlOb.put("act", 1);
                urlOb.put("title", moreAd.title);
                List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                parameters.add(new BasicNameValuePair("sn", totalSN));
                parameters.add(new BasicNameValuePair("v", totalV));
                parameters.add(new BasicNameValuePair("adid", ""));
                String appid = AdManager.getAppId(context);
                parameters.add(new BasicNameValuePair("appsid", appid));
                String appsec = AdManager.getAppSec(context);
                parameters.add(new BasicNameValuePair("appsec", appsec));
                String pack = AdManager.getAppPackage(context);
                parameters.add(new BasicNameValuePair("pack", pack));
                parameters.add(new BasicNameValuePair("province", ""+province));
                parameters.add(new BasicNameValuePair("city", ""+city));
                parameters.add(new BasicNameValuePair("lng", ""+lng));
                parameters.add(new BasicNameValuePair("lat", ""+lat));
                parameters.add(new BasicNameValuePair("os", "1"));
                parameters.add(new BasicNameValuePair("bdr", AdManager.getPhoneOSBuildVersionSdk()));
                boolean isWifi = "wifi".equals(AdManager.getActiveType(context));
                parameters.add(new BasicNameValuePair("swi", ""+isWifi));
                // Encodes the pairs as key=value joined by "&", with UTF-8 percent-encoding of
                // each key and value.
                String param = URLEncodedUtils.format(parameters, "utf-8");
                urlOb.put("url", "http://adserver.example/ads/recommend.html?"+param);
            } catch (Exception e) {
                Logger.log("TurnplateIcon.getMoreAd exception", e);
            }
            String name = Utils.urlToFileName("com.baidu.mobads.turnplate.more");
            moreAd.iconPath = iconDir + "/" + name + ".png";
            File imgFile = new File(moreAd.iconPath);
            if (!imgFile.exists()) {
                Bitmap bmp = Utils.loadBitmap(
                        VideoContainer.getResourceUrl("floating_more_png"), false);
                if (!CacheUtils.saveBitmap(context, bmp, moreAd.iconPath, CompressFormat.PNG)) {
                    return null;
                }
            }
            moreAd.adJson = urlOb.toString();
            this.moreAd = moreAd;
            return moreAd;
        }
        return moreAd;
    }

    /**
     * Parses the embedded fallback ads on every call and marks them TYPE_SRC_REGULAR. An ad
     * without pk, act, icon, id, tit or desc throws, which ends the loop and returns the ads built
     * before it.
     */
    public List<Ad> getRegularList(Context context) {
        List<Ad> ads = new ArrayList<Ad>();
        try {
            String adsStr = "{\"ad\":[{\"id\":8616,\"tit\":\"优惠购物\",\"desc\":\"\",\"icon\":\"http:\\/\\/adserver.example\\/logos\\/6e7b51a4c3fc113f0d0d3b47.jpg\",\"type\":\"text\",\"act\":2,\"pk\":\"com.example.shopping\",\"qk\":\"000021a851dbec960434a12e943052b603b0b5c8cc1396a4\",\"url\":\"http:\\/\\/static-files.example\\/upload\\/apps\\/6e396f16041a313f0d0adf60.apk\",\"originUrl\":\"http:\\/\\/static-files.example\\/upload\\/apps\\/6e396f16041a313f0d0adf60.apk\",\"dlTunnel\":3,\"autoOpen\":true,\"adid\":8616},{\"id\":5231,\"tit\":\"交友平台\",\"desc\":\"\",\"icon\":\"http:\\/\\/adserver.example\\/logos\\/03693bf88912113f226b84f5.png\",\"type\":\"text\",\"act\":2,\"pk\":\"com.example.dating\",\"qk\":\"000021a851dbec960434a12e943052b603b0b5c8cc1396a5\",\"url\":\"http:\\/\\/static-files.example\\/upload\\/apps\\/085aab14e7f6f13e4f2921df.apk\",\"originUrl\":\"http:\\/\\/static-files.example\\/upload\\/apps\\/085aab14e7f6f13e4f2921df.apk\",\"dlTunnel\":3,\"autoOpen\":true,\"adid\":5231},{\"id\":4089,\"tit\":\"购房指南\",\"desc\":\"\",\"icon\":\"http:\\/\\/adserver.example\\/logos\\/ee68f9d7974d813bb2999fc5.jpg\",\"type\":\"text\",\"act\":2,\"pk\":\"com.example.housing\",\"qk\":\"000021a851dbec960434a12e943052b603b0b5c8cc1396a8\",\"url\":\"http:\\/\\/static-files.example\\/upload\\/apps\\/99229320b140713e4f431a36.apk\",\"originUrl\":\"http:\\/\\/static-files.example\\/upload\\/apps\\/99229320b140713e4f431a36.apk\",\"dlTunnel\":3,\"autoOpen\":true,\"adid\":4089},{\"id\":8192,\"tit\":\"武侠游戏\",\"desc\":\"\",\"icon\":\"http:\\/\\/adserver.example\\/logos\\/25f3c7a677c6413ecba53fa5.jpg\",\"type\":\"text\",\"act\":2,\"pk\":\"com.example.game\",\"qk\":\"000021a851dbec960434a12e943052b603b0b5c8cc1396a9\",\"url\":\"http:\\/\\/static-files.example\\/upload\\/apps\\/25_73_63_2.2.014eee2e724.apk\",\"originUrl\":\"http:\\/\\/static-files.example\\/upload\\/apps\\/25_73_63_2.2.014eee2e724.apk\",\"dlTunnel\":3,\"autoOpen\":true,\"adid\":8192}]}";
            JSONArray jsArr = (new JSONObject(adsStr)).getJSONArray("ad");
            for (int i = 0; i < jsArr.length(); i++) {
                JSONObject data = jsArr.getJSONObject(i);
                data.getString("pk");
                Ad newOne = new Ad();
                newOne.actType = data.getInt("act");
                newOne.iconUrl = data.getString("icon");
                newOne.adId = data.getInt("id");
                newOne.adJson = data.toString();
                newOne.title = data.getString("tit");
                newOne.description = data.getString("desc");
                newOne.pkg = data.optString("pk", "");
                newOne.sourceType = Ad.TYPE_SRC_REGULAR;
                ads.add(newOne);
            }
        } catch (Exception e) {
            Logger.log("TurnplateIcon.getRegularList exception", e);
        }
        return ads;
    }

    /**
     * Builds at most eight wheel entries: up to three random uninstalled apps first, then server
     * ads not yet installed, then fallback ads whose packages are not already present. The
     * installState of download-type ads is refreshed from the download status each time. For
     * example, with five uninstalled apps, three are picked, up to five adList entries are
     * examined, and fallback ads fill the remaining places.
     */
    private List<Ad> buildAdList(Activity activity) {
        List<Ad> usedAds = new ArrayList<Ad>();
        List<Ad> list = getUninstalledList(activity);
        // Each pick is removed from the list before the next draw, so the three picks are always
        // different apps.
        Random random = new Random(System.currentTimeMillis());
        if (list.size() > 3) {
            for(int i=0; i<3; i++) {
                usedAds.add(list.remove(Math.abs(random.nextInt())%list.size()));
            }
        } else {
            usedAds.addAll(list);
        }

        int adListNum = adList.size();
        for (int i=0; i<adList.size(); i++) {
            Ad oneAd = adList.get(i);
            Logger.log("switchFloat.adList: oneAd.act=", oneAd.actType,
                    ";oneAd.state=", oneAd.installState, ";oneAd.pk=",
                    oneAd.pkg);
            if (oneAd.actType == 2) {
                // 下载应用流程
                try {
                    JSONObject adJs = new JSONObject(oneAd.adJson);
                    String originUrl = adJs.optString("originUrl", "");
                    if (!originUrl.equals("")) {
                        oneAd.installState = getInstallStatus(activity,
                                oneAd.pkg, originUrl);
                    }
                } catch (JSONException e) {
                    Logger.log("switchFloat.getoriginal exception ", e);
                }
            }
        }
        List<Ad> adListCopy = new ArrayList<Ad>();
        adListCopy.addAll(adList);
        int oldsize = usedAds.size();
        // The bound counts entries examined, not entries added, so at most 8 minus the uninstalled
        // count of adList entries are considered, and skipped STATE_DONE entries do not let later
        // ones in.
        for (int i = 0; i + oldsize < 8 && i < adListNum; i++) {
            Ad newOne = adListCopy.get(i);
            if (newOne.installState != Ad.STATE_DONE) {
                usedAds.add(newOne);
            }
        }

        // 不足8个时用保底列表补足
        int size = usedAds.size();
        // The fallback states are refreshed before filtering so that installed fallback apps are
        // left out below.
        if (size < 8 && regularList != null) {
            for (int j = 0; j < regularList.size(); j++) {
                Ad oneAd = regularList.get(j);
                Logger.log("switchFloat.validRegularList: oneAd.act=",
                        oneAd.actType, ";oneAd.state=",
                        oneAd.installState, ";oneAd.pk=", oneAd.pkg);
                if (oneAd.actType == 2) {
                    // 下载应用流程
                    try {
                        JSONObject adJs = new JSONObject(
                                oneAd.adJson);
                        String originUrl = adJs.optString(
                                "originUrl", "");
                        if (!originUrl.equals(""))
                        	{
                        	oneAd.installState = getInstallStatus(activity,
                                			oneAd.pkg, originUrl);
                        	}
                    } catch (JSONException e) {
                        Logger.log(
                                "switchFloat.getoriginal exception ", e);
                    }
                }
            }
            // Packages already in the wheel; fallback ads with the same package are skipped so an
            // app is not listed twice.
            HashSet<String> tmpHs = new HashSet<String>();
            for (int i = 0; i < size; i++) {
                tmpHs.add(usedAds.get(i).pkg);
            }
            int txtCount = 0;
            // txtCount counts the fallback ads added, so together with size the total never goes
            // past eight.
            for (int k = 0; txtCount + size < 8
                    && k < regularList.size(); k++) {
                Ad newOne = regularList.get(k);
                if (!tmpHs.contains(newOne.pkg)) {
                    if (newOne.installState != Ad.STATE_DONE) {
                        txtCount++;
                        usedAds.add(newOne);
                    }
                }
            }
        }
        return usedAds;
    }

    /**
     * Maps the stored download status of the file named after the link: DONE or INSTALLED_BY_OTHER
     * give STATE_DONE, INSTALLED gives STATE_INSTALLED, DOWNLOADED gives STATE_UNINSTALLED, and
     * any other value, a null status or an exception gives STATE_UNDOWNLOAD.
     */
    public int getInstallStatus(Context context, String pkgName, String url) {
        try {
            String fileName = Utils.urlToFileName(url);
            String downStatus = CacheUtils.getDownloadStatus(context, pkgName, fileName, 
            		DownloaderTask.downloadList);
            Logger.log("TurnplateIcon.getInstallStatus,pk=",(pkgName+ ";status="+downStatus));
            if (downStatus.equals("DONE")
                    || (downStatus.equals("INSTALLED_BY_OTHER"))) {
                // 安装过
                return Ad.STATE_DONE;
            } else if (downStatus.equals("INSTALLED")) {
                // 安装过
                return Ad.STATE_INSTALLED;
            } else if (downStatus.equals("DOWNLOADED")) {
                return Ad.STATE_UNINSTALLED;
            }
        } catch (Exception e) {
            Logger.log("TurnplateIcon.getInstallStatus exception", e);
            return Ad.STATE_UNDOWNLOAD;
        }
        return Ad.STATE_UNDOWNLOAD;
    }

    /**
     * True only when adList has been set at least once and morePreloaded is true; callers check
     * this before showing icons that open wheels built from adList.
     */
    public boolean isIconsReady() {
    	boolean ret = false;
    	boolean hasAds = (adList!=null);
        Logger.log("TurnplateIcon.isIconsReady:morePreloaded=", morePreloaded);
        boolean preloaded = morePreloaded;
    	if (hasAds && preloaded) {
    		ret = true;
    	}
        return ret;
    }

    /**
     * Makes the "more" and rtop icons invisible without removing them, so their views stay
     * attached and their detach handlers do not run. Only icons whose layout sits in this
     * Activity's decor are affected. The showing flags are cleared, which also stops
     * calRePositionMore from moving them, and the hidden flags record what to restore. Exceptions,
     * such as from a non-Activity context, are ignored.
     */
    public void hideForJC(Context context) {
        try {
            ViewGroup decor = (ViewGroup)((Activity)context).getWindow().getDecorView();
            if (moreShowing&& moreLayout != null && moreLayout.getParent() != null 
                    && moreLayout.getParent() == decor) {
                if(moreLayout != null) {
                    moreLayout.setVisibility(View.INVISIBLE);
                }
                moreShowing = false;
                Logger.log("TurnplateIcon.hideMore: isIconShowingForJC change to false");
                jcHidden = true;
            }
            if (rtopShowing&& rtopLayout != null && rtopLayout.getParent() != null 
                    && rtopLayout.getParent() == decor) {
                if(rtopLayout != null) {
                    rtopLayout.setVisibility(View.INVISIBLE);
                }
                rtopShowing = false;
                Logger.log("TurnplateIcon.hideMore: isIconShowingForRT change to false");
                rtopHidden = true;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Undoes hideForJC for this Activity's decor: an icon is shown again only if it was hidden by
     * hideForJC and has not been shown again since, and each restored icon is reported as a new
     * show.
     */
    public void showAgainForJC(Context context) {
        try {
            ViewGroup decor = (ViewGroup)((Activity)context).getWindow().getDecorView();
            if (jcHidden && !moreShowing && moreLayout != null && moreLayout.getParent() != null 
                    && moreLayout.getParent() == decor) {
                if(moreLayout != null) {
                    moreLayout.setVisibility(View.VISIBLE);
                }
                moreShowing = true;
                jcHidden = false;
                sendData(TYPE_ICON_SHOW, -1, -1, -1, SHOW_TYPE_MORE, moreTag);
                Logger.log("TurnplateIcon.hideMore: isIconShowingForJC change to false");
            }
            if (rtopHidden && !rtopShowing && rtopLayout != null && rtopLayout.getParent() != null 
                    && rtopLayout.getParent() == decor) {
                if(rtopLayout != null) {
                    rtopLayout.setVisibility(View.VISIBLE);
                }
                rtopShowing = true;
                rtopHidden = false;
                sendData(TYPE_ICON_SHOW, -1, -1, -1, SHOW_TYPE_RTOP, rtopTag);
                Logger.log("TurnplateIcon.hideMore: isIconShowingForRT change to false");
            }
        } catch (Exception e) {

        }
    
    }

    /** The wheel has closed: the icons hidden when it opened show again. */
    public void hideFloat() {
        // Restores the side icons of every Activity in the map, not only the current one, and then
        // the pin-pai icon.
        for (FloatIconState state : iconsByActivity.values()) {
            if (state.iconLayout != null) {
                state.iconLayout.setVisibility(View.VISIBLE);
            }
        }
        if (pinPaiLayout != null) {
            pinPaiLayout.setVisibility(View.VISIBLE);
        }
    }

    /** Hides the Activity's side icon while its wheel is open. */
    public void hideIcon(Activity activity) {
        // INVISIBLE keeps the layout attached, so the map entry and the icon's position remain for
        // the later restore.
        FloatIconState state = iconsByActivity.get(getActivityKey(activity));
        if (state != null && state.iconLayout != null) {
            state.iconLayout.setVisibility(View.INVISIBLE);
        }
    }

	/**
	 * Removing an attached layout detaches the IconView, whose handler removes the map entry, so a
	 * later showIcons call can create a new icon for this Activity. It returns true also when the
	 * Activity had no icon.
	 */
	public boolean removeIconFromActivity(Activity activity) {
	    try {
	        String actKey = getActivityKey(activity);
	        FloatIconState state = iconsByActivity.get(actKey);
	        if (state != null && state.iconLayout != null) {
	            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
	            decor.removeView(state.iconLayout);
	            Logger.log("TurnplateIcon.removeIconFromActivity: success");
	        }
			return true;
	    } catch (Exception e) {
            Logger.log("TurnplateIcon.removeIconFromActivity", e);
			return false;
	    }
    }

    /**
     * Starts one thread per report. SendDataThread takes the arguments in a different order (from
     * and tag come before the three numbers), and this class passes -1 for adid, dlt and act.
     */
    public void sendData(int actionType, int adid, int dlt, int act, 
			String from, String tag) {
		new SendDataThread(this, actionType, from, tag, adid, dlt, act).start();
	}

    /**
     * Bridge object for the overlay page; it keeps the Activity and web view so close() can remove
     * the overlay.
     */
    public class MyJsInterface extends JsInterfaceParent {
        Activity activity;
        AdWebView myWebView;
        MyJsInterface(Activity activity, AdWebView myWebView) {
            super(activity, myWebView);
            this.activity = activity;
            this.myWebView = myWebView;
        }

        /**
         * Called on a background thread by the web view, so the removal is posted to the UI
         * thread, the only thread that may change views; on API level 17 and above, only methods
         * with this annotation are visible to the page.
         */
        @JavascriptInterface
        public void close() {
            Logger.log("TurnplateIcon.myWebView.close");
            activity.runOnUiThread(new WebViewCloseRunnable(this));
        }
    }
}
