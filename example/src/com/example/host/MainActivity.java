package com.example.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adsmogo.offers.adapters.BaiDuOfferAdapter;
import com.adsmogo.offers.obj.Offer;
import com.baidu.location.LocServiceMode;
import com.baidu.location.LocationClient;
import com.baidu.location.ReceiveListener;
import com.baidu.mobad.feeds.XAdNativeResponse;
import com.baidu.mobads.AdManager;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.baidu.mobads.AppActivity;
import com.baidu.mobads.VideoAd;
import com.baidu.mobads.action.BaiduAction;
import com.baidu.mobads.appoffers.OffersManager;
import com.baidu.mobads.appoffers.PointsChangeListener;
import com.baidu.mobads.command.browser.OutsideBrowserCommand;
import com.baidu.mobads.component.FeedPortraitVideoView;
import com.baidu.mobads.remote.IconsAd;
import com.baidu.mobads.remote.InnerIntersitial;
import com.baidu.mobads.remote.SplashAd;
import com.baidu.mobads.remote.video.VideoFloatView;
import com.baidu.mobads.remote.video.VideoService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The example host app: the code an app developer writes to use the SDK. */
public class MainActivity extends Activity {
    /** What each step gave back, printed by the launcher. */
    public final List<String> results = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The steps run in this order on the main thread. Entries added by listeners and posted
        // callbacks can land in results after the step lines.
        results.add("started");
        feedAd();
        offersWall();
        showBanner();
        action();
        remoteAds();
        locateAndBrowse();
        videoAds();
    }

    /** A feed ad (as the ad server describes it) in the portrait feed view, and a page opened in the browser. */
    private void feedAd() {
        FeedPortraitVideoView feed = new FeedPortraitVideoView(this);
        // The feed is full width and 600 px tall, since LayoutParams sizes are in pixels.
        addContentView(feed, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        try {
            feed.setAdData(new XAdNativeResponse(new JSONObject("{\"type\":\"image\",\"image\":\"http://cdn.example/feed.png\","
                    + "\"click\":\"http://ads.example/landing\",\"impression\":[\"http://stats.example/imp?id=feed1\"]}")));
            results.add("feed image ad shown, end frame: " + feed.isShowEndFrame());
        } catch (JSONException e) {
            results.add("feed ad: " + e);
        }
        new OutsideBrowserCommand(this::getApplicationContext, null, null, "http://ads.example/landing").execute();
        results.add("outside browser asked to open http://ads.example/landing");
    }

    /** The offers wall: configure it, keep points, open the wall. */
    private void offersWall() {
        OffersManager.setAppSid("example-sid");
        OffersManager.setAppSec("example-sec");
        OffersManager.setAppChannel("example-channel");
        OffersManager.setPointsChangeListener(new PointsChangeListener() {
            @Override
            public void onPointsChanged(int points) {
                results.add("offers: points changed to " + points);
            }
        });
        // These make a net change of +70 points. If both apply before getPoints, the balance
        // printed below is 70 above the starting balance.
        OffersManager.addPoints(this, 100);
        OffersManager.subPoints(this, 30);
        results.add("offers: balance " + OffersManager.getPoints(this) + " " + OffersManager.getCurrencyName(this));
        OffersManager.showOffers(this);
        results.add("offers: showOffers called");

        // The same wall through the AdsMogo mediation SDK's adapter (the SDK itself is a stand-in here).
        Offer offer = new Offer();
        // The adapter's constructor calls setAppSid and setAppSec again with AppID and AppSEC.
        // These must therefore match the values set above, or they replace them.
        offer.key = "{\"AppID\":\"example-sid\",\"AppSEC\":\"example-sec\"}";
        BaiDuOfferAdapter adapter = new BaiDuOfferAdapter(this, offer);
        adapter.showOffer(this);
        // The adapter ignores currency type 0 and returns 0 when reading the points fails.
        results.add("offers adapter: wall opened, points " + adapter.getPoints(this, 0));
    }

    /** A banner: the ad page it loads shows it and reports to the listener (ad id and secret: meta-data). */
    private void showBanner() {
        AdView adView = new AdView(this);
        adView.setListener(new AdViewListener() {
            public void onAdReady(AdView v) { results.add("banner: ad ready"); }
            public void onAdShow() { results.add("banner: ad shown"); }
            public void onAdClick() { results.add("banner: ad clicked"); }
            public void onAdSwitch() { results.add("banner: ad switched"); }
            public void onAdFailed(String reason) { results.add("banner: ad failed " + reason); }
            public void onVideoStart() { results.add("banner: video started"); }
            public void onVideoFinish() { results.add("banner: video finished"); }
        });
        addContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        results.add("banner: AdView added, loading its ad page; "
                + (adView.getVisibility() == AdView.VISIBLE ? "shown" : "hidden until the page shows an ad"));
    }

    /** Conversion tracking: consent, activation interval and a custom action. */
    private void action() {
        results.add("action init: " + HostApplication.actionInitResult);
        BaiduAction.setPrivacyStatus(1); // after the user agreed to the privacy policy
        BaiduAction.setActivateInterval(this, 7);
        try {
            BaiduAction.logAction("REGISTER", new JSONObject().put("outer_action_id", "order-1"));
            results.add("action logged: REGISTER");
        } catch (JSONException e) {
            results.add("action failed: " + e);
        }
    }

    /** 002's remote ad views: each reports its page's events to the app's Handler.Callback. */
    private void remoteAds() {
        // ArrayList.add returns true, and "|| true" keeps the callback returning true, so every
        // message counts as handled.
        Handler.Callback listener = msg -> results.add("remote: " + msg.getData().getString("method")) || true;
        FrameLayout splashFrame = new FrameLayout(this);
        addContentView(splashFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        new SplashAd(this, splashFrame, listener, null);
        // This expects SplashAd to have added exactly one child to splashFrame.
        results.add("remote splash: fills its frame: " + (splashFrame.getChildCount() == 1));
        // The splash is done (its page sends onAdDismissed): one remote AdView per Activity, so release it.
        com.baidu.mobads.remote.AdView.removeInstance(this, com.baidu.mobads.remote.AdView.getInstance(this));

        IconsAd icons = new IconsAd(this);
        icons.loadAd(this);
        results.add("remote icon ad: loading its page: " + (com.baidu.mobads.remote.AdView.getInstance(this) != null));
        icons.removeAd(this); // the app no longer wants the icon entry
        // This is released before the remote banner below is built, so that banner becomes the
        // instance videoAds later gets from getInstance.
        com.baidu.mobads.remote.AdView.removeInstance(this, com.baidu.mobads.remote.AdView.getInstance(this));

        com.baidu.mobads.remote.AdView banner = new com.baidu.mobads.remote.AdView(this, null, false, 0);
        banner.setListener(listener);
        addContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        results.add("remote banner: added, hidden until its page shows an ad");

        InnerIntersitial.getInstance(this).updateAds(this, "{}");
        results.add("remote interstitial: preloading, ready " + InnerIntersitial.getInstance(this).isInterAdsReady(this));
        // The measurement is posted so it runs after the banner is laid out, since width and
        // height read 0 before then. Example: a banner at (0, 600) that is 480 by 75 px gives
        // Rect(0, 600, 480, 675).
        banner.post(() -> {
            int[] at = new int[2];
            banner.getLocationInWindow(at);
            results.add("remote banner: colour around it " + AdManager.getAverageColor(this,
                    new Rect(at[0], at[1], at[0] + banner.getWidth(), at[1] + banner.getHeight())));
        });
    }

    /** The SDK's location client (one answer from the location service), and its browser on a landing page. */
    private void locateAndBrowse() {
        final LocationClient client = new LocationClient(this);
        // In Immediat mode, getLocation asks the engine for one answer instead of relying on a
        // timer.
        client.setServiceMode(LocServiceMode.Immediat);
        client.setProdName("host");
        client.addRecerveListener(new ReceiveListener() {
            public void onReceive(String content) {
                results.add("location: " + content);
                // Stopping inside the listener limits this to a single answer. The engine forgets
                // its listeners on stop, so any further use needs start again.
                client.stop();
            }
        });
        client.start();
        // getLocation returns 0 or ERROR_NO_QUERY (1). The location itself arrives later, in
        // onReceive.
        results.add("location: asked, getLocation() gave " + client.getLocation());
        startActivity(new Intent(this, AppActivity.class).putExtra("curl", "http://ads.example/lp"));
        results.add("browser: AppActivity opened on http://ads.example/lp");
    }

    /** Video ads (002): cache a video ad, then play it in a video AdView's embedded player (switch type, 4). */
    private void videoAds() {
        String ad = "{\"id\":\"v1\",\"type\":\"video\",\"vurl\":\"http://cdn.example/v1.mp4\",\"w_picurl\":\"http://cdn.example/v1.png\","
                + "\"curl\":\"http://ads.example/landing\",\"clklogurl\":\"http://logs.example/v1\",\"phone\":\"\",\"brand\":\"Example\"}";
        VideoService videos = VideoService.getInstance(this);
        videos.setVideoAd(ad); // downloads the video and its picture in the background
        // This waits at most 50 × 100 ms = 5 s on the main thread. An interrupt ends the wait
        // early, and getVideoAd may then give null.
        for (int i = 0; i < 50 && !videos.isVideoAdValid(ad); i++) {
            try {
                Thread.sleep(100); // an app would ask again when it is time to show the ad
            } catch (InterruptedException e) {
                break;
            }
        }
        VideoAd videoAd = videos.getVideoAd(ad);
        results.add("video: cached " + (videoAd != null));
        if (videoAd != null) {
            // One remote AdView per Activity: the video plays over the banner, whose listener hears its events.
            com.baidu.mobads.remote.AdView player = com.baidu.mobads.remote.AdView.getInstance(this);
            // The 480 by 270 passed to the view matches its layout params, so change both
            // together.
            addContentView(new VideoFloatView(this, 4, videoAd, 480, 270, player), new ViewGroup.LayoutParams(480, 270));
            results.add("video: playing " + videoAd.getVideoUrl());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This forwards the Activity's permission answers to BaiduAction.
        BaiduAction.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
