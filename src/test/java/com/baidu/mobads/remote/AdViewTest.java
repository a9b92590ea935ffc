package com.baidu.mobads.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.baidu.mobads.AdManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StandInServer;

/**
 * Each test builds a fresh Activity whose content is one FrameLayout; ShadowPageWebView records
 * the URLs each ad view loads, so assertions read the last one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class AdViewTest {
    static final String PAGE = "https://mobads.baidu.com/ads/index.htm";

    final List<String> heard = new ArrayList<String>();
    /**
     * Records the "method" string of every message the view sends to the app, in order; returning
     * true marks the message handled.
     */
    final Handler.Callback host = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            heard.add(msg.getData().getString("method"));
            return true;
        }
    };
    Activity activity;
    FrameLayout parent;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // The permission list comes from the other AdViewTest, in com.baidu.mobads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(com.baidu.mobads.AdViewTest.PERMISSIONS);
        // getConfs reports this id as SN, as the banner test checks.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("860000000000001");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
        // The window manager shows the app's window; Robolectric leaves it GONE.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    }

    /** Feeds one mobads:// call to the view's WebViewClient, as its page sends it. */
    static void page(AdView view, String call) {
        AdContainer c = view.getAdContainer();
        shadowOf(c).getWebViewClient().onLoadResource(c, "mobads://" + call);
        // Work the view posts to the main looper has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String loaded(AdView view) {
        return shadowOf(view.getAdContainer()).getLastLoadedUrl();
    }

    /** The system's layout call: Robolectric's WebView keeps no frame, so it never reports a change itself. */
    public static void layOut(AdView view) {
        // changed=true with a 320x48 frame, the usual banner size.
        view.getAdContainer().onLayout(true, 0, 0, 320, 48);
    }

    @Test
    public void bannerLoadsOnLayoutAndAnswersItsPage() {
        AdView.setAppSid("sid8");
        AdView.setAppSec("sec8");
        AdView banner = new AdView(activity, null, false, 0);
        banner.setListener(host);
        // A banner (size 0) under a visible parent loads nothing until its first layout.
        assertNull(loaded(banner));
        parent.addView(banner);
        layOut(banner);
        assertEquals(PAGE, loaded(banner));
        assertSame(banner, AdView.getInstance(activity));

        // onInited has to come first: before it the page's setVisibility is refused.
        page(banner, "onInited?{\"inited\":true}");
        page(banner, "setVisibility?{\"v\":0}");
        assertEquals(View.VISIBLE, banner.getVisibility());
        page(banner, "onAdShow");
        page(banner, "onAdClick");
        page(banner, "onAdSwitch");
        page(banner, "onAdFailed?{\"failCode\":3}");
        // A call whose JSON does not parse and an unknown method reach the app as nothing. Only
        // the four calls above are heard, with a single onAdFailed.
        page(banner, "onAdFailed?{bad");
        page(banner, "nothing?");
        assertEquals("[onAdShow, onAdClick, onAdSwitch, onAdFailed]", heard.toString());

        page(banner, "getConfs?{\"token\":\"cf\"}");
        String confs = loaded(banner);
        // The answer goes back as a javascript: URL that fires the page's token. Its JSON is sent
        // escaped, so every quote inside reads as \" and the expected fragments carry the
        // backslashes.
        assertTrue(confs, confs.startsWith("javascript:(function(){baidu.mobads.U.natFireEvent('cf','{"));
        for (String conf : new String[] { "APPSID\\\":\\\"sid8", "APPSEC\\\":\\\"sec8", "PACK\\\":\\\"com.example.host",
                "AP\\\":false", "SN\\\":\\\"860000000000001" }) {
            assertTrue(conf, confs.contains(conf));
        }

        // One AdView per context: a second one in the same context throws SecurityException while
        // the first is registered.
        try {
            new AdView(activity, null, false, 0);
            fail("a second AdView in one context");
        } catch (SecurityException expected) {
        }
        // Removal detaches the view from its parent and clears the context's registration.
        AdView.removeInstance(activity, banner);
        assertNull(banner.getParent());
        assertNull(AdView.getInstance(activity));
    }

    /** Interstitial, icon and video-preload sizes load their page at once; a banner under a GONE parent on attach. */
    @Test
    public void preloadedSizesLoadAtOnce() {
        for (int size : new int[] { 5, 6, -2 }) {
            AdView view = new AdView(activity, null, false, size);
            assertEquals(PAGE, loaded(view));
            AdView.removeInstance(activity, view);
        }
        FrameLayout gone = new FrameLayout(activity);
        gone.setVisibility(View.GONE);
        parent.addView(gone);
        AdView hidden = new AdView(activity, null, false, 0);
        gone.addView(hidden);
        assertEquals(PAGE, loaded(hidden));
    }

    /** The page's show request is refused before onInited, and for a splash under 100 px. */
    @Test
    public void showIsRefusedWhileNotInitedOrTooSmall() {
        AdView banner = new AdView(activity, null, false, 0);
        parent.addView(banner);
        layOut(banner);
        page(banner, "setVisibility?{\"v\":0}");
        assertNotEquals(View.VISIBLE, banner.getVisibility());
        page(banner, "onInited?{\"inited\":true}");
        page(banner, "setVisibility?{\"v\":0}");
        assertEquals(View.VISIBLE, banner.getVisibility());
        AdView.removeInstance(activity, banner);

        FrameLayout small = new FrameLayout(activity);
        // 80x80, below the 100 px a splash needs.
        parent.addView(small, new FrameLayout.LayoutParams(80, 80));
        new SplashAd(activity, small, host, null);
        AdView splash = (AdView) small.getChildAt(0);
        layOut(splash);
        page(splash, "onInited?{\"inited\":true}");
        page(splash, "setVisibility?{\"v\":0}");
        // hasSpam names the refusal reason.
        assertEquals("tooSmall", splash.hasSpam());
        assertNotEquals(View.VISIBLE, splash.getVisibility());
    }

    @Test
    public void splashFillsItsParentAndReportsToTheApp() {
        new SplashAd(activity, parent, host, null);
        AdView splash = (AdView) parent.getChildAt(0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().height);
        layOut(splash);
        assertEquals(PAGE, loaded(splash));
        page(splash, "onInited?{\"inited\":true}");
        page(splash, "setVisibility?{\"v\":0}");
        assertEquals(View.VISIBLE, splash.getVisibility());
        page(splash, "onAdShow");
        page(splash, "onAdClick");
        // A splash adds onSplashAdPresent right after onAdShow.
        assertEquals("[onAdShow, onSplashAdPresent, onAdClick]", heard.toString());
    }

    /** The bridge serves only the host of the page the view loaded: another site shown in the view gets no config. */
    @Test
    public void bridgeAnswersOnlyTheLoadedPagesHost() {
        AdView banner = new AdView(activity, null, false, 0);
        layOut(banner);
        // After this, the view's page is on another host, so getConfs gets no answer and the last
        // loaded URL is unchanged.
        banner.getAdContainer().loadUrl("http://lp.example/page");
        page(banner, "getConfs?{\"token\":\"cf\"}");
        assertEquals("http://lp.example/page", loaded(banner));
    }

    /** A full-screen page (type 1) follows its own host's links in the view and opens another host's outside. */
    @Test
    public void inViewLinkToAnotherHostOpensOutside() {
        AdContainer full = AdView.create(activity, "https://rm.example/page", 1).getAdContainer();
        WebViewClient client = shadowOf(full).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(full, "https://rm.example/next"));
        assertTrue(client.shouldOverrideUrlLoading(full, "http://lp.example/x"));
        // The other host's link leaves as an Activity start with the URL as its data.
        assertEquals("http://lp.example/x", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void averageColourUnderTheAdIsKeptForTheActivity() {
        parent.setBackgroundColor(Color.rgb(0x33, 0x66, 0x99));
        // Running the looper lets layout give the parent its window position before
        // getLocationInWindow reads it.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        parent.getLocationInWindow(at);
        // A rect in window coordinates, 20 px tall, from the parent's top. A plain rgb(0x33, 0x66,
        // 0x99) fill averages to "ff336699": hex ARGB with full alpha.
        String colour = AdManager.getAverageColor(activity, new Rect(0, at[1], 100, at[1] + 20));
        assertEquals("ff336699", colour);
        // The result is also stored under the Activity's toString().
        assertEquals(colour, AdView.getAvgColor(activity.toString()));
        // A rect with a negative top gives null.
        assertNull(AdManager.getAverageColor(activity, new Rect(0, -5, 100, 20)));
    }
}
