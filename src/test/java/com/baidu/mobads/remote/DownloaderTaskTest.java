package com.baidu.mobads.remote;

import static com.baidu.mobads.remote.FileServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.baidu.mobads.remote.download.DLPrefsHelper;
import com.baidu.mobads.remote.download.Downloader;
import com.baidu.mobads.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTaskTest {
    static final String APK = "application/vnd.android.package-archive";
    Application app;
    FileServer files;
    File resumable;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Downloads are written to external storage, so it must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        files = new FileServer();
    }

    @After
    public void tearDown() {
        // FileServer removes only folders it created, and only once they are empty, so the
        // resumable test's file is deleted here first.
        if (resumable != null) {
            resumable.delete();
        }
        files.stop();
    }

    /** Starts a download as the page's DL action does; the hidden web view resolves the URL to the file. */
    private DownloaderTask download(String name, String params) {
        String url = files.url(name);
        DownloaderTask task = new DownloaderTask(app, url, name, "com.example." + name, params);
        // Content length is the whole 300 KiB file (307200 bytes).
        shadowOf(task.webView).getDownloadListener().onDownloadStart(url, "", "", APK, files.file.length);
        return task;
    }

    /** The install intent for the file, once sent; the file holds the whole download and its status is done. */
    private void assertInstalled(String pkg, File apk) throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertArrayEquals(files.file, Files.readAllBytes(apk.toPath()));
        waitFor(() -> DLPrefsHelper.getDownloadPrefs(app, pkg).optInt("dl") == 3);
    }

    @Test
    public void selfDownloadLandsUnderBddownload() throws Exception {
        // dlTunnel chooses the path: 1 is the SDK's own download, 0 the system DownloadManager, 3
        // the resumable downloader.
        download("self.apk", "{\"adid\":1,\"originUrl\":\"\",\"dlTunnel\":1}");
        String name = Utils.urlToFileName(files.url("self.apk")) + ".apk";
        assertInstalled("com.example.self.apk", new File(Environment.getExternalStorageDirectory(), "bddownload/" + name));
    }

    @Test
    public void systemDownloadManagerIsPolledUntilDone() throws Exception {
        DownloaderTask task = download("system.apk", "{\"adid\":2,\"originUrl\":\"\",\"dlTunnel\":0}");
        DownloadManager manager = (DownloadManager) app.getSystemService(DownloaderTask.DOWNLOAD_SERVICE);
        // The task files its system request under its notifId.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(task.notifId));
        File apk = new File(request.getDestination().getPath());
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, apk.toPath()); // the system's download service fetches the file
        }
        // The task polls the manager and only moves on once this status is seen.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertInstalled("com.example.system.apk", apk);
    }

    @Test
    public void resumableDownloadFetchesRangesAndStoresProgress() throws Exception {
        String url = files.url("resumable.apk");
        download("resumable.apk", "{\"adid\":3,\"originUrl\":\"\",\"dlTunnel\":3}");
        // The resumable downloader writes to this fixed path, not to Environment's external
        // directory.
        resumable = new File("/mnt/sdcard/bddownload/" + Utils.urlToFileName(url) + ".apk");
        // The main looper must not run while the download thread still works, or it would finish
        // the download itself.
        FileServer.awaitDownloadThread(() -> DLPrefsHelper.getDownloadPrefs(app, "com.example.resumable.apk").has("dl"));
        assertInstalled("com.example.resumable.apk", resumable);
        // One request covering the whole file: bytes=0-307199.
        assertEquals("[bytes=0-" + (files.file.length - 1) + "]", files.ranges.toString());
        assertEquals(files.file.length, Downloader.getDownloadProgress(app, url).getCompleteSize());
    }

    @Test
    public void cancellingTheFirstTaskClearsItsEntries() throws Exception {
        // Reset to 0 so this task is the first one a new process creates.
        ReflectionHelpers.setStaticField(DownloaderTask.class, "notifIdCounter", 0); // a new process
        String url = files.url("first.apk");
        DownloaderTask task = new DownloaderTask(app, url, "First", "com.example.first", "{\"adid\":5,\"originUrl\":\"\",\"dlTunnel\":1}");
        task.cancel();
        assertFalse(DownloaderTask.downloadList.containsKey(Utils.urlToFileName(url)));
        // A cancelled download's status is 4.
        assertEquals(4, DLPrefsHelper.getDownloadPrefs(app, "com.example.first").optInt("dl"));
    }

    @Test
    public void autoOpenStartsTheAppOnceItsPackageIsAdded() throws Exception {
        // Cleared so the task registers a new receiver, as in a new process.
        ReflectionHelpers.setStaticField(InstallReceiver.class, "installReceiver", null); // a new process
        new DownloaderTask(app, files.url("open"), "Open", "com.example.open",
                "{\"adid\":4,\"originUrl\":\"\",\"dlTunnel\":1,\"autoOpen\":true}");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.open";
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName("com.example.open", "com.example.open.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);

        // Only the package: URI names which package was added.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.open")));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
