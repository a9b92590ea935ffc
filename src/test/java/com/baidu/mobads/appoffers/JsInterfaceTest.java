package com.baidu.mobads.appoffers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.baidu.mobads.appoffers.util.HttpHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Exercises the page bridge of the offers wall, which is registered under the name MobadsSdk.
 */
@RunWith(RobolectricTestRunner.class)
public class JsInterfaceTest {

    static final String APK = "application/vnd.android.package-archive";

    private static JsInterface bridge(OffersActivity activity) {
        return (JsInterface) shadowOf(activity.getWebview()).getJavascriptInterface("MobadsSdk");
    }

    @Test
    public void creditWithTheSameSignTwiceAddsThePointsOnce() {
        OffersActivity activity = OffersActivityTest.wall();
        JsInterface js = bridge(activity);
        // A repeated sign counts as a duplicate: the second call returns false and the total stays
        // at 25.
        String sign = "order-" + System.nanoTime();
        assertTrue(js.addPoints(sign, System.currentTimeMillis(), 25));
        assertFalse(js.addPoints(sign, System.currentTimeMillis(), 25));
        assertEquals(25, js.getPoints());
    }

    @Test
    public void aDownloadedOfferAppIsInstalledAndCreditedOnceOnPackageAdded() throws Exception {
        final byte[] apk = new byte[5000];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", APK);
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", APK);
            // Clears the static receiver so this test's activity registers a fresh one.
            InstallReceiver.instance = null;
            OffersActivity activity = OffersActivityTest.wall();
            JsInterface js = bridge(activity);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/offer.apk";

            js.download(url, "Offer", "com.offer.app", 30);
            shadowOf(Looper.getMainLooper()).idle();
            Field field = AppDownloader.class.getDeclaredField("webView");
            field.setAccessible(true);
            // The downloader's WebView never loads anything under Robolectric, so the test fires
            // its download listener directly.
            WebView page = (WebView) field.get(js.downloads.get(url));
            shadowOf(page).getDownloadListener().onDownloadStart(url, "ua", "", APK, apk.length);
            // Waits at most 200 × 50 ms = 10 s for 100 percent.
            for (int i = 0; i < 200 && js.getProgress(url) != 100; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            // The APK is cached under urlToKey(url) plus ".apk", and the install intent points at
            // that file.
            File file = new File(AppDownloader.getCacheDir(), HttpHelper.urlToKey(url) + ".apk");
            assertEquals(apk.length, file.length());
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Uri.fromFile(file), install.getData());
            assertEquals(APK, install.getType());

            // Two PACKAGE_ADDED broadcasts for the same package credit 30 once, not 60.
            for (int i = 0; i < 2; i++) {
                activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.offer.app")));
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(30, js.getPoints());
        } finally {
            server.stop(0);
        }
    }
}
