package com.baidu.location;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's LocationManager with the GpsStatus calls as the platform gives them: refused only to apps
 * targeting SDK 31+ (compat change BLOCK_GPS_STATUS_USAGE, enableAfterTargetSdk 30), where Robolectric 4.18
 * refuses them on every device SDK above 30. GpsStatus listeners hear the GNSS status a test simulates.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
    /**
     * Maps each GpsStatus listener to the GnssStatus callback that wraps it, so that removing the
     * listener unregisters that same callback.
     */
    private final Map<GpsStatus.Listener, GnssStatus.Callback> gpsListeners = new HashMap<GpsStatus.Listener, GnssStatus.Callback>();
    /**
     * Holds the last status any wrapper heard, for getGpsStatus to report. It stays empty until a
     * test simulates a status.
     */
    private GnssStatus last = new GnssStatus.Builder().build();

    /**
     * This follows the app's target SDK, not the device SDK: only a target above 30 (R) is
     * refused.
     */
    private static boolean blocked() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
    }

    @Implementation
    protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
        if (blocked()) {
            return super.addGpsStatusListener(listener);
        }
        gpsListeners.put(listener, new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                last = status;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        });
        return registerGnssStatusCallback(gpsListeners.get(listener), null);
    }

    /**
     * Listeners that were never added here are ignored.
     */
    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (blocked()) {
            super.removeGpsStatusListener(listener);
        } else if (gpsListeners.containsKey(listener)) {
            unregisterGnssStatusCallback(gpsListeners.remove(listener));
        }
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        if (blocked()) {
            throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
        } else if (status == null) {
            return GpsStatus.create(last, 0);
        }
        // setStatus is hidden, so it is called by reflection. It fills the caller's object in
        // place, and that object is returned.
        ReflectionHelpers.callInstanceMethod(status, "setStatus", ClassParameter.from(GnssStatus.class, last),
                ClassParameter.from(int.class, 0));
        return status;
    }
}
