package com.baidu.mobads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays a video ad end to end. A loopback HTTP server supplies the video bytes, and heard records
 * the banner's listener events in order.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
    private final List<String> heard = new ArrayList<String>();
    private HttpServer server;
    private Activity activity;
    private AdView adView;
    private JsInterface page;
    private String ad;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port. The ad JSON then reads the real port back
        // from the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The declared length has to equal the 3000 bytes written, or the client sees a short
            // body.
            exchange.sendResponseHeaders(200, 3000);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
        server.start();
        // vurl has spaces on both sides, and preloading must still succeed with them.
        ad = "{\"id\":\"v1\",\"curl\":\"http://ads.example/lp\",\"clklogurl\":\"http://ads.example/clk\",\"vurl\":\" http://127.0.0.1:"
                + server.getAddress().getPort() + "/v.mp4 \",\"phone\":\"\",\"type\":\"video\",\"w_picurl\":\"\"}";
        // The service is the app's singleton: it takes this test's app.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(VideoService.class, "instance"), "appContext", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AdViewTest.PERMISSIONS);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adView = AdViewTest.banner(activity, heard);
        activity.setContentView(adView);
        page = adView.getDelegate().getJsInterface();
        page.onInited(true);
        // Runs what onInited posted to the main thread, so the page is ready before any test call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void preload(boolean wifi) throws Exception {
        // Only the availability flag differs between the two cases; the state is CONNECTED either
        // way.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, wifi, NetworkInfo.State.CONNECTED));
        page.preloadVideo(ad);
        // The download runs off the main thread. This waits at most 40 × 50 ms = 2 s and does not
        // fail on its own, so callers assert readiness themselves.
        for (int i = 0; i < 40 && !page.isVideoReady(ad); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void videoAdPlaysOverTheActivityOpensItsLandingPageAndReportsItsLog() throws Exception {
        preload(true);
        assertTrue(page.playVideo(ad));
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        VideoView video = decor.findViewById(64455);
        // The container is the video view's grandparent.
        VideoContainer container = (VideoContainer) video.getParent().getParent();
        assertEquals("[video start]", heard.toString());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        shadowOf(video).setDuration(15000);
        // A Robolectric VideoView never prepares by itself. Calling the listener is what starts
        // playback and the countdown.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // Waits at most 100 × 20 ms = 2 s for the first tick.
        for (int i = 0; i < 100 && container.countdownText.getText().toString().trim().isEmpty(); i++) {
            Thread.sleep(20); // the countdown ticks on its own timer thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Non-breaking spaces become plain spaces before comparing. The 15000 ms duration reads as
        // 15 seconds.
        assertEquals("广告剩余 15 秒", container.countdownText.getText().toString().replace('\u00a0', ' ').trim());
        // There is no close button at the start. It appears within 5 s of main-looper time, inside
        // videoWrapper.
        assertNull(container.closeButton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(container.videoWrapper, container.closeButton.getParent());

        // Back is consumed while the ad plays and does not finish the activity.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        long now = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName() + " http://ads.example/lp",
                landing.getComponent().getClassName() + " " + landing.getStringExtra("curl"));

        // The landing page hides the activity's window; the log goes to the page. Then the user comes back.
        decor.dispatchWindowVisibilityChanged(View.GONE);
        JSONObject log = actionLog();
        // show and click are 1 each, and close, complete and error are 0 while the page is only
        // hidden.
        assertEquals("1 1 0 0 0 4 http://ads.example/clk video", log.get("show") + " " + log.get("click") + " "
                + log.get("close") + " " + log.get("complete") + " " + log.get("error") + " " + log.get("act") + " "
                + log.get("rawUrl") + " " + log.get("adType"));
        // Coming back visible ends the ad: the finish event fires and the video view is removed.
        decor.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertEquals("[video start, video finish]", heard.toString());
        assertNull(decor.findViewById(64455));
    }

    /** The click log the page got last, through its onActionFinish. */
    private JSONObject actionLog() throws Exception {
        String js = shadowOf(adView.getDelegate()).getLastLoadedUrl();
        String prefix = "javascript:(function(){baidu.mobads.Interface.onActionFinish('";
        assertTrue(js, js.startsWith(prefix));
        // Drops the prefix and a fixed 7-character tail, then removes one level of backslash
        // escaping, so \" becomes ".
        return new JSONObject(js.substring(prefix.length(), js.length() - 7).replaceAll("\\\\(.)", "$1"));
    }

    /** Plays the cached ad; returns its video view, prepared. */
    private VideoView play() throws Exception {
        preload(true);
        assertTrue(page.playVideo(ad));
        shadowOf(Looper.getMainLooper()).idle();
        VideoView video = activity.getWindow().getDecorView().findViewById(64455);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        return video;
    }

    @Test
    public void aTapWithoutNetworkKeepsPlayingAndLeavingLogsTheClose() throws Exception {
        VideoView video = play();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // With both network entries cleared there is no network. The tap must still count as a
        // click.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        long now = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE);
        // Hiding the window after the tap logs the close as well.
        assertEquals("1 1", actionLog().get("click") + " " + actionLog().get("close"));
    }

    @Test
    public void aFullScreenActivityWithOtherFlagsStaysFullScreenAfterTheAd() throws Exception {
        // These flags are set before the ad. After completion FULLSCREEN must still be present, so
        // the ad must not clear what the activity already had.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        shadowOf(play()).getOnCompletionListener().onCompletion(null);
        assertEquals("[video start, video finish]", heard.toString());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void videoIsNotCachedOffWifi() throws Exception {
        // With wifi unavailable nothing is cached, and playVideo refuses.
        preload(false);
        assertFalse(page.isVideoReady(ad));
        assertFalse(page.playVideo(ad));
    }
}
