package com.baidu.mobads.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.mobads.AppActivity;
import com.baidu.mobads.remote.util.AdWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StandInServer;

/**
 * Landing pages opened from an ad run as App2Activity inside AppActivity. StandInServer records
 * the requests they send.
 */
@RunWith(RobolectricTestRunner.class)
public class App2ActivityTest {
    private StandInServer server;
    private Activity app;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // Cleared so that await() only matches requests sent during this test.
        server.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(com.baidu.mobads.AdViewTest.PERMISSIONS);
        app = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The ad page asks for its landing page in the app; the host Activity runs it. */
    private ActivityController<AppActivity> open(String action) {
        // setActionUrl starts AppActivity; its intent is replayed into a real host Activity.
        new AdView(app, null, false, 0).getAdContainer().getJsInterface().setActionUrl(action, false);
        return Robolectric.buildActivity(AppActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private static App2Activity page(ActivityController<AppActivity> host) {
        // AppActivity keeps the page it runs in its "remote" field.
        return ReflectionHelpers.getField(host.get(), "remote");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void landingPageWithTabsOverlayIconBarAndStats() throws Exception {
        ActivityController<AppActivity> host = open("{\"act\":1,\"url\":\"http://lp.example/ad\",\"inapp\":true,\"keyword\":\"shoes\"}");
        App2Activity lp = page(host);
        AdWebView first = lp.curWebview;
        assertEquals("http://lp.example/ad", shadowOf(first).getLastLoadedUrl());

        // the loading overlay stays until the page is loaded (progress is 0..100)
        View overlay = ((ViewGroup) first.getParent()).getChildAt(2);
        WebChromeClient chrome = shadowOf(first).getWebChromeClient();
        // 60 of 100: the overlay must stay.
        chrome.onProgressChanged(first, 60);
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        chrome.onProgressChanged(first, 100);
        idle();
        assertEquals(View.GONE, overlay.getVisibility());

        WebViewClient client = shadowOf(first).getWebViewClient();
        client.onPageStarted(first, "http://lp.example/ad", null);
        client.onPageFinished(first, "http://lp.example/ad");
        // Page start and finish each send a stat request, types 37 and 38; await gives each up to
        // 5 s.
        assertNotNull(server.await("dz.zb?type=37&", 5000));
        assertNotNull(server.await("dz.zb?type=38&", 5000));

        // bookmark: a notification that reopens the page
        lp.navBar.getChildAt(0).performClick();
        Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        Intent reopen = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(App2Activity.class.getName(), reopen.getStringExtra("remote_activity"));
        assertEquals("http://lp.example/ad", reopen.getStringExtra("curl"));
        lp.navBar.getChildAt(2).performClick(); // more: the icon wheel (TurnplateIconTest opens it from here)

        // a clicked link opens a tab; closing it shows the first again
        View.OnTouchListener touch = shadowOf(first).getOnTouchListener();
        // A down/up touch marks the next navigation as the user's. The link below then opens a
        // second tab, not a load in the same view.
        touch.onTouch(first, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        touch.onTouch(first, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        client.shouldOverrideUrlLoading(first, "http://lp.example/next");
        assertEquals(2, lp.tabBar.getTabCount());
        assertEquals("http://lp.example/next", shadowOf(lp.curWebview).getLastLoadedUrl());
        ViewGroup tabs = (ViewGroup) lp.tabBar.getChildAt(0);
        ((ViewGroup) tabs.getChildAt(1)).getChildAt(1).performClick();
        idle();
        assertEquals(first, lp.curWebview);

        // search: the keyword's search in a new tab (the user touched the page)
        lp.navBar.getChildAt(4).performClick();
        idle();
        // The "keyword" of the action URL becomes the wd parameter.
        assertEquals("http://www.baidu.com/s?wd=shoes", shadowOf(lp.curWebview).getLastLoadedUrl());

        // audio, video and other schemes go to the system
        client.shouldOverrideUrlLoading(first, "http://lp.example/a.mp3");
        assertEquals("audio/*", shadowOf(host.get()).getNextStartedActivity().getType());
        client.shouldOverrideUrlLoading(first, "http://lp.example/v.mp4");
        assertEquals("video/*", shadowOf(host.get()).getNextStartedActivity().getType());
        client.shouldOverrideUrlLoading(first, "tel:10086");
        assertEquals("tel:10086", shadowOf(host.get()).getNextStartedActivity().getDataString());

        // close: the page ends and reports its clicks
        lp.navBar.getChildAt(6).performClick();
        assertTrue(host.get().isFinishing());
        host.destroy();
        String report = server.await("obj=close", 5000).uri.toString();
        // %2C is an encoded comma. Nav buttons 0, 2, 4 and 6 were each clicked once, giving
        // 1,1,1,1, and clicks=1 counts the one touched link.
        assertTrue(report, report.contains("&actionBarClks=1%2C1%2C1%2C1&") && report.contains("&clicks=1&"));
    }

    @Test
    public void labelModeTakesTheAdsKeysFromTheNavigationService() throws Exception {
        ActivityController<AppActivity> host = open("{\"act\":1,\"url\":\"http://lp.example/ad\",\"inapp\":true,\"adid\":\"77\"}");
        App2Activity lp = page(host);
        // An adid makes the page ask the navigation service for its tab labels.
        assertNotNull(server.await("lpnavi.php?adid=77", 5000));
        // The bar appears only once that answer is handled, so the looper runs while waiting.
        FileServer.waitFor(() -> lp.navBar.getVisibility() == View.VISIBLE);
        ViewGroup third = (ViewGroup) lp.navBar.getChildAt(4);
        assertEquals("77-3", ((TextView) third.getChildAt(0)).getText().toString());
        third.performClick();
        idle();
        assertEquals("http://lp.example/77/3", shadowOf(lp.curWebview).getLastLoadedUrl());

        // closing the last tab ends the page
        ViewGroup tabs = (ViewGroup) lp.tabBar.getChildAt(0);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        idle();
        assertTrue(host.get().isFinishing());
        host.destroy();
        // Ending by closing the last tab sends a tabC report rather than the close report.
        assertNotNull(server.await("obj=tabC", 5000));
    }
}
