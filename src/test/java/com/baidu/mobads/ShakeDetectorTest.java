package com.baidu.mobads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {
    private SensorManager sensors;
    private AdView adView;

    private String shake(float x, float y, float z) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { x, y, z }).build());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(adView.getDelegate()).getLastLoadedUrl();
    }

    @Test
    public void pageHearsShakesPastTheThresholdUntilItStops() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AdViewTest.PERMISSIONS);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Gives the detector an accelerometer to register with.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        adView = new AdView(activity);
        JsInterface page = adView.getDelegate().getJsInterface();
        page.startShake("shake", "{\"id\":1}");

        // 13.9 on two axes fires nothing, even though the vector length is about 22, while 14.1 on
        // one axis fires. So the threshold is checked per axis, between 13.9 and 14.1.
        assertEquals(null, shake(13.9f, -13.9f, 9.8f));
        String fired = "javascript:(function(){baidu.mobads.U.natFireEvent('shake','{\\\"id\\\":1}');})()";
        assertEquals(fired, shake(0, -14.1f, 0));
        // Clears the last URL, so the next match proves a new firing.
        adView.getDelegate().loadUrl("about:blank");
        assertEquals(fired, shake(0, 0, 14.1f));

        page.stopShake();
        adView.getDelegate().loadUrl("about:blank");
        // After stopShake, even 20 on every axis fires nothing.
        assertEquals("about:blank", shake(20, 20, 20));
    }
}
