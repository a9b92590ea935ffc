package com.baidu.mobads.remote.turnplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mobads.AppActivity;
import com.baidu.mobads.remote.AdView;
import com.baidu.mobads.remote.App2Activity;
import com.baidu.mobads.remote.IconsAd;
import com.baidu.mobads.remote.InnerIntersitial;
import com.baidu.mobads.remote.JsInterface;
import com.baidu.mobads.remote.cache.ActionBarView;
import com.baidu.mobads.remote.util.AdWebView;
import com.baidu.mobads.util.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TurnplateIconTest {
    private StandInServer server;
    private HttpServer images;
    private String img;
    private Activity activity;
    private JsInterface page;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = StandInServer.start();
        server.clear();
        // Port 0 gives a free port. Every path gets the same PNG, so each icon URL downloads.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", ex -> {
            byte[] png = getClass().getResourceAsStream("/res/floating_add_png").readAllBytes();
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        images.start();
        img = "http://127.0.0.1:" + images.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The app's icon ad, with its own icon and close drawables: its page's bridge. */
    private void iconAd() {
        new IconsAd(activity, new int[] { android.R.drawable.ic_menu_add, android.R.drawable.ic_delete }).loadAd(activity);
        page = AdView.getInstance(activity).getAdContainer().getJsInterface();
    }

    /** A banner 300 px down the app's screen: its page's bridge. */
    private AdView banner() {
        FrameLayout content = new FrameLayout(activity);
        AdView banner = new AdView(activity, null, false, 0);
        // -1 is MATCH_PARENT: a full-width banner 50 px tall, 300 px from the top.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, 50);
        lp.topMargin = 300;
        content.addView(banner, lp);
        activity.setContentView(content);
        // Lets layout and posted work run before positions are read.
        idle();
        page = banner.getAdContainer().getJsInterface();
        return banner;
    }

    @After
    public void tearDown() {
        images.stop(0);
        ((ViewGroup) activity.getWindow().getDecorView()).removeAllViews(); // the entry icons detach
    }

    /** The page hands over its icon ads (a landing page and an app) and the stats URL. */
    private void feed(String from) throws Exception {
        // Two ads: id 11 with act 1 opens a landing page, id 12 with act 2 is the app
        // com.example.app. "top" 30 places the floating icon.
        page.updateIcons("{\"dataLogUrl\":\"http://stats.example/icons?type={type}\",\"from\":\"" + from
                + "\",\"top\":30,\"ad\":[{\"id\":11,\"act\":1,\"icon\":\"" + img + "/lp.png\",\"tit\":\"Landing\","
                + "\"desc\":\"\",\"url\":\"http://lp.example/page\"},{\"id\":12,\"act\":2,\"icon\":\"" + img
                + "/app.png\",\"tit\":\"Some App\",\"desc\":\"\",\"adid\":12,\"pk\":\"com.example.app\",\"url\":"
                + "\"http://dl.example/app.apk\",\"originUrl\":\"http://dl.example/app.apk\"}]}");
        idle();
        // Polls the updating flag for up to 200 × 50 ms = 10 s, then idles again so the icons it
        // posted are shown.
        for (int i = 0; i < 200 && TurnplateIcon.getInstance(activity).updating; i++) {
            Thread.sleep(50);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a request to the stand-in whose URL matches. */
    private void sent(Predicate<String> match) throws InterruptedException {
        // Polls for up to 100 × 50 ms = 5 s before failing with every request sent so far.
        for (int i = 0; i < 100; i++) {
            for (StandInServer.Request r : server.requests()) {
                if (match.test(r.uri.toString())) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not sent; sent: " + server.requests());
    }

    /** Waits for the stat whose URL holds every part. */
    private void stat(String... parts) throws InterruptedException {
        // Stats go to dataLogUrl with {type} filled in, hence the prefix match.
        sent(u -> u.startsWith("http://stats.example/icons?") && Arrays.stream(parts).allMatch(u::contains));
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        // Depth first, in child order: the first match is returned, and null if none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private <T> T onScreen(Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    static void touch(View v, int action, double x, double y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) x, (float) y, 0));
    }

    static void tap(View v, double x, double y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    private static TurnplateDialog openWheel() {
        TurnplateDialog wheel = (TurnplateDialog) ShadowDialog.getLatestDialog();
        assertTrue(wheel.isShowing());
        return wheel;
    }

    private static int[] at(View v) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        return loc;
    }

    @Test
    public void updateIconsDownloadsTheIconsAndShowsTheFloatingIcon() throws Exception {
        iconAd();
        feed("icon_duli");
        // The icon is saved under a name made from its URL, with .png added.
        String name = Utils.urlToFileName(img + "/app.png") + ".png";
        assertTrue(new File(Environment.getExternalStorageDirectory(), "bddownload/icons/" + name).length() > 0);
        TurnplateIcon icon = TurnplateIcon.getInstance(activity);
        assertEquals("Some App", icon.adList.get(1).title);
        assertEquals(4, icon.regularList.size()); // the built-in fallback apps
        View floating = onScreen(TurnplateIcon.IconView.class);
        // The window here is 470 px tall, and top 30 puts the icon 30% down: 470 × 30 / 100 = 141.
        assertEquals(470 * 30 / 100, at(floating)[1]);
        assertEquals(android.R.drawable.ic_menu_add, ((TurnplateIcon.IconView) floating).state.resId);
        stat("type=340&", "from=icon_duli", "tag=update_ok");
    }

    /** An update without ads leaves the next update its turn: that one shows the floating icon. */
    @Test
    public void updateWithoutAdsLetsTheNextUpdateShowTheIcon() throws Exception {
        iconAd();
        page.updateIcons("{\"from\":\"icon_duli\",\"ad\":[]}");
        feed("icon_duli");
        assertTrue(onScreen(TurnplateIcon.IconView.class) != null);
    }

    @Test
    public void entryIconsShowBesideTheBannerAndOpenTheWheel() throws Exception {
        AdView banner = banner();
        feed("");
        int[] b = at(banner);
        page.showIcons("more", "{\"tag\":\"t2\"}");
        page.showIcons("rtop", "{\"tag\":\"t2\"}");
        page.showIcons("inter", "{\"tag\":\"t2\",\"top\":20}");
        page.showIcons("icon", "{\"tag\":\"t2\",\"top\":150}");
        idle();
        View more = onScreen(TurnplateIcon.IconViewForJC.class);
        View rtop = onScreen(TurnplateIcon.IconViewForRT.class);
        View inter = onScreen(TurnplateIcon.IconViewForInter.class);
        View icon = onScreen(TurnplateIcon.IconView.class);
        assertEquals(b[1], at(more)[1] + more.getHeight()); // above the banner, at its left
        assertEquals(b[0], at(more)[0]);
        assertEquals(b[1], at(rtop)[1] + rtop.getHeight()); // above its right end
        assertEquals(b[0] + banner.getWidth(), at(rtop)[0] + rtop.getWidth());
        assertEquals(320, at(inter)[0] + inter.getWidth()); // right edge, 20% down
        assertEquals(470 * 20 / 100, at(inter)[1]);
        assertEquals(320, at(icon)[0] + icon.getWidth()); // top >= 100: right edge, (150-100)% down
        assertEquals(470 / 2, at(icon)[1]);
        for (String from : new String[] { "more", "rtop", "inter", "icon" }) {
            // Showing an entry icon logs type 340, and opening the wheel logs type 35.
            stat("type=340&", "from=" + from + "&", "tag=t2");
        }
        more.performClick();
        openWheel().dismiss();
        rtop.performClick();
        openWheel().dismiss();
        tap(icon, 290, 250);
        openWheel().dismiss();
        for (String from : new String[] { "more", "rtop", "icon" }) {
            stat("type=35&", "from=" + from + "&", "tag=t2");
        }
        int left = inter.getLeft(), top = inter.getTop();
        touch(inter, MotionEvent.ACTION_DOWN, 300, 100);
        touch(inter, MotionEvent.ACTION_MOVE, 250, 140);
        touch(inter, MotionEvent.ACTION_UP, 250, 140);
        // The drag moved by (250 - 300, 140 - 100) = (-50, +40), and the view moves by the same
        // amount.
        assertEquals(left - 50, inter.getLeft());
        assertEquals(top + 40, inter.getTop());
        top = icon.getTop();
        touch(icon, MotionEvent.ACTION_DOWN, 300, 250);
        touch(icon, MotionEvent.ACTION_MOVE, 300, 200);
        touch(icon, MotionEvent.ACTION_UP, 300, 200);
        // The floating icon follows only the vertical part of the drag: 200 - 250 = -50.
        assertEquals(top - 50, icon.getTop());

        page.updateIcons("{\"from\":\"inter\"}"); // handed to the interstitial, whose page then shows an ad
        idle();
        InnerIntersitial inners = InnerIntersitial.getInstance(activity);
        AdView ad = ReflectionHelpers.getField(inners.getInterStruct(inners.getActivityKey(activity)), "adView");
        shadowOf(ad.getAdContainer()).getWebViewClient().onLoadResource(ad.getAdContainer(), "mobads://onAdShow");
        idle();
        tap(inter, 260, 150);
        // Tapping the interstitial icon shows the ad's container on the Activity's own window.
        assertEquals(activity.getWindow().getDecorView(), ((View) ad.getParent()).getParent());
    }

    /** The landing page's "more" button opens the wheel from the host Activity. */
    private TurnplateCircleView wheelFromLandingPage() {
        // The landing page, hosted by AppActivity.
        Intent intent = new Intent().setClassName(activity, "com.baidu.mobads.AppActivity")
                .putExtra("remote_activity", App2Activity.class.getName()).putExtra("curl", "http://lp.example/a");
        host = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        ((ViewGroup) find(host.getWindow().getDecorView(), ActionBarView.class)).getChildAt(2).performClick();
        // Child 2 of the action bar is the "more" button.
        return find(openWheel().getWindow().getDecorView(), TurnplateCircleView.class);
    }

    /** Taps the wheel where its item number i first stood: at -67 + 45 i degrees, 100 px around (0, 160). */
    private static void tapItem(View wheel, int i) {
        double a = Math.toRadians(-67 + 45 * i);
        // For i = 0: cos(-67°) ≈ 0.391 and sin(-67°) ≈ -0.921, so the tap lands near (39, 68).
        tap(wheel, 100 * Math.cos(a), 160 + 100 * Math.sin(a));
    }

    @Test
    public void landingPageMoreOpensTheWheelWhoseItemsOpenTheirAds() throws Exception {
        banner();
        feed("");
        TurnplateCircleView wheel = wheelFromLandingPage();
        // Two server ads, then the four fallback apps.
        assertEquals(6, wheel.icons.size()); // the server's ads, then the fallback apps
        assertEquals("Landing", wheel.icons.get(0).title);
        tapItem(wheel, 0);
        Intent lp = shadowOf(host).getNextStartedActivity();
        assertEquals(App2Activity.class.getName(), lp.getStringExtra("remote_activity"));
        assertEquals("http://lp.example/page", lp.getStringExtra("curl"));
        stat("type=36&", "adid=11&", "from=lp_icon");

        wheel = wheelFromLandingPage();
        double a = Math.toRadians(30.5), b = Math.toRadians(-15.5); // drag 45 degrees back
        // The down and a first move fall on the same point, before the drag starts.
        touch(wheel, MotionEvent.ACTION_DOWN, 100 * Math.cos(a), 160 + 100 * Math.sin(a));
        touch(wheel, MotionEvent.ACTION_MOVE, 100 * Math.cos(a), 160 + 100 * Math.sin(a));
        touch(wheel, MotionEvent.ACTION_MOVE, 100 * Math.cos(b), 160 + 100 * Math.sin(b));
        touch(wheel, MotionEvent.ACTION_UP, 100 * Math.cos(b), 160 + 100 * Math.sin(b));
        tapItem(wheel, 0); // the app now stands there: it downloads
        stat("type=36&", "adid=12&", "state=0");
    }

    @Test
    public void installedAppsOpenWithTheirFeeLogAndDoneAppsLeaveTheWheel() throws Exception {
        banner();
        feed("");
        activity.getSharedPreferences("__sdk_remote_dl", 0).edit().putString("pkgs",
                "{\"com.example.app\":{\"dl\":3,\"is\":0},\"com.example.game\":{\"dl\":3,\"is\":1}}").commit();
        ComponentName main = new ComponentName("com.example.app", "com.example.app.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        for (String other : new String[] { "com.example.game", "com.example.shopping" }) { // installed, counted / not ours
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName(other, other + ".Main"));
        }
        TurnplateCircleView wheel = wheelFromLandingPage();
        // Two fewer than the six that the same feed gives above.
        assertEquals(4, wheel.icons.size());
        assertEquals(TurnplateIcon.Ad.STATE_INSTALLED, wheel.icons.get(1).installState);
        tapItem(wheel, 1);
        assertEquals(main, shadowOf(host).getNextStartedActivity().getComponent());
        // The fee log is a request to the ad's originUrl exactly.
        sent("http://dl.example/app.apk"::equals); // the fee log
        stat("type=36&", "adid=12&", "state=2");
    }

    @Test
    public void webMorePanelShowsOverTheActivityUntilClosedOrBack() throws Exception {
        banner();
        feed("");
        // The panel opens twice, closed first by its page's bridge and then by the back key. The
        // second pass shows it opens again once closed.
        for (int i = 0; i < 2; i++) {
            page.showIcons("adserv", "{\"tag\":\"t4\",\"style\":\"leftbar\"}");
            idle();
            // The panel is added as the decor view's second child.
            AdWebView panel = (AdWebView) ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(1);
            String url = shadowOf(panel).getLastLoadedUrl();
            assertTrue(url, url.startsWith("https://adserver.example/ads/more.html?from=adserv&"));
            assertTrue(url.endsWith("&style=leftbar&tag=t4"));
            if (i == 0) {
                ((TurnplateIcon.MyJsInterface) shadowOf(panel).getJavascriptInterface("MobadsSdk")).close();
                idle();
            } else {
                // the back key, as the web view's delegate hands it to its key listener (Robolectric's has none)
                View.OnKeyListener keys = ReflectionHelpers.getField(
                        ReflectionHelpers.callInstanceMethod(panel, "getListenerInfo"), "mOnKeyListener");
                keys.onKey(panel, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            // Either way of closing detaches the panel.
            assertNull(panel.getParent());
        }
        stat("type=35&", "from=adserv", "tag=t4");
    }
}
