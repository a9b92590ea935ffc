package com.baidu.mobads.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.AppActivity;
import com.baidu.mobads.remote.util.SdkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteLogTest {
    private StandInServer stand;

    @Before
    public void setUp() throws Exception {
        stand = StandInServer.start();
        // Cleared so await sees only this test's requests.
        stand.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(com.baidu.mobads.AdViewTest.PERMISSIONS);
    }

    private Uri awaitLog(String part) throws Exception {
        // Waits up to 5000 ms for a request whose URI contains part; null if none comes.
        StandInServer.Request r = stand.await(part, 5000);
        assertTrue("no " + part + " in " + stand.requests(), r != null);
        // Parsed as an Android Uri to read the query parameters.
        return Uri.parse(r.uri.toString());
    }

    /** The page reports its ad starts loading: AdInfoReporter sends the type-25 log. */
    @Test
    public void pageStartLoadSendsTheAdInfoLog() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        AdView adView = new AdView(app, null, false, 0);
        ((JsInterface) shadowOf(adView.getAdContainer()).getJavascriptInterface("MobadsSdk")).startLoad("banner 1");

        Uri log = awaitLog("type=25");
        assertEquals("/dz.zb", log.getPath());
        assertEquals("banner 1", log.getQueryParameter("info"));
        assertEquals(AdManager.getAppId(app), log.getQueryParameter("appsid"));
        assertEquals("android_" + SdkInfo.version, log.getQueryParameter("v"));
        assertEquals(app.getClass().getName(), log.getQueryParameter("activity"));
        assertTrue(log.getQueryParameter("vd").length() > 0);
    }

    /** The download manager screen, opened from a download's notification, logs its opening and its closing. */
    @Test
    public void downloadManagerScreenSendsItsLogs() throws Exception {
        // The flag is static and outlives a test, so it is reset before the screen is built.
        CancelDLActivity.active = false;
        // remote_activity names the screen the host runs; the other extras reach it as its input.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class)
                .putExtra("remote_activity", CancelDLActivity.class.getName()).putExtra("appsid", "sid9")
                .putExtra("dlPkg", "com.example.game").putExtra("adList", "{\"ad\":[]}").putExtra("from", "notif");
        AppActivity host = Robolectric.buildActivity(AppActivity.class, intent).setup().get();

        // The opening log carries the intent's from value; the closing one sends from=endMgrPage
        // with the same type 43.
        Uri open = awaitLog("from=notif");
        assertEquals("43", open.getQueryParameter("type"));
        assertEquals("sid9", open.getQueryParameter("appsid"));
        assertEquals("com.example.game", open.getQueryParameter("pkg"));
        host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("43", awaitLog("from=endMgrPage").getQueryParameter("type"));
    }
}
