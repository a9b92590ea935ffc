/*
 * Watches the accelerometer and forwards a preset JavaScript event through JsInterface whenever it
 * senses a shake. startListening stores the event name and arguments and registers the inner
 * listener, and stopListening unregisters it. Between the two, each reading is checked on its own,
 * with no debounce.
 */
package com.baidu.mobads;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;

class ShakeDetector {
    private MediaRecorder recorder = null;
    private JsInterface jsInterface;
    private String eventType;
    private String eventArgs;

    /**
     * Inner class, so it reads eventType and eventArgs from the enclosing detector at each
     * reading.
     */
    class OnShakeListener implements SensorEventListener {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent sensorEvent) {
            int sensorType = sensorEvent.sensor.getType();
            float[] values = sensorEvent.values;
            // Any single axis of the accelerometer above 14 m/s² counts as a shake, so one
            // strong jolt can fire many events in a row.
            if (sensorType == Sensor.TYPE_ACCELEROMETER && (Math.abs(values[0]) > 14.0f || Math.abs(values[1]) > 14.0f || Math.abs(values[2]) > 14.0f)) {
                jsInterface.fireEvent(eventType, eventArgs);
            }
        }
    }

    ShakeDetector(JsInterface jsInterface, Context context) {
        this.jsInterface = jsInterface;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * A later call replaces the stored event and arguments used for the shakes that follow.
     */
    void startListening(String eventType, String eventArgs) {
        this.eventType = eventType;
        this.eventArgs = eventArgs;
        // SENSOR_DELAY_NORMAL is the slowest sensor rate.
        this.sensorManager.registerListener(this.sensorListener, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    void stopListening() {
        this.sensorManager.unregisterListener(this.sensorListener);
    }

    /**
     * Field initializers run before the constructor body, so the listener exists even though it is
     * declared below the constructor.
     */
    private SensorEventListener sensorListener = new OnShakeListener();
    private SensorManager sensorManager;
}
