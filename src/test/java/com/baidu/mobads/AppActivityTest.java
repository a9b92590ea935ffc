package com.baidu.mobads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.baidu.location.LocationClientTest;
import com.baidu.location.ShadowGpsStatusLocationManager;
import com.baidu.mobads.util.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StandInServer;

/**
 * With this shadow, GpsStatus listeners work on any device SDK while the target SDK is 30 or
 * below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class AppActivityTest {
    private static final String APK = "application/vnd.android.package-archive";
    private final Application app = RuntimeEnvironment.getApplication();
    private WebView webView;
    /**
     * The last event URL that await returned, so the next await waits for a newer one.
     */
    private String seen;

    /** Opens a landing page in the browser, as the video ad does. */
    private AppActivity browser(boolean close) throws Exception {
        StandInServer.start();
        LocationClientTest.radios(app);
        Intent intent = new Intent(app, AppActivity.class).putExtra("curl", "http://ads.example/lp").putExtra("close", close);
        AppActivity browser = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        // The WebView is the first child of the content view's first child. The close button, when
        // present, is its sibling at index 1.
        webView = (WebView) ((ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        return browser;
    }

    /** The page calls its bridge, MobadsSdk.method(args); returns what the page last got. */
    private String page(String method, String... args) throws Exception {
        // Every public method with that name is invoked, and the argument count must match.
        // page("") invokes nothing and just reads the last loaded URL after idling.
        Object bridge = shadowOf(webView).getJavascriptInterface("MobadsSdk");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, (Object[]) args);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static String event(String name, String data) {
        // data is placed between single quotes without escaping.
        return "javascript:(function(){baidu.mobads.U.natFireEvent('" + name + "', '" + data + "')})()";
    }

    /** Waits for a new event of that name; returns its data. */
    private JSONObject await(String name) throws Exception {
        // Cuts the trailing "')})()" off an empty event, leaving everything before the data, e.g.
        // "...natFireEvent('ok', '".
        String prefix = event(name, "").replace("')})()", "");
        // Polls for up to 200 x 50 ms = 10 s for a URL with that prefix that differs from the last
        // one seen. On timeout the parse below fails.
        for (int i = 0; i < 200 && (!page("").startsWith(prefix) || page("").equals(seen)); i++) {
            Thread.sleep(50);
        }
        seen = page("");
        // Drops the prefix and the 6-character "')})()" tail, then turns \" back into ".
        return new JSONObject(seen.substring(prefix.length(), seen.length() - 6).replace("\\\"", "\""));
    }

    @Test
    public void browserShowsThePageWithCloseButtonAndMenu() throws Exception {
        AppActivity activity = browser(true);
        assertEquals("http://ads.example/lp", page(""));
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Reload, forward and exit, in that order. Forward is off with no history.
        assertEquals("刷新 前进 退出", menu.getItem(0).getTitle() + " " + menu.getItem(1).getTitle() + " " + menu.getItem(2).getTitle());
        assertFalse(menu.getItem(1).isEnabled());
        shadowOf(activity).clickMenuItem(0);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        ((ViewGroup) webView.getParent()).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());

        activity = browser(false);
        // Without close, there is no close button beside the WebView.
        assertEquals(1, ((ViewGroup) webView.getParent()).getChildCount());
        shadowOf(activity).clickMenuItem(2);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageDownloadsAFileWithProgressAndRefusesADuplicate() throws Exception {
        // The server sends 150000 of the 300000 bytes, waits on the latch, then sends the rest, so
        // progress holds at 50 until countDown.
        final byte[] apk = new byte[300000];
        final CountDownLatch rest = new CountDownLatch(1);
        // Port 0 picks a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk, 0, apk.length / 2);
            exchange.getResponseBody().flush();
            try {
                rest.await();
            } catch (InterruptedException e) {
            }
            exchange.getResponseBody().write(apk, apk.length / 2, apk.length / 2);
            exchange.close();
        });
        server.start();
        try {
            browser(true);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
            String arg = "{\"url\":\"" + url + "\",\"name\":\"Game\"}";
            // The bridge answers by firing an event named by its first argument.
            assertEquals(event("dl", "true"), page("onStartDownload", "dl", arg));
            // The hidden WebView's page turns out to be a download.
            Map<String, Object> tasks = ReflectionHelpers.getStaticField(AppActivity.class, "downloadTasks");
            // Tasks are keyed by Utils.keyForUrl(url), and each holds the hidden WebView loading
            // that URL.
            WebView hidden = ReflectionHelpers.getField(tasks.get(Utils.keyForUrl(url)), "webView");
            // The length given here is what progress is measured against.
            shadowOf(hidden).getDownloadListener().onDownloadStart(url, "ua", "", APK, apk.length);
            // Polls for up to 200 x 20 ms = 4 s.
            for (int i = 0; i < 200 && !page("getDLProgress", "p", arg).equals(event("p", "50")); i++) {
                Thread.sleep(20);
            }
            assertEquals(event("p", "50"), page("getDLProgress", "p", arg));
            // A URL that is already downloading is refused with false.
            assertEquals(event("dup", "false"), page("onStartDownload", "dup", arg));

            rest.countDown();
            for (int i = 0; i < 200 && !page("getDLProgress", "p", arg).equals(event("p", "100")); i++) {
                Thread.sleep(50);
            }
            // A finished file lands in bddownload/<key>.apk, and an install intent with the APK
            // type is started.
            File file = new File(Environment.getExternalStorageDirectory(), "bddownload/" + Utils.keyForUrl(url) + ".apk");
            assertEquals(apk.length, file.length());
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(Uri.fromFile(file) + " " + APK, open.getData() + " " + open.getType());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theFirstDownloadCanBeCancelledAndStartedAgain() throws Exception {
        browser(true);
        // Resets the counter so that downloads started by other tests do not matter.
        ReflectionHelpers.setStaticField(DownloaderTask.class, "notifIdCounter", 0);
        // This download need not succeed; only start, cancel and restart are checked.
        String arg = "{\"url\":\"http://127.0.0.1:9/first.apk\",\"name\":\"First\"}";
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(event("dl", "true"), page("onStartDownload", "dl", arg));
        // Each running download has one notification, and cancelling removes it.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(event("cancel", "true"), page("cancelDownload", "cancel", arg));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(event("dl", "true"), page("onStartDownload", "dl", arg));
    }

    @Test
    public void aDownloadIsCancelledFromThePageBridgeThread() throws Exception {
        browser(true);
        String arg = "{\"url\":\"http://127.0.0.1:9/bridge.apk\",\"name\":\"Bridge\"}";
        assertEquals(event("dl", "true"), page("onStartDownload", "dl", arg));
        Object sdk = shadowOf(webView).getJavascriptInterface("MobadsSdk");
        // Calls cancelDownload off the main thread, as the page bridge does. The answer shows only
        // after page("") idles the looper.
        Thread bridge = new Thread(() -> ReflectionHelpers.callInstanceMethod(sdk, "cancelDownload",
                ReflectionHelpers.ClassParameter.from(String.class, "cancel"), ReflectionHelpers.ClassParameter.from(String.class, arg)));
        bridge.start();
        bridge.join();
        assertEquals(event("cancel", "true"), page(""));
        assertEquals(event("dl", "true"), page("onStartDownload", "dl", arg));
    }

    @Test
    public void getCurrentPositionAnswersFromTheLocationClient() throws Exception {
        browser(true);
        page("getCurrentPosition", "ok", "err", "{\"enableHighAccuracy\":true}");
        // The fix arrives after the request, so await has to poll.
        LocationClientTest.gps(app, 116.404, 39.915);
        JSONObject coords = await("ok").getJSONObject("coords");
        assertEquals("20 116.404 39.915", coords.get("accuracy") + " " + coords.get("longitude") + " " + coords.get("latitude"));
    }

    @Test
    public void watchPositionAnswersEachChangeUntilClearWatch() throws Exception {
        browser(true);
        page("watchPosition", "pos", "err", "{\"enableHighAccuracy\":true,\"maximumAge\":3000}");
        for (double lon : new double[] { 116.404, 116.5 }) {
            LocationClientTest.gps(app, lon, 39.9);
            // Idling 3 s matches maximumAge of 3000 ms, so each fix gets reported.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(lon, await("pos").getJSONObject("coords").getDouble("longitude"), 0);
        }
        page("clearWatch");
        LocationClientTest.gps(app, 116.6, 39.9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Real time passes too, since answers may come from another thread. Nothing new may arrive
        // after clearWatch.
        Thread.sleep(500);
        assertEquals(seen, page(""));
    }

    @Test
    public void locationWithoutWifiPermissionGivesThePageItsError() throws Exception {
        browser(true);
        // Without CHANGE_WIFI_STATE, both calls answer the error at once and leave no receiver
        // registered.
        shadowOf(app).denyPermissions(Manifest.permission.CHANGE_WIFI_STATE);
        assertEquals(event("err", "no permission"), page("getCurrentPosition", "ok", "err", "{}"));
        assertEquals(event("err", "no permission"), page("watchPosition", "ok", "err", "{}"));
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
