package com.baidu.mobads.remote.localserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;

import com.baidu.mobads.remote.AdView;
import com.baidu.mobads.remote.JsInterface;
import com.baidu.mobads.remote.util.Codec;
import com.baidu.mobads.remote.util.SdkInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LocalWebServerTest {

    /** The ad page starts the cuid server: pages on the device get the device's cuid by JSONP, each hit a beacon. */
    @Test
    public void pageStartsServerThatAnswersTheCuidAndSendsBeacons() throws Exception {
        StandInServer stand = StandInServer.start();
        stand.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(com.baidu.mobads.AdViewTest.PERMISSIONS);
        try (ServerSocket free = new ServerSocket(0)) {
            SdkInfo.serverPort = free.getLocalPort(); // not the fixed 6058, so parallel runs do not meet
        }
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        JsInterface page = (JsInterface) shadowOf(new AdView(app, null, false, 0).getAdContainer())
                .getJavascriptInterface("MobadsSdk");

        page.startLocalServer("http://logs.example/fc?id=7");
        assertEquals("cb && cb ({\"error\":1,\"cuid\":\"|0\"});", get("/getcuid?callback=cb"));
        assertNotNull(stand.await("/fc?id=7&ts=", 5000));

        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setDeviceId("860000000000001");
        stand.clear();
        page.startLocalServer("http://logs.example/fc?id=7");
        assertEquals("f && f ({\"error\":0,\"cuid\":\"" + Codec.encode("860000000000001") + "\",\"secret\":1});",
                get("/getcuid?callback=f&secret=1"));
        assertNotNull(stand.await("/fc?id=7&ts=", 5000)); // a beacon per hit
    }

    private static String get(String path) throws Exception {
        for (int i = 0; ; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + SdkInfo.serverPort + path).openConnection();
                try (InputStream in = c.getInputStream()) {
                    assertEquals("text/javascript", c.getContentType());
                    return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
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
