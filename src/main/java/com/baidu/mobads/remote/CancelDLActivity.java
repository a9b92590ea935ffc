/*
 * Drives a download-manager page inside a host Activity that is passed in, listing ad app packages
 * in three expandable groups: downloading, downloaded and recommended. onCreate reads intent
 * extras and an ad list (from the intent, or else a cached file) and builds the shared query
 * string baseParams. It then either finishes at once, when on Wi-Fi and opened from a
 * notification, or calls initViews. initViews loads saved per-package records into groups 0 and 1,
 * then addRcmdPkgs fills group 2 from CacheUtils.rcmdAds. Child clicks start, resume, cancel or
 * open downloads, and log and report calls run on background threads.
 */
package com.baidu.mobads.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.download.DLObject;
import com.baidu.mobads.remote.download.DLPrefsHelper;
import com.baidu.mobads.remote.download.DownloaderManager;
import com.baidu.mobads.remote.download.MgrExpandableListAdapter;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Codec;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.remote.util.SdkInfo;
import com.baidu.mobads.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CancelDLActivity {

    /**
     * Group labels in display order; the index of each label is the groupId that DLObject entries
     * use, so 0 is downloading, 1 is done and 2 is recommended.
     */
    public static final String[] groups = {"   正在下载", "   下载完成", "   精品推荐"};

    Activity activity;

    Handler handler;

    private RelativeLayout rootLayout;

    ExpandableListView listView;

    /**
     * Number of recommended entries added by addRcmdPkgs; it is sent in the open and close log
     * requests.
     */
    int rcmdCount = 0;

    /**
     * Bit flags from the intent: bit 0 allows the delete dialog for group 0 entries and bit 1
     * allows it for group 1, so 3 enables both and 1 enables only downloading items.
     */
    private int canDelete = 0;

    /**
     * Static so it spans instances: while true, a new onCreate finishes its Activity instead of
     * building a second page.
     */
    static boolean active = false;

    /**
     * Query-string prefix built once in onCreate; every log request appends its own fields to it.
     */
    String baseParams;

    MgrExpandableListAdapter adapter;

    /**
     * Defaults are replaced in onCreate by getStringExtra, which yields null when the extra is
     * absent, so these may end up null.
     */
    private String from = "notif";

    private String appsid = "naked";

    private String appsec = "naked";

    String dlPkg = "unknown";

    boolean isDownloading = false;

    /**
     * Keyed by package name, it records every package already shown so addRcmdPkgs never lists it
     * again as a recommendation.
     */
    HashMap<String, DLObject> dlObjects = new HashMap();

    JSONArray dlItems;

    /**
     * Index of the single open group, or -1 when none is open; 2 matches the group that initViews
     * expands first.
     */
    int expandedGroup;

    /**
     * Set when a page is opened and used on back-press to report how many whole seconds the page
     * was open.
     */
    static long startTime;

    public CancelDLActivity(Activity activity) {
        // ExpandHandler gets this instance and is passed to the adapter in initViews.
        handler = new ExpandHandler(this);
        dlItems = new JSONArray();
        expandedGroup = 2;
        this.activity = activity;
    }

    /**
     * 上报一条log
     */
    final void sendRequest(String params) {

        // LogSender runs on a new thread, so the caller returns before the request is sent.
        new Thread(new LogSender(this, params)).start();
    }

    /**
     * Requires rootLayout, baseParams and the intent fields set by onCreate, so it may only run at
     * the end of onCreate.
     */
    private void initViews() {
        listView = new ExpandableListView(activity);
        listView.setCacheColorHint(Color.BLACK);
        try {
            // Saved records are keyed by package name; each value is a JSONObject with url, title,
            // dl, cancelState and size fields.
            JSONObject initData = DLPrefsHelper.getAllPkgPref(activity);
            Iterator keys = initData.keys();
            Logger.log("MgrDLActivity.init()" + initData);
            while (keys.hasNext()) {
                try {
                    String key = (String) keys.next();
                    JSONObject objectVal = (JSONObject) initData.get(key);
                    String status = CacheUtils.getDownloadStatus(activity, key,
                            "for_old_downloader", new HashMap());

                    DLObject dlObject = new DLObject();
                    dlObject.setPkg(key);
                    dlObject.setIconPath(Utils.urlToFileName(key) + ".png");
                    dlObject.setUrl(objectVal.optString("url", ""));
                    dlObject.setTitle(objectVal.optString("title"));
                    dlObject.setAdid(objectVal.optInt("adid"));
                    // A record with dl 2 and cancelState "3" is shown as CANCELED whatever status
                    // CacheUtils returned; resuming in handleDownloadingClick rewrites these
                    // fields so the override stops applying.
                    if (objectVal.optInt("dl", 0) == 2
                            && objectVal.optString("cancelState", "1").equals("3")) {
                        status = "CANCELED";
                    }
                    Logger.log("MgrDLActivity.init " + key + " " + status + " "
                            + objectVal.optInt("dl", 0)
                            + " " + objectVal.optString("cancelState", "1"));
                    dlObject.setStatus(status);
                    dlObject.setContentLength(objectVal.optLong("contentLength"));
                    dlObject.setDlCnt(objectVal.optInt("dlCnt"));
                    dlObject.setDlWay(objectVal.optInt("dlWay"));
                    dlObject.setName(objectVal.optString("name"));

                    // Statuses other than the five named here are skipped, so such a package stays
                    // out of dlObjects and can still appear under recommendations.
                    if (status.equals("DOWNLOADED") || status.equals("INSTALLED")
                            || status.equals("DONE")) {
                        dlObject.setGroupId(1);
                        dlObject.setProgress(100);
                        dlObjects.put(key, new DLObject(dlObject));
                        dlItems.put(dlObject);
                    } else if (status.equals("DOWNLOADING") || status.equals("CANCELED")) {
                        dlObject.setGroupId(0);
                        dlObject.setProgress(DownloaderManager.getProgress(activity, dlObject));
                        dlObjects.put(key, new DLObject(dlObject));
                        dlItems.put(dlObject);
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        } catch (Exception e) {
            // ignored
        }
        // The adapter wraps the same dlItems array, and the adapter must exist before addRcmdPkgs,
        // which calls adapter.addChild.
        adapter = new MgrExpandableListAdapter(activity, handler, groups, dlItems);
        listView.setGroupIndicator(null);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new ChildClickListener());
        listView.setOnGroupClickListener(new GroupClickListener());
        listView.setOnGroupCollapseListener(new GroupCollapseListener());
        listView.setOnGroupExpandListener(new GroupExpandListener());
        listView.setOnItemLongClickListener(new ItemLongClickListener());
        rootLayout.addView(listView);
        rootLayout.setBackgroundColor(Color.rgb(235, 235, 235));
        activity.setContentView(rootLayout);
        // Opens the recommended group first, matching the initial expandedGroup of 2 that
        // GroupClickListener relies on.
        listView.expandGroup(expandedGroup);
        addRcmdPkgs();
        Logger.log("MgrDLActivity after addRcmdPkgs:" + dlItems.length());
        new Thread(new ClickLog(this)).start();
        // Sent after addRcmdPkgs so rcmdCnt holds the final count.
        sendRequest(baseParams + "&from=" + from + "&rcmdCnt=" + rcmdCount + "&adListState="
                + CacheUtils.adListState + "&pkg=" + dlPkg + "&isDownloading=" + isDownloading);
    }

    /**
     * 向“精品推荐”分组添加推荐单
     */
    final void addRcmdPkgs() {
        String pkg;
        // Recommendations come from the ad list that onCreate parsed through
        // CacheUtils.parseAdList.
        Set<String> pkgList = CacheUtils.rcmdAds.keySet();
        Logger.log("MgrDLActivity.add rcmdPkgs:" + pkgList.size());
        Iterator<String> iterator = pkgList.iterator();
        while (iterator.hasNext()) {
            pkg = iterator.next();

            // Packages already in group 0 or 1 are left out; adding one here also puts it in
            // dlObjects, so a repeated key is listed only once.
            if (!dlObjects.containsKey(pkg)) {
                Logger.log("MgrDLActivity.add pkg:" + pkg);
                try {
                    String iconPath = Utils.urlToFileName(pkg) + ".png";
                    JSONObject obj = CacheUtils.rcmdAds.get(pkg);
                    DLObject dlObject = new DLObject();
                    dlObject.setGroupId(2);
                    dlObject.setPkg(pkg);
                    dlObject.setIconPath(iconPath);
                    dlObject.setUrl(obj.optString("url", ""));
                    dlObject.setTitle(obj.optString("tit"));
                    dlObject.setDescription(obj.optString("desc"));
                    dlObject.setStatus("NONE");
                    dlObject.setContentLength(obj.optLong("sz"));
                    dlObject.setAdid(obj.optInt("id"));
                    // Ads flagged isTooLarge get dlWay 1, the others 0.
                    dlObject.setDlWay((obj.optBoolean("isTooLarge")) ? 1 : 0);
                    dlObject.setQk(obj.optString("qk"));
                    dlObjects.put(pkg, new DLObject(dlObject));
                    rcmdCount++;
                    dlItems.put(dlObject);
                    adapter.addChild(dlObject);
                    // The icon is fetched on its own thread so the list shows at once; the target
                    // file name is derived from the package name, as for saved entries.
                    new Thread(new IconDownloader(this, iconPath, obj, dlObject)).start();
                } catch (Exception e) {
                    Logger.logError("MgrDLActivity.add rcmdPkgs:", e);
                }
            }
        }
        // Cleared even if some ads failed, marking the pending recommendation load as handled.
        CacheUtils.rcmdPending.set(false);
    }

    protected void onCreate(Bundle savedInstanceState) {
        // A page already showing makes this second open finish right away.
        if (active) {
            activity.finish();
            return;
        } else {
            startTime = System.currentTimeMillis();
        }

        try {
            from = activity.getIntent().getStringExtra("from");
            canDelete = activity.getIntent().getIntExtra("canDelete", 0);
            Logger.log("CancelDLActivity canDelete=" + canDelete);
            appsid = activity.getIntent().getStringExtra("appsid");
            appsec = activity.getIntent().getStringExtra("appsec");
            dlPkg = activity.getIntent().getStringExtra("dlPkg");
            String data = activity.getIntent().getStringExtra("adList");
            // With no adList extra, or none with a non-empty "ad" array, the cached list file is
            // tried next.
            JSONArray array = data == null ? null : new JSONObject(data).optJSONArray("ad");
            if (array == null || array.length() == 0) {
                // fall back to the cached list; on failure the empty array from the intent is used
                try {
                    data = CacheUtils.readFile(activity, CacheUtils.rcmdListFile);
                    // An empty or missing cache file gives an empty "ad" array rather than a parse
                    // error.
                    JSONObject tmp = (data == null || data.equals("")) ?
                            new JSONObject("{\"ad\":[]}")
                            : new JSONObject(data);
                    Logger.log("CancelDLActivity.onCreate 从rcmdList.txt读取清单");
                    array = tmp.optJSONArray("ad");
                    // The raw cached text is kept even when it was empty.
                    CacheUtils.adListJson = data;
                } catch (Exception e) {
                    Logger.log("CancelDLActivity.onCreate" + e);
                }
            } else {
                CacheUtils.adListJson = data;
                Logger.log("CancelDLActivity.onCreate 从intent中读取清单");
            }
            CacheUtils.parseAdList(array);
        } catch (Exception e2) {
            Logger.logError(e2);
        }

        // Wi-Fi state decides below whether the page is shown at all and is also reported as swi.
        boolean isWifi = "wifi".equals(AdManager.getActiveType(activity));
        StringBuffer sb = new StringBuffer();
        // The device id is encoded with Codec before it is put in the query string.
        sb.append("&sn=" + Codec.encode(AdManager.getDeviceId(activity)) + "&pack="
                + AdManager.getAppPackage(activity)
                + "&v=android_" + SdkInfo.version);
        sb.append("&swi=" + isWifi + "&appsid=" + appsid);
        sb.append("&brand=" + AdManager.getPhoneOSBrand());
        sb.append("&canDelete=" + canDelete);
        baseParams = sb.toString();
        rootLayout = new RelativeLayout(activity);
        // Set before the Wi-Fi check; that branch clears it again because no page is shown.
        active = true;
        // Records whether the package named by dlPkg is downloading now; the flag goes into every
        // log request.
        if (DownloaderManager.isDownloading(dlPkg)) {
            isDownloading = true;
        }
        Logger.log("CancelDLActivity.isWifi:" + isWifi + " from=" + from);
        // Opened from a notification while on Wi-Fi, no page is built: the Activity finishes and
        // RcmdLoader loads recommendations in the background.
        if (isWifi && "notif".equals(from)) {
            activity.finish();
            active = false;
            new Thread(new RcmdLoader(this)).start();
            return;
        }
        // The theme is set before initViews calls setContentView.
        activity.setTheme(android.R.style.Theme_Light);
        initViews();

    }

    protected void onDestroy() {
        // However the shown page is left, a later open shows it again.
        if (listView != null) {
            active = false;
        }
    }

    /**
     * Returns true for every key, so no key reaches the default Activity handling; only BACK
     * closes the page.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            Logger.log(new Object[]{"MgrDLActivity", "MgrDLActivity.onKeyDown"});
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                activity.finish();
                // 上报
                final String params = "&from=endMgrPage&rcmdCnt=" + rcmdCount + "&adListState="
                        + CacheUtils.adListState + "&period=" + (System.currentTimeMillis() - startTime)
                        / 1000 + "&pkg=" + dlPkg + "&isDownloading=" + isDownloading;
                sendRequest(baseParams + params);
                active = false;
                // DownloadStatusReporter runs after the page closes, off the UI thread.
                new Thread(new DownloadStatusReporter(this)).start();
            }
            return true;
        } catch (Exception e) {
            Logger.logError(e);
            return true;
        }
    }

    class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

        final CancelDLActivity outer = CancelDLActivity.this;

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            DLObject o = (DLObject) parent.getItemAtPosition(position);
            // Recommended items never open a delete dialog, and the long-click is not consumed.
            if (o.getGroupId() == 2) {
                return false;
            } else if (o.getGroupId() == 0) {
                // Without bit 0 of canDelete, a long-click on a downloading item is consumed with
                // no dialog.
                if (canDelete % 2 != 1) {
                    return true;
                }
            } else if (o.getGroupId() == 1) {
                // Without bit 1, a long-click on a finished item is passed on unconsumed; e.g.
                // canDelete 1 gives (1 >> 1) % 2 = 0 here.
                if ((canDelete >> 1) % 2 != 1) {
                    return false;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("删除")
                    .setMessage("确认删除  " + o.getTitle())
                    .setNegativeButton("取消", new NoOpDialogListener(this))
                    .setPositiveButton("删除", new DeleteFileListener(this, o));
            // Not cancelable by touch; the key listener below handles the back key for this
            // dialog.
            builder.setCancelable(false);
            AlertDialog dlg = builder.show();
            dlg.setOnKeyListener(new DeleteDialogBackListener(this, dlg));
            return true;
        }
    }

    class GroupExpandListener implements ExpandableListView.OnGroupExpandListener {

        @Override
        public void onGroupExpand(int groupPosition) {
        }
    }

    class GroupCollapseListener implements ExpandableListView.OnGroupCollapseListener {

        @Override
        public void onGroupCollapse(int groupPosition) {
        }
    }

    class GroupClickListener implements ExpandableListView.OnGroupClickListener {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Keeps at most one group open: clicking the open group closes it, and clicking
            // another closes the open one first.
            if (expandedGroup == -1) {
                parent.expandGroup(groupPosition);
                parent.setSelectedGroup(groupPosition);
                expandedGroup = groupPosition;
            } else if (expandedGroup == groupPosition) {
                parent.collapseGroup(expandedGroup);
                expandedGroup = -1;
            } else {
                parent.collapseGroup(expandedGroup);
                parent.expandGroup(groupPosition);
                parent.setSelectedGroup(groupPosition);
                expandedGroup = groupPosition;
            }
            // Returning true stops the default toggle, which would otherwise undo the expand or
            // collapse done here.
            return true;
        }
    }

    class ChildClickListener implements ExpandableListView.OnChildClickListener {

        final CancelDLActivity outer = CancelDLActivity.this;

        private void startDownload(DLObject dlObject) {
            // Download options as a JSON string: cancelable, tunnel 3, with a notification, tagged
            // with the ad id.
            String downloadId = "{\"canCancel\":true,\"originUrl\":\"\",\"dlTunnel\":3"
                    + ",\"popNotif\":true,\"adid\":" + dlObject.getAdid() + "}";
            // The task object is not kept; the entry is moved to downloading at once, without
            // waiting for the task.
            new DownloaderTask(activity, dlObject.getUrl(),
                    dlObject.getTitle(), dlObject.getPkg(), downloadId);
            dlObject.setGroupId(0);
            dlObject.setStatus("DOWNLOADING");
            // File name from the URL plus ".apk"; actionForDownloaded later opens a file by this
            // name.
            dlObject.setName(Utils.urlToFileName(dlObject.getUrl()) + ".apk");
            // Moves the entry in the adapter from group 2 to group 0 so the list reflects the new
            // state.
            adapter.chgGroup(dlObject, 2, 0);
            sendActivation(dlObject);
        }

        private void sendActivation(DLObject dlObject) {
            try {
                JSONObject json = new JSONObject();
                json.put("appsec", appsec);
                json.put("appsid", appsid);
                json.put("pack", AdManager.getAppPackage(activity));
                json.put("adid", dlObject.getAdid());
                json.put("pkg", dlObject.getPkg());
                json.put("pk", dlObject.getPkg());
                json.put("qk", dlObject.getQk());
                json.put("autoOpen", false);
                json.put("url2", "");
                json.put("exp_id", "");
                json.put("exp2", "");
                json.put("v", SdkInfo.versionPrefix + "_" + SdkInfo.version);
                TelephonyManager tm = (TelephonyManager) activity
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // Reads the device id through TelephonyManager; if it throws, the catch below logs
                // it and no activation is sent.
                json.put("sn", tm.getDeviceId());
                json.put("iconfrom", "mgrPage");
                json.put("canCancel", true);
                // canDelete is sent plus one.
                json.put("canDelete", canDelete + 1);
                json.put("dlTunnel", 3);
                json.put("popNotif", true);
                // Passes the JSON to the patch class method by name; the "{activity}|||" prefix
                // comes before the JSON payload.
                CacheUtils.sendCommand(activity, "com.baidu.mobads.patch.ExtraQuery",
                        "sendActivation", "{activity}|||" + json.toString());
            } catch (Exception e) {
                Logger.logError(e);
            }
        }

        private void actionForDownloaded(DLObject dlObject) {
            // A DOWNLOADED APK is opened with the package installer from a fixed SD-card folder
            // plus the stored name; a missing file is not checked here.
            if (dlObject.getStatus().equals("DOWNLOADED")) {
                File f = new File("/mnt/sdcard/bddownload/" + dlObject.getName());
                Logger.log("actionForDLed：/mnt/sdcard/bddownload/" + dlObject.getName());
                Uri uri = Uri.fromFile(f);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                activity.startActivity((intent));
            } else if (dlObject.getStatus().equals("INSTALLED")
                    || dlObject.getStatus().equals("DONE")) {
                AdManager.openApp(activity, dlObject.getPkg());
            }
            // The activation is sent for every tap on a finished entry, whatever its status.
            sendActivation(dlObject);
        }

        private void handleDownloadingClick(DLObject dlObject) {
            // A canceled entry resumes at once: its record is reset to dl 1 and cancelState 1,
            // which undoes the CANCELED override in initViews, and dlCnt goes up by one.
            if (dlObject.getStatus().equals("CANCELED")) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("dl", "1");
                map.put("cancelState", "1");
                map.put("dlCnt", (dlObject.getDlCnt() + 1) + "");
                dlObject.setStatus("DOWNLOADING");
                DLPrefsHelper.saveAkey(activity, dlObject.getPkg(), map);
                DownloaderManager.startDownload(activity);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        activity)
                        .setTitle("取消")
                        .setMessage(dlObject.getTitle() + " 正在下载, 是否取消?")
                        .setNegativeButton("取消下载",
                                new CancelDownloadListener(this, dlObject))
                        .setPositiveButton("继续下载", new ResumeDownloadListener(this, dlObject));
                // The dialog offers three buttons: cancel, keep downloading, or download only on
                // Wi-Fi.
                builder.setNeutralButton("仅WIFI下载", new WifiOnlyDownloadListener(this,
                        dlObject));
                builder.setCancelable(false);
                AlertDialog dlg = builder.show();
                dlg.setOnKeyListener(new DownloadDialogBackListener(this, dlg));
            }
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                int groupPosition, int childPosition, long id) {

            // The item is read from the adapter by position, not from dlObjects, so the objects
            // moved by chgGroup are the ones changed.
            DLObject dlObject = (DLObject) adapter.getChild(groupPosition, childPosition);

            // 正在下载
            if (groupPosition == 0) {
                handleDownloadingClick(dlObject);
            }
            // 已下载
            else if (groupPosition == 1) {
                actionForDownloaded(dlObject);
                return true;
            } else if (groupPosition == 2) {
                startDownload(dlObject);
                return true;
            }

            // Every child click is consumed, including clicks in groups with no action.
            return true;
        }
    }
}
