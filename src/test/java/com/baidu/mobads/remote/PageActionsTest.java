package com.baidu.mobads.remote;

import static com.baidu.mobads.remote.AdViewTest.layOut;
import static com.baidu.mobads.remote.AdViewTest.loaded;
import static com.baidu.mobads.remote.AdViewTest.page;
import static com.baidu.mobads.remote.FileServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.baidu.mobads.remote.download.AdListPrefHelper;
import com.baidu.mobads.remote.download.DLPrefsHelper;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PageActionsTest {
    Activity activity;
    AdView banner;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(com.baidu.mobads.AdViewTest.PERMISSIONS);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner = new AdView(activity, null, false, 0);
        layOut(banner);
    }

    /** setActionUrl as the page sends it: {"jsonPar": action JSON}. */
    Intent act(String action) throws Exception {
        // The action JSON goes in as a string value, so its quotes are escaped inside the outer
        // JSON.
        page(banner, "setActionUrl?" + new JSONObject().put("jsonPar", action));
        // Each call consumes the next started intent; null when the action started no Activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void actionsOpenTheirIntentOrStartTheDownload() throws Exception {
        // Acts 8, 32 and 16 open their sms, tel and mailto URLs; act 1 with inapp false opens the
        // URL with ACTION_VIEW.
        assertEquals("sms:10086", act("{\"act\":8,\"url\":\"sms:10086\",\"inapp\":true}").getDataString());
        assertEquals("tel:10086", act("{\"act\":32,\"url\":\"tel:10086\",\"inapp\":true}").getDataString());
        assertEquals("mailto:a@b.example", act("{\"act\":16,\"url\":\"mailto:a@b.example\",\"inapp\":true}").getDataString());
        Intent browser = act("{\"act\":1,\"url\":\"http://lp.example/x\",\"inapp\":false}");
        assertEquals(Intent.ACTION_VIEW + " http://lp.example/x", browser.getAction() + " " + browser.getDataString());

        String ad = "{\"originalUrl\":\"http://orig.example/game\",\"tit\":\"Game\"}";
        // Act 2 starts a download: it shows the start toast and stores adJson under the package
        // named by pk.
        act(new JSONObject().put("act", 2).put("url", "http://dl.example/game.apk").put("inapp", true).put("pk", "com.example.game")
                .put("title", "Game").put("adid", 7).put("originUrl", "").put("dlTunnel", 1).put("adJson", ad).toString());
        assertEquals(DownloaderTask.DOWNLOAD_START_DESC, ShadowToast.getTextOfLatestToast());
        assertEquals("Game", AdListPrefHelper.getAdFromPkg(activity, "com.example.game").optString("tit"));

        // With that app's download under way, the page asks for its unfinished ads by original URL.
        DLPrefsHelper.saveDownloadStatus(activity, "com.example.game", 1, 7, "http://dl.example/game.apk", "g.apk", "Game",
                100, false, false, 0, 1, false, 0, 0);
        // The keys are original URLs, as in adJson's originalUrl.
        banner.getAdContainer().getJsInterface().getUnfinishAds("un", "{\"http://orig.example/game\":2}");
        // The answer is loaded through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The event data is JSON with each / written as \/, then quoted again into the JS string,
        // so each quote appears as \" and each slash as \\/.
        assertTrue(loaded(banner), loaded(banner).contains("natFireEvent('un','{\\\"http:\\\\/\\\\/orig.example\\\\/game\\\":[")
                && loaded(banner).contains("Game"));
    }

    @Test
    public void openAppStartsTheInstalledAppAndInvokeAnswersWithoutAPatch() throws Exception {
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(game, launcher);
        JsInterface js = banner.getAdContainer().getJsInterface();
        js.openApp("{\"pk\":\"com.example.game\"}");
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());

        // With no patch present, invoke still answers its callback, with empty data.
        js.invoke("com.baidu.mobads.patch.ExtraQuery", "sendActivation", "{}", "inv");
        // The answer arrives asynchronously; String.valueOf guards a null URL while polling.
        waitFor(() -> String.valueOf(loaded(banner)).contains("'inv'"));
        assertEquals("javascript:(function(){baidu.mobads.U.natFireEvent('inv','');})()", loaded(banner));
    }

    @Test
    public void patchIsKeptOnlyWhenItsMd5Matches() throws Exception {
        FileServer server = new FileServer();
        String url = server.url("p.apk");
        StringBuilder md5 = new StringBuilder();
        // The token must equal the file's MD5 as lowercase hex, two digits per byte.
        for (byte b : MessageDigest.getInstance("MD5").digest(server.file)) {
            md5.append(String.format("%02x", b));
        }
        File kept = new File(activity.getFilesDir(), "__pasys.apk");
        try {
            // A token that does not match the MD5 leaves no patch file.
            updatePatch(new JSONObject().put("v", 3).put("token", "0badc0de").put("url", url));
            assertFalse(kept.exists());
            updatePatch(new JSONObject().put("v", 3).put("token", md5).put("url", url));
            assertEquals(server.file.length, kept.length());
        } finally {
            // Stopped even when an assertion fails, so the port is released for later tests.
            server.stop();
        }
    }

    void updatePatch(JSONObject call) throws Exception {
        page(banner, "updatePatch?" + call);
        // Waits until no config update is in progress, whether the patch was kept or dropped.
        waitFor(() -> !JsInterface.confsInProgress.get(), false);
    }
}
