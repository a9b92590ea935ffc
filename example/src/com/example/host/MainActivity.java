package com.example.host;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.mobads.appoffers.OffersManager;
import com.baidu.mobads.appoffers.PointsChangeListener;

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
        offersWall();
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
}
