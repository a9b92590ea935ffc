package com.baidu.mobads.remote.localserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.baidu.mobads.AppActivity;
import com.baidu.mobads.remote.AdView;
import com.baidu.mobads.remote.JsInterface;
import com.baidu.mobads.remote.util.Codec;
import com.baidu.mobads.remote.util.SdkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LocalWebServerTest {

    /** The ad page starts the cuid server: pages on the device get the device's cuid by JSONP, each hit a beacon. */
    @Test
    public void pageStartsServerThatAnswersTheCuidAndSendsBeacons() throws Exception {
        StandInServer stand = StandInServer.start();
        stand.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(com.baidu.mobads.AdViewTest.PERMISSIONS);
        // Picks the port before any ad page can start the server.
        freePort();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        JsInterface page = (JsInterface) shadowOf(new AdView(app, null, false, 0).getAdContainer())
                .getJavascriptInterface("MobadsSdk");

        page.startLocalServer("http://logs.example/fc?id=7");
        // With no device id the answer carries error 1 and cuid "|0", wrapped as "cb && cb (...)".
        assertEquals("cb && cb ({\"error\":1,\"cuid\":\"|0\"});", get("/getcuid?callback=cb"));
        // The beacon goes to the given URL with a ts parameter added.
        assertNotNull(stand.await("/fc?id=7&ts=", 5000));

        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setDeviceId("860000000000001");
        // Cleared so the next await can only match the second hit's beacon.
        stand.clear();
        page.startLocalServer("http://logs.example/fc?id=7");
        // With a device id, error is 0, the cuid is the encoded id and secret is echoed back.
        assertEquals("f && f ({\"error\":0,\"cuid\":\"" + Codec.encode("860000000000001") + "\",\"secret\":1});",
                get("/getcuid?callback=f&secret=1"));
        assertNotNull(stand.await("/fc?id=7&ts=", 5000)); // a beacon per hit
    }

    /** The full-screen page takes a photo and gets it by URL: the local server gives back the file ImageActivity left. */
    @Test
    public void photoHandedOnByUrlIsReadBackFromTheLocalServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(com.baidu.mobads.AdViewTest.PERMISSIONS);
        freePort();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        new AdView(app, null, false, 0).getAdContainer().getJsInterface()
                .openFullScreen("{\"url\":\"http://rm.example/page\",\"w\":320,\"h\":480}");
        AppActivity host = Robolectric.buildActivity(AppActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AdView full = (AdView) ((ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        JsInterface page = full.getAdContainer().getJsInterface();
        page.startLocalServer("http://logs.example/fc");
        page.sensor("launchImageActivity", "tok", "{\"sourceType\":0,\"destinationType\":1,\"targetWidth\":8,\"targetHeight\":8}");
        // The picker starts two Activities for a result: first for an image's URI, then for its
        // bitmap in "data".
        AppActivity picker = Robolectric.buildActivity(AppActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/1")));
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        // The fired URL carries escaped JSON, so backslashes are stripped before matching.
        String fired = shadowOf(full.getAdContainer()).getLastLoadedUrl().replace("\\", "");
        Matcher fileUri = Pattern.compile("\"fileUri\":\"([^\"]+)\"").matcher(fired);
        assertTrue(fired, fileUri.find());
        byte[] saved = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "temp.png").toPath());
        // The served bytes equal the temp.png left on external storage, and they are served as
        // image/png.
        assertArrayEquals(saved, read(fileUri.group(1), "image/png"));
    }

    /** The cuid server listens on the loopback interface only: another address of the device is refused. */
    @Test
    public void serverListensOnLoopbackOnly() throws Exception {
        StandInServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(com.baidu.mobads.AdViewTest.PERMISSIONS);
        freePort();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        new AdView(app, null, false, 0).getAdContainer().getJsInterface().startLocalServer("http://logs.example/fc");
        get("/getcuid?callback=cb"); // listening
        try (Socket other = new Socket("127.0.0.2", SdkInfo.serverPort)) {
            fail("the cuid server answers on 127.0.0.2");
        } catch (ConnectException expected) {
        }
    }

    /** The server starts once: until then its port is a free one, not the fixed 6058, so parallel runs do not meet. */
    private static void freePort() throws Exception {
        if (!LocalWebServer.enabled) {
            // Port 0 lets the system pick a free port. It is closed again before the server binds
            // it.
            try (ServerSocket free = new ServerSocket(0)) {
                SdkInfo.serverPort = free.getLocalPort();
            }
        }
    }

    private static String get(String path) throws Exception {
        return new String(read("http://127.0.0.1:" + SdkInfo.serverPort + path, "text/javascript"), "UTF-8");
    }

    /** The body of a local server's answer of the given type, once the server is listening. */
    private static byte[] read(String url, String type) throws Exception {
        // Only a refused connection is retried: up to 51 attempts 100 ms apart, about 5 s. Any
        // other error or a wrong content type fails at once.
        for (int i = 0; ; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = c.getInputStream()) {
                    assertEquals(type, c.getContentType());
                    return in.readAllBytes();
                }
            } catch (java.net.ConnectException notYet) {
                if (i == 50) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }
}
