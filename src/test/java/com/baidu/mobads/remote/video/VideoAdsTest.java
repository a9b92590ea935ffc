package com.baidu.mobads.remote.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.baidu.mobads.AppActivity;
import com.baidu.mobads.VideoAd;
import com.baidu.mobads.remote.AdContainer;
import com.baidu.mobads.remote.AdView;
import com.baidu.mobads.remote.AdViewTest;
import com.baidu.mobads.remote.App2Activity;
import com.baidu.mobads.remote.FileServer;
import com.baidu.mobads.remote.JsInterface;
import com.baidu.mobads.util.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Each test gets its own local media server, activity and AdView, so the cache files, the messages
 * heard and the requests served never carry over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {

    private final List<String> heard = new ArrayList<String>();
    private final List<String> served = new ArrayList<String>();
    private HttpServer media;
    private String base;
    private Activity activity;
    private AdView adView;
    private AdContainer container;
    private JsInterface page;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; base is built from the port actually bound.
        media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/", exchange -> {
            served.add(exchange.getRequestURI().getPath());
            // Any path starting with "/missing" gets a 404 with no body (-1 length); every other
            // path gets 200 with the same 4 bytes.
            boolean found = !exchange.getRequestURI().getPath().startsWith("/missing");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 4 : -1);
            exchange.getResponseBody().write(found ? new byte[] { 1, 2, 3, 4 } : new byte[0]);
            exchange.close();
        });
        media.start();
        base = "http://127.0.0.1:" + media.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(com.baidu.mobads.AdViewTest.PERMISSIONS);
        // StatFs on the data directory reports 100000 blocks total, free and available, not
        // Robolectric's default of none.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // VideoService keeps the first app context for the process; each test is a new app.
        Field appContext = VideoService.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(VideoService.getInstance(activity), null);
        adView = new AdView(activity, null, false, 0);
        AdViewTest.layOut(adView);
        container = adView.getAdContainer();
        // Only the "method" name of each message is kept, so tests can compare the exact order of
        // callbacks.
        container.setMessageCallback(msg -> heard.add(msg.getData().getString("method")));
        page = container.getJsInterface();
    }

    @After
    public void tearDown() {
        media.stop(0);
        // volumeEnabled is static, so it is reset here or it would leak into later tests.
        VideoContainer.volumeEnabled = false;
    }

    private String ad(String pic) {
        // Both the video and the picture URLs point at the local server; a pic path starting with
        // "/missing" makes the picture download fail.
        return "{\"id\":\"v1\",\"type\":\"video\",\"vurl\":\"" + base + "/v.mp4\",\"w_picurl\":\"" + base + pic
                + "\",\"curl\":\"http://lp.example/v1\",\"clklogurl\":\"http://log.example/v1\",\"phone\":\"\",\"brand\":\"Acme\"}";
    }

    /**
     * The download runs in the background: this polls up to 100 × 50 ms = 5 s, and getVideoAd
     * gives null if the ad never became valid.
     */
    private VideoAd cache(String json) throws Exception {
        boolean cached = page.cacheVideo(json);
        for (int i = 0; i < 100 && !VideoService.getInstance(activity).isVideoAdValid(json); i++) {
            Thread.sleep(50);
        }
        assertFalse(cached);
        return VideoService.getInstance(activity).getVideoAd(json);
    }

    private File cacheFile(String path) {
        // The cache file name comes from the full URL, port included, so it changes with every
        // server.
        return new File(activity.getFilesDir(), Utils.urlToFileName(base + path));
    }

    /**
     * Makes a file of the given length without writing it, with a modification time in ms since
     * the epoch, to stand in for an old cache entry.
     */
    private static File sized(File dir, String name, long length, long modified) throws Exception {
        File file = new File(dir, name);
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.setLength(length);
        out.close();
        file.setLastModified(modified);
        return file;
    }

    private void idle(long millis) throws Exception {
        Thread.sleep(50); // the countdown timer ticks on its own thread
        // The main looper is paused; this advances its clock by millis so posted ticks and delays
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pageCachesVideoAndPictureTrimmingOldestFirst() throws Exception {
        // Only "__sdk_" files are trimmed, oldest first: the 4 MB one (mtime 1000000) goes, the 3
        // MB one (mtime 2000000) stays, and "other" stays although it is larger and older.
        File dir = activity.getFilesDir();
        File oldest = sized(dir, "__sdk_old", 4000000, 1000000L);
        File newer = sized(dir, "__sdk_newer", 3000000, 2000000L);
        File other = sized(dir, "other", 7000000, 0L);
        assertNull(VideoService.getInstance(activity).getVideoAd(ad("/p.png")));

        VideoAd videoAd = cache(ad("/p.png"));
        assertEquals(cacheFile("/v.mp4").getPath(), videoAd.getVideoUrl());
        assertTrue(cacheFile("/p.png").exists());
        assertFalse(oldest.exists());
        assertTrue(newer.exists() && other.exists());

        cacheFile("/p.png").delete(); // a "video" ad needs its picture too
        assertFalse(VideoService.getInstance(activity).isVideoAdValid(ad("/p.png")));
    }

    @Test
    public void failedPictureDownloadDropsTheVideoToo() throws Exception {
        page.cacheVideo(ad("/missing.png"));
        // Waits up to 5 s until the picture was requested and the already fetched video file is
        // gone again.
        for (int i = 0; i < 100 && (!served.contains("/missing.png") || cacheFile("/v.mp4").exists()); i++) {
            Thread.sleep(50);
        }
        assertTrue(served.contains("/v.mp4"));
        assertFalse(cacheFile("/v.mp4").exists());
        assertNull(VideoService.getInstance(activity).getVideoAd(ad("/missing.png")));
    }

    private VideoContainer playFullScreen() throws Exception {
        VideoAd videoAd = cache(ad("/p.png"));
        assertTrue(page.playVideo(ad("/p.png"), 0));
        idle(0);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The player is the first child of the view added last to the decor view.
        VideoContainer layer = (VideoContainer) ((ViewGroup) decor.getChildAt(decor.getChildCount() - 1)).getChildAt(0);
        ShadowVideoView video = shadowOf(layer.videoView);
        assertEquals(videoAd.getVideoUrl(), video.getVideoPath());
        // The shadow never prepares by itself: a 10000 ms duration makes the countdown show "10",
        // and calling onPrepared by hand starts playback.
        video.setDuration(10000);
        video.getOnPreparedListener().onPrepared(null);
        return layer;
    }

    @Test
    public void fullScreenVideoCountsDownThenClosesAndReports() throws Exception {
        // Passes the page's onInited message to the WebViewClient, as the loaded page would.
        shadowOf(container).getWebViewClient().onLoadResource(container, "mobads://onInited?{\"inited\":true}");
        VideoContainer.volumeEnabled = true; // the app allows the volume button
        VideoContainer layer = playFullScreen();
        VideoAdView full = layer.parentContainer;
        layer.volumeButtonLayout.performClick();
        // Stream 3 is AudioManager.STREAM_MUSIC; the volume button mutes it.
        assertEquals(0, ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(3));
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        idle(500);
        FileServer.waitFor(() -> layer.timeCountView.getText().toString().contains("10")); // the timer's tick
        // Back is consumed while the video plays; volume keys are passed on.
        assertTrue(full.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(full.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        // The close button is only created once autoHideSeconds have passed.
        assertNull(layer.closeButtonLayout);
        idle(VideoContainer.autoHideSeconds * 1000);
        layer.closeButtonLayout.performClick();
        assertNull(full.getParent());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String js = shadowOf(container).getLastLoadedUrl();
        // The report arrives as JavaScript with JSON escaped inside a string, hence the escaped
        // quotes.
        assertTrue(js, js.contains("onActionFinish") && js.contains("\\\"close\\\":1"));
        assertEquals("[onVideoStart, onVideoFinish]", heard.toString());
    }

    @Test
    public void touchOpensTheLandingPageAndReturnEndsTheVideo() throws Exception {
        shadowOf(container).getWebViewClient().onLoadResource(container, "mobads://onInited?{\"inited\":true}");
        VideoContainer layer = playFullScreen();
        // A touch down at (5, 5) on the video opens the landing page in AppActivity.
        layer.videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(App2Activity.class.getName(), intent.getStringExtra("remote_activity"));
        assertEquals("http://lp.example/v1", intent.getStringExtra("curl"));

        layer.parentContainer.dispatchWindowVisibilityChanged(View.VISIBLE); // back from the page
        assertNull(layer.parentContainer.getParent());
        assertTrue(shadowOf(container).getLastLoadedUrl().contains("\\\"click\\\":1"));
        assertEquals("[onVideoStart, onVideoFinish]", heard.toString());
    }

    /**
     * The player is built as the first child of the float view, but it only gets its video path
     * after being laid out and idled.
     */
    private VideoContainer2 embed(int type, VideoAd videoAd) {
        VideoFloatView view = new VideoFloatView(activity, type, videoAd, 480, 270, adView);
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        parent.addView(view, new FrameLayout.LayoutParams(480, 270));
        shadowOf(Looper.getMainLooper()).idle();
        VideoContainer2 player = (VideoContainer2) view.getChildAt(0);
        assertEquals(videoAd.getVideoUrl(), shadowOf(player.videoView).getVideoPath());
        shadowOf(player.videoView).getOnPreparedListener().onPrepared(null);
        return player;
    }

    @Test
    public void switchVideoClosesToItsEndFrameReplaysAndFinishes() throws Exception {
        // Type 4 builds a VideoSwitchContainer; closing shows its end frame instead of removing
        // it.
        VideoSwitchContainer player = (VideoSwitchContainer) embed(4, cache(ad("/p.png")));
        player.closeWrapper.performClick();
        assertEquals(View.VISIBLE, player.replayContainer.getVisibility());
        String js = shadowOf(container).getLastLoadedUrl();
        assertTrue(js, js.contains("onVideoPlayEnd") && js.contains("\\\"close\\\":1"));

        player.replayButton.performClick();
        assertEquals(View.GONE, player.replayContainer.getVisibility());
        ShadowVideoView video = shadowOf(player.videoView);
        video.getOnPreparedListener().onPrepared(null);
        // Robolectric shadows MediaPlayer, so a new instance can be passed to the listener.
        video.getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(View.VISIBLE, player.replayContainer.getVisibility());
        assertTrue(shadowOf(container).getLastLoadedUrl().contains("\\\"complete\\\":1"));
        assertEquals("[onVideoStart, onVideoClickClose, onVideoClickReplay, onVideoStart, onVideoFinish]",
                heard.toString());
    }

    /** The app leaves while the video prepares and comes back: its end frame replays it. */
    @Test
    public void switchVideoHiddenBeforeItStartedReplaysFromItsEndFrame() throws Exception {
        VideoFloatView view = new VideoFloatView(activity, 4, cache(ad("/p.png")), 480, 270, adView);
        VideoSwitchContainer player = (VideoSwitchContainer) view.getChildAt(0);
        // The view is hidden and shown again before onPrepared ever ran.
        view.dispatchWindowVisibilityChanged(View.GONE);
        view.dispatchWindowVisibilityChanged(View.VISIBLE);
        player.replayContainer.performClick();
        shadowOf(player.videoView).getOnPreparedListener().onPrepared(null);
        assertEquals(View.VISIBLE, player.videoWrapper.getVisibility());
    }

    @Test
    public void interstitialVideoMutesAndSearchesTheBrand() throws Exception {
        VideoContainer2 player = embed(2, cache(ad("/p.png")));
        // A click on the top layer mutes the music stream.
        player.topLayer.performClick();
        assertEquals(0, ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(3));
        shadowOf(player.videoView).getOnCompletionListener().onCompletion(new MediaPlayer());
        player.relayVideo(); // played again: the brand strip stays in front
        player.videoWrapper.getChildAt(player.videoWrapper.getChildCount() - 1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://m.baidu.com/s?word=Acme++++", intent.getStringExtra("curl"));
    }

    @Test
    public void pauseVideoRefusesSmallSizesAndReportsErrors() throws Exception {
        VideoAd videoAd = cache(ad("/p.png"));
        try {
            // 119 × 90 is refused with this exact message.
            new VideoFloatView(activity, 3, videoAd, 119, 90, adView);
            fail("119x90");
        } catch (Exception expected) {
            assertEquals("width/height is not enough", expected.getMessage());
        }
        try {
            // Type 1 is not accepted by VideoFloatView.
            new VideoFloatView(activity, 1, videoAd, 480, 270, adView);
            fail("type 1");
        } catch (IllegalArgumentException expected) {
        }
        VideoContainer2 player = embed(3, videoAd);
        // An error with what = 1 hides the player and reports "error":1 to the page.
        shadowOf(player.videoView).getOnErrorListener().onError(null, 1, 0);
        assertEquals(View.GONE, player.container.getVisibility());
        assertTrue(shadowOf(container).getLastLoadedUrl().contains("\\\"error\\\":1"));
        assertEquals("[onVideoStart, onVideoError]", heard.toString());
    }
}
