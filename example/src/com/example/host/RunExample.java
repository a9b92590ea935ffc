package com.example.host;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import com.baidu.location.LocationClientTest;
import com.baidu.location.ShadowGpsStatusLocationManager;
import stubs.server.StandInServer;

/** Runs the example host app under Robolectric and prints what each step gave back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class) // GpsStatus as a device gives it to an app targeting 22
public class RunExample {
    @Test
    public void run() throws Exception {
        // The server starts first because setup() below runs onCreate, whose steps begin their
        // requests.
        StandInServer.start();
        // The user grants the permissions that the SDK's AdView demands, and GPS for its location client.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        // setup() drives the Activity through onResume, so every step in MainActivity runs here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This comes after setup, so the location client started in locateAndBrowse is already
        // listening when the fix arrives.
        LocationClientTest.gps(RuntimeEnvironment.getApplication(), 116.404, 39.915); // the device's GPS gets a fix
        // Each pass gives background threads, such as LocationClient's sender, 100 ms of real
        // time. It then runs 500 ms of main-looper time, for 24 × 500 ms = 12 s in total.
        for (int i = 0; i < 24; i++) { // twelve seconds of the app running: later answers reach the main thread
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        for (String result : activity.results) {
            System.out.println("example: " + result);
        }
    }
}
