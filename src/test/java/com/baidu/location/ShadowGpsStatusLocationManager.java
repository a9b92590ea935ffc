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
 * Robolectric's LocationManager with the GpsStatus calls as the platform answers them. The platform
 * refuses them only to apps that target SDK 31 or higher (compat change BLOCK_GPS_STATUS_USAGE,
 * enableAfterTargetSdk 30, in android-all's LocationManager_compat_config.xml); Robolectric 4.18's
 * shadow refuses them on every device SDK above 30, whatever the app targets. The host app targets 22,
 * so here a GpsStatus listener hears the GNSS status a test simulates and getGpsStatus gives it.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
    private final Map<GpsStatus.Listener, GnssStatus.Callback> gpsListeners = new HashMap<GpsStatus.Listener, GnssStatus.Callback>();
    private GnssStatus last = new GnssStatus.Builder().build();

    private static boolean blocked() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
    }

    @Implementation
    protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
        if (blocked()) {
            return super.addGpsStatusListener(listener);
        }
        GnssStatus.Callback callback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                last = status;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        };
        gpsListeners.put(listener, callback);
        return registerGnssStatusCallback(callback, null);
    }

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
        }
        if (status == null) {
            return GpsStatus.create(last, 0);
        }
        ReflectionHelpers.callInstanceMethod(status, "setStatus", ClassParameter.from(GnssStatus.class, last),
                ClassParameter.from(int.class, 0));
        return status;
    }
}
