package com.baidu.mobads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    /**
     * AdView refuses with SecurityException when any of these is missing. Other tests grant the
     * same set.
     */
    public static final String[] PERMISSIONS = { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Listener callbacks in the order they arrived.
     */
    private final List<String> heard = new ArrayList<String>();
    private Activity activity;
    private FrameLayout parent;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
    }

    /** A banner made the way an app makes it, with a listener that writes what it hears. */
    static AdView banner(Activity activity, final List<String> heard) {
        AdView adView = new AdView(activity);
        adView.setListener(new AdViewListener() {
            public void onAdReady(AdView v) { heard.add("ready"); }
            public void onAdShow() { heard.add("show"); }
            public void onAdClick() { heard.add("click"); }
            public void onAdSwitch() { heard.add("switch"); }
            public void onAdFailed(String reason) { heard.add("failed " + reason); }
            public void onVideoStart() { heard.add("video start"); }
            public void onVideoFinish() { heard.add("video finish"); }
        });
        return adView;
    }

    /** Adds a banner the way an app does and returns the bridge its ad page gets. */
    private JsInterface addBanner() {
        AdView adView = banner(activity, heard);
        parent.addView(adView);
        // Lets work posted while attaching run before the bridge is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (JsInterface) shadowOf(adView.getDelegate()).getJavascriptInterface("MobadsSdk");
    }

    private AdView adView() {
        return (AdView) parent.getChildAt(0);
    }

    @Test
    public void bannerLoadsThePageAndShowsWhatThePageReports() {
        JsInterface page = addBanner();
        assertEquals("https://ads.example/ads/index.htm", shadowOf(adView().getDelegate()).getLastLoadedUrl());
        // The banner stays hidden until the page reports an ad to show.
        assertEquals(View.INVISIBLE, adView().getVisibility());

        page.onInited(true);
        page.onAdReady();
        page.onAdShow();
        page.onAdSwitch();
        page.onAdClick();
        // Page calls are posted to the main thread, so nothing changes until the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, adView().getVisibility());
        // Showing the ad also tells the page to play.
        assertTrue(shadowOf(adView().getDelegate()).getLastLoadedUrl().contains("Interface.play()"));

        page.onAdFailed("no ad");
        shadowOf(Looper.getMainLooper()).idle();
        // After a failure, the banner undoes an app setting it VISIBLE again.
        adView().setVisibility(View.INVISIBLE);
        adView().setVisibility(View.VISIBLE);
        assertEquals(View.INVISIBLE, adView().getVisibility());
        // onInited never reaches the listener, and the other calls arrive in the order the page
        // made them.
        assertEquals("[ready, show, switch, click, failed no ad]", heard.toString());
    }

    @Test
    public void bannerKeptHiddenStaysHiddenAndPausedWhenItsWindowShows() {
        JsInterface page = addBanner();
        page.onInited(true);
        page.onAdFailed("no ad");
        shadowOf(Looper.getMainLooper()).idle();
        // A window becoming visible does not unhide a failed banner. The page is told to pause
        // instead.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        assertEquals(View.INVISIBLE, adView().getVisibility());
        assertTrue(shadowOf(adView().getDelegate()).getLastLoadedUrl().contains("Interface.pause()"));
    }

    @Test
    public void oneBannerPerActivityWithListenerAndPermissions() {
        addBanner();
        try {
            // Only one AdView is allowed per activity.
            new AdView(activity);
            fail("second AdView");
        } catch (SecurityException expected) {
        }
        // A fresh activity, so the one-per-activity rule cannot hide the null-listener check.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            new AdView(other).setListener(null);
            fail("null listener");
        } catch (IllegalArgumentException expected) {
        }
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        try {
            // Again a fresh activity, so the missing permission is the only cause left.
            new AdView(Robolectric.buildActivity(Activity.class).setup().get());
            fail("missing permission");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void bannerStaysHiddenUnderHiddenAncestorOrWithoutNetwork() {
        JsInterface page = addBanner();
        // A hidden ancestor keeps show from taking effect, and the listener hears nothing.
        parent.setVisibility(View.INVISIBLE);
        page.onAdShow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, adView().getVisibility());

        parent.setVisibility(View.VISIBLE);
        // With no active network, show is ignored as well.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page.onAdShow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, adView().getVisibility());
        assertEquals("[]", heard.toString());
    }
}
