package com.baidu.mobads.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.baidu.location.LocationClientTest;
import com.baidu.location.ShadowGpsStatusLocationManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubs.server.StandInServer;

/** The device parts an ad page starts through its bridge: sensors, location and the camera preview. */
@RunWith(RobolectricTestRunner.class)
public class PageDevicesTest {
    private Activity app;
    private AdContainer container;
    private JsInterface page;
    private SensorManager sensors;
    /**
     * The last page event answer() has consumed; a later answer must differ from it.
     */
    private String answered = "";

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.VIBRATE);
        app = Robolectric.buildActivity(Activity.class).setup().get();
        container = new AdView(app, null, false, 0).getAdContainer();
        page = container.getJsInterface();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The shadow SensorManager has no sensors until they are added; getDefaultSensor returns
        // null for any other type.
        for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ORIENTATION, Sensor.TYPE_LIGHT }) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /** The device reports a reading; the text of the page event it fires (quotes unescaped). */
    private String feed(int type, float... values) {
        send(type, values);
        return fired();
    }

    private void send(int type, float... values) {
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    private String fired() {
        shadowOf(Looper.getMainLooper()).idle();
        // Dropping every backslash makes escaped quotes plain, so the tests can match JSON inside
        // the JS string.
        return String.valueOf(shadowOf(container).getLastLoadedUrl()).replace("\\", "");
    }

    @Test
    public void sensorsFireThePageEventsUntilStopped() throws Exception {
        assertEquals("true", page.sensor("startShake", "onShake", "2")); // every reading
        // A reading with x of 1 reaches the page as x -1.
        assertTrue(feed(Sensor.TYPE_ACCELEROMETER, 1, 2, 3).matches(".*natFireEvent\\('onShake','\\{.*\"x\":-1.*"));
        page.sensor("startOrientation", "onTurn", "1"); // one reading
        assertTrue(feed(Sensor.TYPE_ORIENTATION, 0, -10, 0).contains("'onTurn','{\"timestamp\":"));
        page.sensor("startCompass", "onHeading", "2");
        // The heading is the first orientation value: 90 in, magneticHeading 90 out.
        String heading = feed(Sensor.TYPE_ORIENTATION, 90, 0, 40);
        assertTrue(heading, heading.contains("'onHeading'") && heading.contains("\"magneticHeading\":90"));
        page.sensor("startLight", "onLux", "1");
        assertTrue(feed(Sensor.TYPE_LIGHT, 300).contains("'onLux','{\"timestamp\":"));

        // orientation and light were once; shake and compass go when the page stops them
        page.sensor("stopShake", null, null);
        page.sensor("stopCompass", null, null);
        // With shake and compass stopped no listener remains, so the once-only orientation and
        // light listeners unregistered after their first reading.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals("true", page.sensor("vibrate2", null, null));
        // vibrate2 vibrates for 500 ms.
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // the blow detector's one reading, its dB level
        assertEquals("[80]", new JSONObject(new SensorBridge(page, app).valuesToJson(new float[] { 80 })).get("values").toString());
    }

    /** Compass watch (mode 3) sends the page's position with the heading, and skips turns under 3 degrees. */
    @Test
    public void compassWatchSendsThePositionAndSkipsSmallTurnsEitherWay() throws Exception {
        // The point's x becomes longitude and y latitude; altitudeAccuracy is 0 as the input has
        // none.
        JSONObject coords = new JSONObject(new LocationHelper(app, null, page).buildPositionJson(
                "{\"content\":{\"radius\":\"20\",\"point\":{\"x\":\"116.4\",\"y\":\"39.9\"}}}")).getJSONObject("coords");
        assertEquals(116.4, coords.getDouble("longitude"), 0);
        assertEquals(0, coords.getInt("altitudeAccuracy"));

        page.sensor("startCompass", "onNorth", "3");
        send(Sensor.TYPE_ORIENTATION, 100, 0, 0);
        send(Sensor.TYPE_ORIENTATION, 110, 0, 0); // under 30 ms after: skipped
        assertTrue(fired().contains("'onNorth','{\"location\":{\"lng\":116.4,\"lat\":39.9},\"north\":100}'"));
        // Waits past the 30 ms gap so the next reading is judged by its turn alone.
        Thread.sleep(40);
        // No new event: the last one still reads north 100.
        assertTrue(feed(Sensor.TYPE_ORIENTATION, 108, 0, 0).contains("\"north\":100}"));
        Thread.sleep(40);
        assertTrue(feed(Sensor.TYPE_ORIENTATION, 104, 0, 0).contains("\"north\":104}"));
        page.sensor("stopCompass", null, null);
    }

    /** The page asks with enableHighAccuracy; the engine sends the GPS fix and the service's answer reaches the page. */
    @Test
    @Config(shadows = ShadowGpsStatusLocationManager.class)
    public void geolocationAnswersThePageThroughTheLocationService() throws Exception {
        StandInServer.start();
        Application device = RuntimeEnvironment.getApplication();
        LocationClientTest.radios(device);
        page.geolocation("getCurrentPosition", "onPos", "{\"enableHighAccuracy\":true}");
        // The request is posted to the main looper and must run before the fix is sent.
        shadowOf(Looper.getMainLooper()).idle();
        LocationClientTest.gps(device, 116.404, 39.915);
        JSONObject position = answer("onPos");
        JSONObject coords = position.getJSONObject("coords");
        assertEquals("20 116.404 39.915", coords.get("accuracy") + " " + coords.get("longitude") + " " + coords.get("latitude"));
        assertTrue(position.getLong("timestamp") > 0);

        page.geolocation("watchPosition", "onMove", "{\"enableHighAccuracy\":true,\"maximumAge\":3000}");
        shadowOf(Looper.getMainLooper()).idle();
        // Each fix yields a new onMove answer, so the watch keeps answering after the first.
        for (double lon : new double[] { 116.404, 116.5 }) {
            LocationClientTest.gps(device, lon, 39.9);
            assertEquals(lon, answer("onMove").getJSONObject("coords").getDouble("longitude"), 0);
        }
        page.geolocation("clearWatch", null, null);
        LocationClientTest.gps(device, 116.6, 39.9); // the device moves: nothing watches any more
        // After clearWatch, 3 s of looper time and 0.5 s of real time pass with the last loaded
        // URL still the last answer consumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(500);
        assertEquals(answered, fired());
    }

    /** Waits for a new answer to that callback; returns its data. */
    private JSONObject answer(String callback) throws Exception {
        String fired = answered;
        // Up to 200 rounds of 1 s looper time and 50 ms sleep, until an event differs from the
        // last consumed one and is for this callback.
        for (int i = 0; i < 200 && (fired.equals(answered) || !fired.contains("'" + callback + "','{")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the engine scans, then asks
            Thread.sleep(50);
            fired = fired();
        }
        answered = fired;
        // From just after the opening quote to the closing brace: the JSON object between the
        // single quotes.
        return new JSONObject(fired.substring(fired.indexOf("'{") + 1, fired.lastIndexOf("}'") + 1));
    }

    @Test
    public void arPutsTheCameraPreviewBehindTheAdUntilShutOff() {
        page.setAr(true, "onAr");
        shadowOf(Looper.getMainLooper()).idle();
        AdView ad = (AdView) container.getParent();
        // The preview's frame is the ad's first child and the container the second, so the preview
        // is drawn behind the page.
        SurfaceView preview = (SurfaceView) ((FrameLayout) ad.getChildAt(0)).getChildAt(0);
        assertEquals(container, ad.getChildAt(1));
        // Robolectric creates no surface, so the callbacks are invoked by hand to let the preview
        // start.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertTrue(shadowOf(((ArLauncher.CameraPreview) preview).camera).isPreviewing());

        page.setAr(false, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Shutting AR off removes the preview frame and leaves only the container.
        assertEquals(1, ad.getChildCount());
    }
}
