package com.baidu.mobads.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobad.feeds.XAdNativeResponse;
import com.baidu.mobads.utils.VideoCacheUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FeedPortraitVideoViewTest {

    private final List<String> heard = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private HttpServer media;
    private String base;
    private StandInServer logs;
    private Activity activity;
    private FeedPortraitVideoView view;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 × 8 PNG is served for every path, so image ads decode and the width check can
        // expect 8.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        media.start();
        base = "http://127.0.0.1:" + media.getAddress().getPort();
        logs = StandInServer.start();
        logs.clear();
        // Records each new player's shadow, so players.get(0) is the first one the view creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity = Robolectric.setupActivity(Activity.class);
        view = new FeedPortraitVideoView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 600));
        view.setFeedPortraitListener(new IFeedPortraitListener() {
            public void playCompletion() { heard.add("completion"); }
            public void playError() { heard.add("error"); }
            public void playRenderingStart() { heard.add("rendering"); }
        });
    }

    @After
    public void tearDown() {
        media.stop(0);
    }

    /**
     * The type value also names the field holding the media URL. download chooses the end frame's
     * first button label.
     */
    private XAdNativeResponse ad(String type, String url, boolean download) throws Exception {
        return new XAdNativeResponse(new JSONObject().put("type", type).put(type, url).put("download", download)
                .put("click", "http://landing.example/ad1").put("impression", new org.json.JSONArray().put("http://imp.example/show?id=ad1"))
                .put("log", new JSONObject().put("id", "ad1")));
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private TextView endFrameButton(int index) {
        // Child 1 is the end frame: button 0 is the click action, button 1 is replay.
        return (TextView) ((ViewGroup) view.getChildAt(1)).getChildAt(index);
    }

    @Test
    public void videoAdPlaysThenShowsEndFrameThatClicksAndReplays() throws Exception {
        String url = base + "/ad.mp4";
        // A 3000 ms clip with no preparation delay. Rendering start comes at 50 ms, so idling 100
        // ms passes it.
        MediaInfo info = new MediaInfo(3000, 0);
        info.scheduleInfoAtOffset(50, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);

        view.setAdData(ad("video", url, true));
        idleFor(100);
        assertTrue(view.isPlaying());
        assertEquals("rendering", heard.get(0));
        assertNotNull(logs.await("type=play_start", 5000));
        assertNotNull(logs.await("id=ad1", 5000));
        assertNotNull(logs.await("imp.example/show?id=ad1", 5000));

        view.pause();
        assertFalse(view.isPlaying());
        view.resume();
        view.setVideoMute(true);
        assertTrue(view.isPlaying());
        // Muting sets the player's volume to 0.
        assertEquals(0f, players.get(0).getLeftVolume(), 0f);

        // Idling the full 3000 ms reaches the end, which shows the end frame and fires completion.
        idleFor(3000);
        assertTrue(view.isShowEndFrame());
        assertEquals("completion", heard.get(heard.size() - 1));
        assertNotNull(logs.await("type=play_completion", 5000));
        assertEquals("立即下载", endFrameButton(0).getText().toString());
        endFrameButton(0).performClick();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("http://landing.example/ad1", intent.getDataString());

        endFrameButton(1).performClick();
        idleFor(100);
        assertFalse(view.isShowEndFrame());
        assertTrue(view.isPlaying());
        view.stop();
        assertFalse(view.isPlaying());
        // stop releases the player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void cachedVideoIsPlayedAndAnErrorShowsTheDetailEndFrame() throws Exception {
        String url = base + "/cached.mp4";
        // An empty file at the cache path is enough for the view to play it instead of the URL.
        // The media info is registered under that file path.
        File cached = new File(VideoCacheUtils.getCacheDir(activity) + VideoCacheUtils.getFileName(url));
        new FileOutputStream(cached).close();
        MediaInfo info = new MediaInfo(3000, 0);
        // The error comes at 500 ms, inside the 1000 ms idled below.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), info);

        view.setAdData(ad("video", url, false));
        idleFor(1000);
        assertEquals(DataSource.toDataSource(cached.getPath()), players.get(0).getDataSource());
        assertTrue(view.isShowEndFrame());
        assertEquals("[error]", heard.toString());
        assertEquals("查看详情", endFrameButton(0).getText().toString());
        assertNotNull(logs.await("type=play_error", 5000));
    }

    @Test
    public void imageAdShowsTheImageAndRecordsTheImpression() throws Exception {
        view.setAdData(ad("image", base + "/ad.png", false));
        assertNotNull(logs.await("imp.example/show?id=ad1", 5000));
        ImageView image = (ImageView) view.getChildAt(0);
        // The image loads off the main thread. This polls for up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(8, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void aSecondImageAdReplacesTheFirstImage() throws Exception {
        view.setAdData(ad("image", base + "/ad.png", false));
        view.setAdData(ad("image", base + "/ad2.png", false));
        // A second image ad replaces the first, leaving one child.
        assertEquals(1, view.getChildCount());
    }
}
