package com.example.host;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.baidu.mobad.feeds.XAdNativeResponse;
import com.baidu.mobads.command.browser.OutsideBrowserCommand;
import com.baidu.mobads.component.FeedPortraitVideoView;

import org.json.JSONException;
import org.json.JSONObject;

import com.baidu.mobads.appoffers.OffersManager;
import com.baidu.mobads.appoffers.PointsChangeListener;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;

import com.baidu.mobads.action.BaiduAction;
import com.baidu.mobads.remote.IconsAd;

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
        results.add("started");
        feedAd();
        offersWall();
        showBanner();
        action();
        iconAd();
    }

    /** A feed ad (as the ad server describes it) in the portrait feed view, and a page opened in the browser. */
    private void feedAd() {
        FeedPortraitVideoView feed = new FeedPortraitVideoView(this);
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
        OffersManager.addPoints(this, 100);
        OffersManager.subPoints(this, 30);
        results.add("offers: balance " + OffersManager.getPoints(this) + " " + OffersManager.getCurrencyName(this));
        OffersManager.showOffers(this);
        results.add("offers: showOffers called");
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

    /** The icon ad: its page feeds the icon wheel, whose icons then show over this screen. */
    private void iconAd() {
        new IconsAd(this, new int[] { android.R.drawable.ic_menu_add }).loadAd(this);
        results.add("icon ad: loading its page, which hands the icon wheel its apps");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BaiduAction.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
