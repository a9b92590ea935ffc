package com.baidu.mobads.remote.download;

import static com.baidu.mobads.remote.FileServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.baidu.mobads.AppActivity;
import com.baidu.mobads.remote.AdView;
import com.baidu.mobads.remote.CancelDLActivity;
import com.baidu.mobads.remote.FileServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderManagerTest {
    Application app;
    FileServer files;
    final List<File> made = new ArrayList<File>();

    /**
     * Each test starts with no notification manager and with the manager page marked inactive, so
     * no test sees state left by another.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(com.baidu.mobads.AdViewTest.PERMISSIONS);
        DownloaderManager.notificationManager = null; // a new process
        ReflectionHelpers.setStaticField(CancelDLActivity.class, "active", false);
        files = new FileServer();
    }

    @After
    public void tearDown() {
        files.release(); // a held answer goes on, or stopping its download waits for it
        // Iterates over a copy of the keys, so the loop does not depend on whether reset changes
        // the map while it runs.
        for (String url : new ArrayList<String>(DownloaderManager.downloaders.keySet())) {
            DownloaderManager.reset(url);
        }
        // Every path handed out by apk is deleted here. A name asked for twice is listed twice,
        // and the second delete does nothing.
        for (File f : made) {
            f.delete();
        }
        files.stop();
    }

    private File apk(String name) {
        // Downloads land under this fixed directory, so apk gives the path a download with this
        // file name writes to.
        File f = new File("/mnt/sdcard/bddownload/" + name);
        made.add(f);
        return f;
    }

    /** A download an earlier run left unfinished: its status, its thread's row and the first 100 KB of its file. */
    private String unfinished(String name) throws Exception {
        String url = files.url(name);
        // The saved total length is the served file's length, so the resumed download is checked
        // against the same bytes.
        DLPrefsHelper.saveDownloadStatus(app, "com.example." + name, 1, 5, url, name, name, files.file.length,
                false, false, 0, 1, false, 1, 0);
        // One thread row covers bytes 0 to length - 1 with 102400 done. Resuming must therefore
        // ask for "bytes=102400-(length - 1)", e.g. "bytes=102400-299999" for a 300000-byte file.
        new Dao(app).saveInfos(Collections.singletonList(new ThreadInfo(0, 0, files.file.length - 1, 102400, url)));
        apk(name).getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(apk(name), "rw")) {
            // The file gets its full length before the first 100 KB are written, as a partly
            // filled download would have on disk.
            f.setLength(files.file.length);
            f.write(files.file, 0, 102400);
        }
        return url;
    }

    private void assertResumedAndInstalled(String name) throws Exception {
        // Waits on the download thread until dlCnt reaches 2, then for the install Activity the
        // finished download starts.
        FileServer.awaitDownloadThread(() -> DLPrefsHelper.getDownloadPrefs(app, "com.example." + name).optInt("dlCnt") == 2);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Uri.fromFile(apk(name)), shadowOf(app).getNextStartedActivity().getData());
        assertEquals(3, DLPrefsHelper.getDownloadPrefs(app, "com.example." + name).optInt("dl"));
        // Exactly one request was made, and it starts at the saved offset rather than at zero.
        assertEquals("[bytes=102400-" + (files.file.length - 1) + "]", files.ranges.toString());
        // The stitched file must equal the served one byte for byte.
        assertArrayEquals(files.file, Files.readAllBytes(apk(name).toPath()));
    }

    @Test
    public void remoteAdViewResumesAnUnfinishedDownloadFromItsOffset() throws Exception {
        unfinished("resume.apk");
        new AdView(Robolectric.buildActivity(Activity.class).setup().get(), null, false, 0);
        assertResumedAndInstalled("resume.apk");
        assertFalse(ShadowToast.showedToast("立即删除失败"));
    }

    private static ExpandableListView list(Activity host) {
        ViewGroup content = host.findViewById(android.R.id.content);
        // Depends on the page's layout: the list is the first child of the content view's first
        // child.
        return (ExpandableListView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static MgrExpandableListAdapter adapter(ExpandableListView list) {
        return (MgrExpandableListAdapter) list.getExpandableListAdapter();
    }

    private static int position(ExpandableListView list, int group, int child) {
        // A collapsed group's children have no flat position, so the group is expanded first.
        list.expandGroup(group);
        return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
    }

    private static void click(ExpandableListView list, int group, int child) {
        list.performItemClick(null, position(list, group, child), 0);
        // Runs the main looper so the click's dialog or posted work is done before the caller
        // looks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String counts(ExpandableListView list) {
        MgrExpandableListAdapter adapter = adapter(list);
        // Child counts of groups 0, 1 and 2: downloading, downloaded or installed, recommended.
        // For example, "1 2 1" means one, two and one.
        return adapter.getChildrenCount(0) + " " + adapter.getChildrenCount(1) + " " + adapter.getChildrenCount(2);
    }

    private StandInServer.Request awaitLog(String... parts) throws Exception {
        StandInServer.Request[] found = new StandInServer.Request[1];
        waitFor(() -> {
            for (StandInServer.Request r : StandInServer.start().requests()) {
                boolean all = true;
                for (String part : parts) {
                    all &= r.uri.toString().contains(part);
                }
                // Keeps the last request whose URI holds every part, so a later matching log wins
                // over an earlier one.
                found[0] = all ? r : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void installApp(String pkg) {
        // A package with a launcher activity, so the page can open it by its main component.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void managerPageFromTheNotificationListsInstallsOpensAndStartsRecommended() throws Exception {
        StandInServer.start().clear();
        DLPrefsHelper.saveDownloadStatus(app, "com.example.done", 3, 6, files.url("done.apk"), "done.apk", "Done",
                1000, false, false, 0, 1, false, 1, 0);
        DLPrefsHelper.saveDownloadStatus(app, "com.example.open", 3, 7, files.url("open.apk"), "open.apk", "Open",
                1000, false, false, 0, 1, false, 1, 0);
        installApp("com.example.open");
        Files.write(new File(app.getFilesDir(), "rcmdList.txt").toPath(), ("{\"ad\":[{\"pk\":\"com.example.rcmd\",\"url\":\""
                + files.url("rcmd.apk") + "\",\"tit\":\"Rcmd\",\"sz\":1000,\"id\":8}]}").getBytes("UTF-8"));
        // The answer is held after 150 KB, so mgr.apk stays downloading and sits in group 0 while
        // the page is open.
        files.holdAt = 150 * 1024;
        DownloaderManager.StartDownloadInfo info = new DownloaderManager.StartDownloadInfo();
        info.url = files.url("mgr.apk");
        info.fileName = "mgr.apk";
        info.title = "Mgr";
        info.pkg = "com.example.mgr";
        info.adid = 9;
        info.contentLength = files.file.length;
        info.cancelState = 1;
        DownloaderManager.startDownload(app, info);
        apk("mgr.apk");
        waitFor(() -> DLPrefsHelper.getDownloadPrefs(app, "com.example.mgr").has("dl"), false);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).size() == 1);

        // Opens the page with the intent saved in the notification's content intent, as a tap
        // would.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        AppActivity host = Robolectric.buildActivity(AppActivity.class, tap).setup().get();
        ExpandableListView list = list(host);
        assertEquals("1 2 1", counts(list));
        waitFor(() -> list.getCount() == 4); // the page's refresh shows the recommended app

        click(list, 1, 0); // downloaded: install
        assertEquals(Uri.fromFile(new File("/mnt/sdcard/bddownload/done.apk")), shadowOf(app).getNextStartedActivity().getData());
        click(list, 1, 1); // installed: open
        assertEquals("com.example.open.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(list, 2, 0); // recommended: download
        // The recommended app moved from group 2 into group 0, giving "2 2 0".
        assertEquals("2 2 0", counts(list));
        assertTrue(ShadowToast.showedToast("开始下载 ~~"));

        host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(host.isFinishing());
        // Leaving by back sends the state log for the recommended app's new download.
        awaitLog("from=NONE", "to=DOWNLOADING", "order=1_1", "pkg=com.example.rcmd");
    }

    @Test
    public void managerDialogsSwitchToWifiOnlyCancelDeleteAndResume() throws Exception {
        StandInServer.start().clear();
        unfinished("a.apk");
        unfinished("b.apk");
        String c = unfinished("c.apk");
        Intent tap = new Intent(app, AppActivity.class).putExtra("remote_activity", CancelDLActivity.class.getName())
                .putExtra("canDelete", 1).putExtra("from", "notif").putExtra("adList", "{\"ad\":[]}");
        AppActivity host = Robolectric.buildActivity(AppActivity.class, tap).setup().get();
        ExpandableListView list = list(host);
        // a, b and c are all unfinished and sit in group 0 in that order, as children 0, 1 and 2.
        assertEquals("3 0 0", counts(list));

        click(list, 0, 1);
        press(AlertDialog.BUTTON_NEUTRAL); // Wi-Fi only
        assertEquals(1, DLPrefsHelper.getDownloadPrefs(app, "com.example.b.apk").optInt("dlWay"));
        click(list, 0, 2);
        press(AlertDialog.BUTTON_NEGATIVE); // cancel
        assertEquals(2, DLPrefsHelper.getDownloadPrefs(app, "com.example.c.apk").optInt("dl"));
        assertEquals(3, DLPrefsHelper.getDownloadPrefs(app, "com.example.c.apk").optInt("cancelState"));
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, 0, 2), 0);
        press(AlertDialog.BUTTON_POSITIVE); // delete
        assertEquals(5, DLPrefsHelper.getDownloadPrefs(app, "com.example.c.apk").optInt("dl"));
        assertTrue(new Dao(app).isHasInfors(c)); // no rows left
        assertFalse(apk("c.apk").exists());
        click(list, 0, 0);
        press(AlertDialog.BUTTON_POSITIVE); // resume: b waits for Wi-Fi
        assertResumedAndInstalled("a.apk");
        // a has finished, b still waits for Wi-Fi and c is deleted, so the counts read "1 1 0".
        waitFor(() -> "1 1 0".equals(counts(list)));

        host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // b's switch to Wi-Fi only is logged with the state it left.
        assertTrue(awaitLog("to=WIFI_ONLY", "order=").uri.toString().contains("from=DOWNLOADING"));
    }

    @Test
    public void saveAkeyStoresTheValuesOfANewPackage() {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("dl", "2");
        DLPrefsHelper.saveAkey(app, "com.example.new", values);
        assertEquals(2, DLPrefsHelper.getDownloadPrefs(app, "com.example.new").optInt("dl"));
    }

    @Test
    public void aPausedDownloadStartedAgainIsAddedToTheList() throws Exception {
        files.holdAt = 150 * 1024;
        DownloaderManager.StartDownloadInfo info = new DownloaderManager.StartDownloadInfo();
        info.url = files.url("paused.apk");
        info.fileName = "paused.apk";
        info.title = "Paused";
        info.pkg = "com.example.paused";
        info.adid = 10;
        info.contentLength = files.file.length;
        DownloaderManager.startDownload(app, info);
        apk("paused.apk");
        FileServer.awaitDownloadThread(() -> DLPrefsHelper.getDownloadPrefs(app, "com.example.paused").has("dl"));
        Downloader downloader = DownloaderManager.getDownLoader(info.url);
        DownloaderManager.pause(info.url);
        // The held answer must end, or the paused thread cannot exit.
        files.release();
        // Waits for the paused threads to end, so the next start resumes rather than joining a
        // running thread.
        waitFor(() -> downloader.threads.isEmpty());
        ShadowToast.reset();

        DownloaderManager.startDownload(app, info); // the paused downloader goes on
        // A second range request is made for the rest of the file.
        FileServer.awaitDownloadThread(() -> files.ranges.size() == 2);
        waitFor(() -> ShadowToast.showedToast("已加入下载列表"));
        waitFor(() -> DLPrefsHelper.getDownloadPrefs(app, "com.example.paused").optInt("dl") == 3);
    }

    /** The manager page opened by an intent with these extras besides the screen's name. */
    private ActivityController<AppActivity> manager(String... extras) {
        Intent open = new Intent(app, AppActivity.class).putExtra("remote_activity", CancelDLActivity.class.getName());
        // Extras come in key and value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            open.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(AppActivity.class, open).setup();
    }

    @Test
    public void managerPageOpenedOnWifiWithoutItsSourceShows() {
        // A connected Wi-Fi network and no "from" extra: the page must still stay open.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(manager("adList", "{\"ad\":[]}").get().isFinishing());
    }

    @Test
    public void managerPageWithoutAnAdListShowsTheCachedRecommendations() throws Exception {
        Files.write(new File(app.getFilesDir(), "rcmdList.txt").toPath(), ("{\"ad\":[{\"pk\":\"com.example.cached\",\"url\":\""
                + files.url("cached.apk") + "\",\"tit\":\"Cached\",\"sz\":1000,\"id\":11}]}").getBytes("UTF-8"));
        ExpandableListView list = list(manager("from", "notif").get());
        assertEquals("com.example.cached", ((DLObject) adapter(list).getChild(2, 0)).getPkg());
    }

    @Test
    public void managerPageLeftOtherThanByBackOpensAgain() {
        // The page is left by lifecycle calls rather than by back, and a second one must still
        // open.
        manager("from", "notif", "adList", "{\"ad\":[]}").pause().stop().destroy();
        assertFalse(manager("from", "notif", "adList", "{\"ad\":[]}").get().isFinishing());
    }
}
