package com.baidu.mobads.remote;

import static com.baidu.mobads.remote.AdViewTest.PAGE;
import static com.baidu.mobads.remote.AdViewTest.loaded;
import static com.baidu.mobads.remote.AdViewTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.turnplate.TurnplateIcon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/** The ads that a remote page puts over the Activity: interstitial, icon entry and float view. */
@RunWith(RobolectricTestRunner.class)
public class OverlayAdsTest {
    Activity activity;
    ViewGroup decor;

    @Before
    public void setUp() throws Exception {
        // Started before any ad is built, so the pages the ads load are served from the first
        // request on.
        StandInServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(com.baidu.mobads.AdViewTest.PERMISSIONS);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        decor = (ViewGroup) activity.getWindow().getDecorView();
    }

    @Test
    public void interstitialPreloadsShowsCentredAndGoesWhenDismissed() {
        InnerIntersitial inner = InnerIntersitial.getInstance(activity);
        inner.updateAds(activity, "{}");
        AdView ad = inner.getInterStruct(inner.getActivityKey(activity)).adView;
        assertEquals(PAGE, loaded(ad));
        // A loaded page alone is not ready; readiness waits for the page's onInited with inited
        // true and then onAdShow.
        assertFalse(inner.isInterAdsReady(activity));
        page(ad, "onInited?{\"inited\":true}");
        page(ad, "onAdShow");
        assertTrue(inner.isInterAdsReady(activity));

        inner.showAds(activity);
        // The ad is shown inside its own frame on the decor view, and dismissal detaches both the
        // ad and the frame.
        ViewGroup frame = (ViewGroup) ad.getParent();
        assertSame(decor, frame.getParent());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ad.getLayoutParams();
        // The ad is a square at 80% of the shorter window side: a 480x800 window gives 384x384.
        int side = (int) (0.8 * Math.min(AdManager.getWindowWidth(activity), AdManager.getWindowHeight(activity)));
        assertEquals(side + "x" + side, lp.width + "x" + lp.height);
        assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.CENTER_IN_PARENT]);

        ad.getAdContainer().getJsInterface().closePage();
        // closePage takes effect through the main looper, so it is idled before the views are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ad.getParent());
        assertNull(frame.getParent());
        // Once dismissed, the interstitial is no longer ready.
        assertFalse(inner.isInterAdsReady(activity));
    }

    @Test
    public void iconAdShowsItsEntryUntilRemoved() {
        IconsAd icons = new IconsAd(activity);
        icons.loadAd(activity);
        AdView view = AdView.getInstance(activity);
        assertEquals(PAGE, loaded(view));
        // The entry is added after the decor's existing children, so it is read at index before.
        int before = decor.getChildCount();
        view.getAdContainer().getJsInterface().showIcons("icon", "{\"top\":30}");
        // showIcons adds the entry through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, decor.getChildCount());
        ViewGroup entry = (ViewGroup) decor.getChildAt(before);
        assertTrue(entry.getChildAt(0) instanceof TurnplateIcon.IconView);

        icons.removeAd(activity);
        assertNull(entry.getParent());
    }

    @Test
    public void floatViewShowsAndRemovesAnAdAndPreloadsAVideoPage() {
        MultiFuncService service = MultiFuncService.getInstance(activity);
        AdView banner = new AdView(activity, null, false, 0);
        service.showInFloatView(activity, banner, new Rect(10, 20, 260, 70));
        ViewGroup mask = (ViewGroup) banner.getParent();
        assertSame(decor, mask.getParent());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        // The Rect gives the margins from left and top and the size from the differences: 260 - 10
        // = 250 wide, 70 - 20 = 50 high.
        assertEquals("10 20 250 50", lp.leftMargin + " " + lp.topMargin + " " + lp.width + " " + lp.height);
        service.removeFromFloatView(activity, banner);
        assertNull(mask.getParent());

        // The banner is dropped from AdView's instances first, so getInstance below reads the view
        // that holds the video page.
        AdView.removeInstance(activity, banner);
        service.videoPreLoad(activity, "http://mobads.baidu.com/ads/video.htm");
        assertEquals("http://mobads.baidu.com/ads/video.htm", loaded(AdView.getInstance(activity)));
    }

    /** The float view takes the same ad again, while shown and after it was removed. */
    @Test
    public void floatViewShowsTheSameAdAgain() {
        MultiFuncService service = MultiFuncService.getInstance(activity);
        AdView banner = new AdView(activity, null, false, 0);
        Rect rect = new Rect(10, 20, 260, 70);
        service.showInFloatView(activity, banner, rect);
        ViewGroup first = (ViewGroup) banner.getParent();
        // Showing an ad that is already shown moves it into a new mask and detaches the old one.
        service.showInFloatView(activity, banner, rect);
        assertNull(first.getParent());
        assertSame(decor, banner.getParent().getParent());
        service.removeFromFloatView(activity, banner);
        // After removal the same ad can be shown again.
        service.showInFloatView(activity, banner, rect);
        assertSame(decor, banner.getParent().getParent());
    }
}
