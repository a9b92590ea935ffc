package com.baidu.mobads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.baidu.mobads.util.AdLogger;
import com.baidu.mobads.util.SdkInfo;
import com.baidu.mobads.util.Size;
import com.baidu.mobads.util.UrlEncoder;
import com.baidu.mobads.util.Utils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {

    private static String appId = null;

    private static String debugToken = null;

    private static String appSec = null;

    public static final String APPSID = "BaiduMobAd_APP_ID";

    public static final String APPSEC = "BaiduMobAd_APP_SEC";

    public static final String DEBUG_TOKEN = "BaiduMobAd_DEBUG_TOKEN";

    private static String cs = null;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyyMMddHHmmss");

    private static DexClassLoader patchClassLoader;

    private static long patchLastModified = -1;


    public static String getAppId(Context context) {
        if (appId == null) {
            appId = readMetaData(context, APPSID);
        }
        return appId;
    }

    public static void setAppId(String appsid) {
        appId = appsid;
    }

    public static String getDebugToken(Context context) {
        if (debugToken == null) {
            debugToken = readMetaData(context, DEBUG_TOKEN);
        }
        return debugToken;
    }

    public static String getAppSec(Context context) {
        if (appSec == null) {
            setAppSec(readMetaData(context, APPSEC));
        }
        return appSec;
    }

    public static void setAppSec(String appsec) {
        appSec = appsec + "_cpr";
    }

    private static String readMetaData(Context context, String key) {
        String data = "error";
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Object value = ai.metaData.get(key);
            data = value + "";
            if (data.trim().equals("")) {
                throw new Exception();
            }
        } catch (Exception e) {
            AdLogger.error(String.format(
                    "Could not read %s meta-data from AndroidManifest.xml",
                    new Object[]{key}), e);
        }
        AdLogger.debug(String.format("getMetaData{%s: %s}", new Object[]{key, data}));
        return data;
    }

    public static boolean isInTestMode(Context paramContext) {
        return "debug_cpr".equals(getAppSec(paramContext));
    }

    static String getImsi(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSubscriberId();
    }

    static String getPhoneOSModel() {
        return Build.MODEL;
    }

    public static String getPhoneOSBoard() {
        return Build.BOARD;
    }

    public static String getPhoneOSBrand() {
        return Build.BRAND;
    }

    public static String getManufacture() {
        return "";
    }

    public static String getPhoneOSHost() {
        return Build.HOST;
    }

    public static String getPhoneOSId() {
        return Build.ID;
    }

    public static String getPhoneOSProduct() {
        return Build.PRODUCT;
    }

    public static String getPhoneOSBuildVersionRelease() {
        return Build.VERSION.RELEASE;
    }

    public static String getPhoneOSBuildVersionSdk() {
        return Build.VERSION.SDK;
    }

    public static String getDeviceSoftwareVersion(Context paramContext) {
        TelephonyManager localTelephonyManager = (TelephonyManager) paramContext
                .getSystemService("phone");
        return localTelephonyManager.getDeviceSoftwareVersion();
    }

    public static String getPhoneNumber(Context paramContext) {
        TelephonyManager localTelephonyManager = (TelephonyManager) paramContext
                .getSystemService("phone");
        return localTelephonyManager.getLine1Number();
    }

    public static List<String[]> getCell(Context paramContext) {
        List localArrayList = new ArrayList();
        try {
            TelephonyManager localTelephonyManager = (TelephonyManager) paramContext
                    .getSystemService("phone");
            CellLocation localCellLocation = localTelephonyManager
                    .getCellLocation();
            AdLogger.debug(new Object[]{"getLocation cell:", localCellLocation + ""});
            if (localCellLocation != null) {
                String[] cell = new String[3];
                if (localCellLocation instanceof GsmCellLocation) {
                    GsmCellLocation gcLoc = (GsmCellLocation) localCellLocation;
                    cell[0] = gcLoc.getCid() + "";
                    cell[1] = gcLoc.getLac() + "";
                    cell[2] = 0 + "";
                } else {
                    // other cell locations are read from their "[a,b,c,...]" string form
                    String[] parts = localCellLocation
                            .toString()
                            .replace("[", "").replace("]", "").split(",");
                    cell[0] = parts[0];
                    cell[1] = parts[3];
                    cell[2] = parts[4];
                }
                localArrayList.add(cell);
            }
        } catch (Exception e) {
            AdLogger.debug(e);
        }
        return localArrayList;
    }

    public static int getNetworkTypeName(Context paramContext) {
        TelephonyManager localTelephonyManager = (TelephonyManager) paramContext
                .getSystemService("phone");
        return localTelephonyManager.getNetworkType();
    }

    public static String getDeviceId(Context paramContext) {
        TelephonyManager localTelephonyManager = (TelephonyManager) paramContext
                .getSystemService("phone");
        return localTelephonyManager.getDeviceId();
    }

    public static String getNetworkOperatorName(Context paramContext) {
        TelephonyManager localTelephonyManager = (TelephonyManager) paramContext
                .getSystemService("phone");
        return localTelephonyManager.getNetworkOperatorName();
    }

    public static String getNetworkOperator(Context paramContext) {
        TelephonyManager localTelephonyManager = (TelephonyManager) paramContext
                .getSystemService("phone");
        return localTelephonyManager.getNetworkOperator();
    }

    public static String getNetworkCountryIso(Context paramContext) {
        TelephonyManager localTelephonyManager = (TelephonyManager) paramContext
                .getSystemService("phone");
        return localTelephonyManager.getNetworkCountryIso();
    }

    public static int getWindowHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getWindowWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static DisplayMetrics getMetrics(Context paramContext) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) paramContext
                .getApplicationContext().getSystemService(
                        Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics;
    }

    public static boolean verticalScreen(Context paramContext) {
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        WindowManager localWindowManager = (WindowManager) paramContext
                .getSystemService("window");
        localWindowManager.getDefaultDisplay().getMetrics(localDisplayMetrics);
        return localDisplayMetrics.heightPixels > localDisplayMetrics.widthPixels;
    }

    public static boolean networkAvailable(Context paramContext) {
        boolean available = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) paramContext
                    .getSystemService("connectivity");
            NetworkInfo[] networkInfos = new NetworkInfo[]{
                    cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE),
                    cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            };
            int networkInfosNum = networkInfos.length;
            for (int j = 0; j < networkInfosNum; j++) {
                NetworkInfo networkInfo = networkInfos[j];
                if ((networkInfo == null) || (!networkInfo.isAvailable())) {
                    continue;
                }
                available = true;
                break;
            }
            AdLogger.debug(new Object[]{"AdManager", "networkAvailable: " + available});
        } catch (Exception e) {
            AdLogger.debug("networkAvailable", e);
        }
        return available;
    }

    public static boolean isWifiEnabled(Context paramContext) {
        boolean available = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) paramContext
                    .getSystemService("connectivity");
            NetworkInfo[] networkInfos = new NetworkInfo[]{
                    cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            };
            int networkInfosNum = networkInfos.length;
            for (int j = 0; j < networkInfosNum; j++) {
                NetworkInfo networkInfo = networkInfos[j];
                if ((networkInfo == null) || (!networkInfo.isAvailable())) {
                    continue;
                }
                available = true;
                break;
            }
            AdLogger.debug("VideoManager.isWifiEnabled" + available);
        } catch (Exception e) {
            AdLogger.debug("isWifiEnabled", e);
        }
        return available;
    }

    public static String getCS(Context paramContext) {
        if (cs == null) {
            StringBuilder localStringBuilder = new StringBuilder();
            try {
                ApplicationInfo localApplicationInfo = paramContext
                        .getPackageManager().getApplicationInfo(
                                paramContext.getPackageName(),
                                PackageManager.GET_META_DATA);
                Enumeration localEnumeration = new JarFile(
                        localApplicationInfo.sourceDir).entries();
                while (localEnumeration.hasMoreElements()) {
                    JarEntry localJarEntry = (JarEntry) localEnumeration
                            .nextElement();
                    localStringBuilder.append(String.format("%s_%d__",
                            new Object[]{localJarEntry.getName(),
                                    Long.valueOf(localJarEntry.getSize())}));
                }
            } catch (Exception localException) {
                AdLogger.debug("AdManager.getCS", localException);
            }
            cs = Utils.checksum(localStringBuilder.toString());
        }
        return cs;
    }

    public static void checkPermissions(Context paramContext) {
        Utils.checkPermission(paramContext, "android.permission.INTERNET");
        Utils.checkPermission(paramContext, "android.permission.ACCESS_NETWORK_STATE");
        Utils.checkPermission(paramContext, "android.permission.READ_PHONE_STATE");
        Utils.checkPermission(paramContext, "android.permission.ACCESS_COARSE_LOCATION");


    }

    public static String createAdReqURL(Context context, AdFormat adFormat,
                                        String codeType, String ssParam) {
        String query = createAdReqQuery(context, adFormat, ssParam);
        StringBuilder url = new StringBuilder(codeType);
        url.append("?code2=").append(UrlEncoder.encode(query));
        AdLogger.debug(new Object[]{"createAdReqURL", url.toString()});
        return url.toString();
    }

    public static Size getScreenSize(Context paramContext) {
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        try {
            localDisplayMetrics = getMetrics(paramContext);
        } catch (Exception localException) {
            AdLogger.debug("createAdReqURL", localException);
        }
        return new Size(localDisplayMetrics.widthPixels, localDisplayMetrics.heightPixels);
    }

    public static Size getImageAdSize(Context paramContext) {
        Size screenSize = getScreenSize(paramContext);
        int adWidth = Math.min(screenSize.width, screenSize.height);
        int adHeight = 0;
        switch (adWidth) {
            case 640:
                adHeight = 96;
                break;
            case 480:
                adHeight = 80;
                break;
            case 400:
                adHeight = 85;
                break;
            case 320:
                adHeight = 48;
                break;
            default:
                adHeight = (int) (0.15D * adWidth);
        }
        return new Size(adWidth, adHeight);
    }

    public static String getAppPackage(Context paramContext) {
        return paramContext.getPackageName();
    }

    public static double[] getGPS(Context context) {
        double[] gpsData = null;
        if (Utils.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
            try {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location locationGps = manager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if ((locationGps != null)) {
                    gpsData = new double[3];
                    gpsData[0] = locationGps.getTime();
                    gpsData[1] = locationGps.getLongitude();
                    gpsData[2] = locationGps.getLatitude();
                }
            } catch (Exception e) {
                AdLogger.debug(e);
            }
        }
        return gpsData;
    }

    public static List<String[]> getWIFI(Context paramContext) {
        List localArrayList = new ArrayList();
        try {
            if (Utils.hasPermission(paramContext,
                    "android.permission.ACCESS_WIFI_STATE")) {
                WifiManager wifiManager = (WifiManager) paramContext
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.isWifiEnabled()) {
                    List localList = wifiManager.getScanResults();
                    Collections.sort(localList, new Comparator() {
                        public int compareByLevel(ScanResult o1, ScanResult o2) {
                            return o2.level - o1.level;
                        }

                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareByLevel((ScanResult) lhs, (ScanResult) rhs);
                        }
                    });
                    for (int i = 0; (i < localList.size()) && (i < 5); i++) {
                        ScanResult localScanResult = (ScanResult) localList
                                .get(i);
                        String[] wifi = new String[2];
                        wifi[0] = localScanResult.BSSID.replace(":", "").toLowerCase();
                        wifi[1] = (Math.abs(localScanResult.level)+"");
                        localArrayList.add(wifi);
                    }
                }
            }
        } catch (Exception localException) {
            AdLogger.debug(localException);
        }
        return localArrayList;
    }

    public static String createAdReqQuery(Context paramContext,
                                          AdFormat adFormat, String ssParam) {
        StringBuilder sb = new StringBuilder();
        sb.append("u=default");

        sb.append("&ie=1");
        try {
            appendParam(sb, "q", getAppSec(paramContext));
            appendParam(sb, "appid", getAppId(paramContext));
            appendParam(sb, "at", adFormat.getCode());
            appendParam(sb, "n", SdkInfo.version);
            appendParam(sb, "pk", getAppPackage(paramContext));
            try {
                appendParam(sb, "cs", getCS(paramContext));
            } catch (Exception localException) {
                AdLogger.debug("createAdReqURL", localException);
            }
            if (ssParam.length() > 0) {
                appendParam(sb, "v", ssParam);
            }
            Size imageAdSize = getImageAdSize(paramContext);
            appendParam(sb, "w", imageAdSize.width);
            appendParam(sb, "h", imageAdSize.height);
            Size screenSize = getScreenSize(paramContext);
            appendParam(sb, "sw", screenSize.width);
            appendParam(sb, "sh", screenSize.height);
            appendParam(sb, "tm", "512");
            appendParam(sb, "cm", "512");
            appendParam(sb, "md", isInTestMode(paramContext) ? 1 : 0);

            try {
                appendParam(sb, "tp", getPhoneOSModel());
                appendParam(sb, "brd", getPhoneOSBrand());
                appendParam(sb, "os", "android");
                appendParam(sb, "bdr", getPhoneOSBuildVersionSdk());
            } catch (Exception localException) {
                AdLogger.debug("createAdReqURL", localException);
            }
            try {
                appendParam(sb, "sn", getDeviceId(paramContext));
            } catch (Exception localException) {
                AdLogger.debug("createAdReqURL", localException);
            }
            try {
                appendParam(sb, "nop", getNetworkOperator(paramContext));
            } catch (Exception localException) {
                AdLogger.debug("createAdReqURL", localException);
            }
            try {
                appendParam(sb, "im", getImsi(paramContext));
            } catch (Exception localException) {
                AdLogger.debug("createAdReqURL", localException);
            }
            String joined = "";
            try {
                joined = "";
                List cellList = getCell(paramContext);
                if (cellList.size() > 0) {
                    StringBuilder cidStringBuilder = new StringBuilder();
                    for (int i = 0; i < cellList.size(); i++) {
                        String[] cellItem = (String[]) cellList.get(i);
                        String cidStr = String.format("%s_%s_%s|", new Object[]{
                                cellItem[0], cellItem[1], cellItem[2]
                        });
                        cidStringBuilder.append(cidStr);
                    }
                    joined = cidStringBuilder.substring(0, cidStringBuilder.length() - 1);
                }
            } catch (Exception localException) {
                AdLogger.debug("createAdReqURL", localException);
            }
            appendParam(sb, "cid", joined);
            String gps = "";
            try {
                double[] gpsDatas = getGPS(paramContext);
                gps = "";
                if (gpsDatas != null) {
                    long now = System.currentTimeMillis();
                    AdLogger.debug(new Object[]{"createAdReqURL", String.format("%s - %s = %s", new Object[]{
                            Long.valueOf(now), Double.valueOf(gpsDatas[0]),
                            Double.valueOf(now - gpsDatas[0])
                    }
                    )});
                    gps = String.format("%s_%s_%s", new Object[]{
                            Double.valueOf(gpsDatas[0]), Double.valueOf(gpsDatas[1]),
                            Double.valueOf(gpsDatas[2])
                    }
                    );
                }
            } catch (Exception localException) {
                AdLogger.debug("createAdReqURL", localException);
            }
            appendParam(sb, "g", gps);
            try {
                {
                    joined = "";
                    List wifiList = getWIFI(paramContext);
                    if (wifiList.size() > 0) {
                        StringBuilder wifiStringBuilder = new StringBuilder();
                        for (int j = 0; j < wifiList.size(); j++) {
                            String[] wifiItem = (String[]) wifiList.get(j);
                            String wifiStr = String.format("%s_%s|", new Object[]{
                                    wifiItem[0], wifiItem[1]
                            });
                            wifiStringBuilder.append(wifiStr);
                        }
                        joined = wifiStringBuilder.substring(0, wifiStringBuilder.length() - 1);
                    }
                }
            } catch (Exception localException) {
                AdLogger.debug(localException);
            }
            appendParam(sb, "wi", joined);
        } catch (Exception localException) {
            AdLogger.debug(localException);
        }
        AdLogger.debug(new Object[]{"createAdReqURL", sb.toString()});
        return sb.toString();
    }

    private static void appendParam(StringBuilder sb,
                                    String key, String value) {
        try {
            sb.append("&").append(key).append("=")
                    .append(value);
        } catch (Exception localException) {
            AdLogger.debug("addParamter", localException);
        }
    }

    private static void appendParam(StringBuilder sb,
                                    String key, int value) {
        appendParam(sb, key, value + "");
    }

    public static String getLogStamp() {
        return dateFormat.format(new Date(System.currentTimeMillis()));
    }

    public static DexClassLoader getPatchClassLoader(Context paramContext) {
        File localFile = new File(paramContext.getFilesDir().getAbsolutePath()
                + "/" + "__pasys.apk");
        if ((localFile.exists()) && (localFile.lastModified() > patchLastModified)) {
            try {
                patchLastModified = localFile.lastModified();
                patchClassLoader = new DexClassLoader(
                        localFile.getAbsolutePath(), paramContext
                        .getFilesDir().getAbsolutePath(), null,
                        ClassLoader.getSystemClassLoader());
                AdLogger.debug(new Object[]{"getPatchClassLoader loaded", patchClassLoader,
                        localFile});
            } catch (Exception localException) {
                AdLogger.debug(localException);
            }
        }
        return patchClassLoader;
    }

    public static String getActiveType(Context paramContext) {
        String type = "none";
        try {
            NetworkInfo localNetworkInfo = ((ConnectivityManager) paramContext
                    .getSystemService("connectivity")).getActiveNetworkInfo();
            if ((localNetworkInfo != null)
                    && (localNetworkInfo.isConnectedOrConnecting())) {
                AdLogger.debug(new Object[]{"MobadsSdk.getActiveType",
                        Integer.valueOf(localNetworkInfo.getType()),
                        Boolean.valueOf(localNetworkInfo.isConnected()),
                        Boolean.valueOf(localNetworkInfo.isConnectedOrConnecting())});
                if (localNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    type = "wifi";
                } else {
                    type = "unknown";
                    if (localNetworkInfo.getSubtypeName() != null) {
                        type = localNetworkInfo.getSubtypeName().toLowerCase();
                    }

                }
            }

        } catch (Exception localException) {
            AdLogger.debug(localException);
        }
        return type;
    }

    public static final int CAN_SEND_EMAIL = 0;
    public static final int CAN_SEND_SMS = 1;
    public static final int CAN_SHOW_MAP = 2;
    public static final int CAN_SHOW_DL = 3;

    public static boolean hasSupportedApps(Context context, int type) {
        boolean result = false;
        Intent intent = null;

        switch (type) {
            case CAN_SEND_EMAIL:
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:sample@mail.example"));
                break;
            case CAN_SEND_SMS:
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("sms:12345678"));
                break;
            case CAN_SHOW_MAP:
                result = Utils.hasPermission(context,
                        "android.permission.ACCESS_WIFI_STATE")
                        && Utils.hasPermission(context,
                        "android.permission.CHANGE_WIFI_STATE");
                break;
            case CAN_SHOW_DL:
                result = Utils.hasPermission(context,
                        "android.permission.WRITE_EXTERNAL_STORAGE");
            default:
                break;
        }

        if (null != intent) {
            List<ResolveInfo> matches = new ArrayList<ResolveInfo>();
            matches = context.getPackageManager().queryIntentActivities(intent,
                    PackageManager.GET_RESOLVED_FILTER);
            result = matches != null && matches.size() > 0
                    && !matches.get(0).activityInfo.packageName.equals("com.android.fallback");
        }
        return result;
    }

    // Members the remote package calls on this class.

    /** Logs an error for each part of the SDK the app lacks: the app id and AppActivity. */
    public static void checkSdk(Context context) {
        if ("error".equals(getAppId(context))) {
            AdLogger.error("checkSdk: set the meta-data " + APPSID + " or call AdView.setAppSid");
        }
        Intent intent = new Intent().setClassName(context, AppActivity.class.getName());
        if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            AdLogger.error("checkSdk: declare " + AppActivity.class.getName() + " in AndroidManifest.xml");
        }
    }

    public static float getWindowDensity(Context context) {
        return getMetrics(context).density;
    }

    /** Starts the installed app of the package; a package without a launcher entry is only logged. */
    public static void openApp(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            AdLogger.debug("AdManager.openApp no launcher for", pkg);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Hands the APK to the package installer; with autoOpen the app is started once the package is
     * added.
     */
    public static void installApp(Context context, final String pkg, File apk, boolean autoOpen) {
        if (autoOpen) {
            final Context appContext = context.getApplicationContext();
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            appContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent added) {
                    if (added.getData() != null && pkg.equals(added.getData().getSchemeSpecificPart())) {
                        appContext.unregisterReceiver(this);
                        openApp(appContext, pkg);
                    }
                }
            }, filter);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Turns the page's {image url: ad} pairs into the ad list {"ad":[...]}: each ad (an object, or
     * JSON text of one) with its image url as "icon". Text that is no such object gives an empty
     * list.
     */
    public static String toAdListJson(String adImageUrlJsonPair) {
        JSONArray ads = new JSONArray();
        try {
            JSONObject pairs = new JSONObject(adImageUrlJsonPair);
            Iterator<String> urls = pairs.keys();
            while (urls.hasNext()) {
                String url = urls.next();
                Object ad = pairs.get(url);
                JSONObject item = ad instanceof JSONObject ? (JSONObject) ad : new JSONObject(ad.toString());
                ads.put(item.put("icon", url));
            }
        } catch (Exception e) {
            AdLogger.debug("AdManager.toAdListJson", adImageUrlJsonPair, e);
            ads = new JSONArray();
        }
        return "{\"ad\":" + ads + "}";
    }

    /**
     * The average colour, as hex, of two pixel rows of the activity's window just below the ad
     * rect (or just above it, when the rect is in the lower half); it is also kept for
     * remote.AdView.getAvgColor(activity.toString()) and in the preferences __sdk_avgclr under the
     * activity's class. Null when the rect is not on the
     * screen or the window cannot be read.
     */
    public static String getAverageColor(Activity activity, Rect rect) {
        try {
            long time = System.currentTimeMillis();
            AdLogger.debug("AdManager.getAverageColor time start is:", time);
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            if (rect != null && rect.top >= 0 && rect.bottom <= dm.heightPixels && rect.left >= 0 && rect.right <= dm.widthPixels) {
                View view = activity.getWindow().getDecorView();
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();
                Bitmap bitmap = view.getDrawingCache();
                Rect rect1 = new Rect();
                rect1.left = rect.left;
                rect1.right = rect.right;
                if (rect.top < dm.heightPixels / 2) {
                    rect1.top = rect.bottom + (int) (2 * dm.density);
                    rect1.bottom = rect1.top + 2;
                    AdLogger.debug("get bottom two line pixel");
                } else {
                    rect1.top = rect.top - (int) (2 * dm.density) - 2;
                    rect1.bottom = rect1.top + 2;
                    AdLogger.debug("get top two line pixel");
                }
                Bitmap tranBitmap = Bitmap.createBitmap(bitmap, rect1.left, rect1.top, rect1.width(), rect1.height());
                view.destroyDrawingCache();
                bitmap.recycle();
                bitmap = tranBitmap;
                int areaSize = bitmap.getWidth() * bitmap.getHeight();
                int[] pixels = new int[areaSize];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                long Rs = 0, Gs = 0, Bs = 0;
                int lineWidth = bitmap.getWidth();
                int lineHeight = bitmap.getHeight();
                for (int i = 0; i < lineWidth; i++) {
                    int rowEnd = (lineHeight - 1) * lineWidth;
                    Rs += Color.red(pixels[i]) + Color.red(pixels[rowEnd + i]);
                    Gs += Color.green(pixels[i]) + Color.green(pixels[rowEnd + i]);
                    Bs += Color.blue(pixels[i]) + Color.blue(pixels[rowEnd + i]);
                }
                bitmap.recycle();
                Rs = Rs / areaSize;
                Gs = Gs / areaSize;
                Bs = Bs / areaSize;

                int avgColor = Color.rgb((int) Rs, (int) Gs, (int) Bs);
                String averageColor = String.format("%x", avgColor);
                com.baidu.mobads.remote.AdView.putAvgColor(activity.toString(), averageColor);
                SharedPreferences shp = activity.getSharedPreferences("__sdk_avgclr", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = shp.edit();
                e.putString(activity.getClass().getName(), averageColor);
                e.commit();
                AdLogger.debug("AdManager.getAverageColor time end, comsume:", System.currentTimeMillis() - time);
                return averageColor;
            } else {
                AdLogger.debug("AdManager.getAverageColor adRect is not ready, return");
            }
        } catch (Exception e) {
            AdLogger.debug("AdManager.getAverageColor exception", e);
        }
        return null;
    }
}
