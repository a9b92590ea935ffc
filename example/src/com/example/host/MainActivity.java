package com.example.host;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;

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
        showBanner();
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
}
