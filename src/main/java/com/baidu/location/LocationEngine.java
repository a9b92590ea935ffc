/*
 * Collects cell tower, Wi-Fi scan and GPS readings on Android and turns them into an encoded query
 * string for a location request. start() obtains the telephony, Wi-Fi and location services and
 * registers listeners that write into shared fields (lac, cid, mcc, mnc, wifiScanResults,
 * location, gpsFixCount). It also schedules Runnables on a Handler. In Background mode
 * LocationUpdateTask periodically builds a request and hands it to callbacks when the readings
 * changed. In Immediat mode requestImmediateLocation arms a one-shot delivery to ReceiveListeners.
 * pause/resume detach and reattach listeners, stop releases everything, and start must come first.
 */
package com.baidu.location;

import android.content.Context;
import android.content.IntentFilter;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class LocationEngine {

    /**
     * Reflection handles for the CDMA cell class, static so every instance shares them; they stay
     * null until updateCellInfo first meets a non-GSM cell and calls initCdmaReflection.
     */
    private static Class cdmaCellLocationClass = null;
    private static Method networkIdMethod = null;
    private static Method baseStationIdMethod = null;
    private Context context;
    private TelephonyManager telephonyManager = null;
    private String deviceId;
    private String deviceModel;
    private int lac;
    private int cid;
    private int mcc;
    private int mnc;
    /**
     * Bounds that start() uses to clamp the Wi-Fi scan period into effectiveInterval, in
     * milliseconds.
     */
    private final int minInterval = 3000;
    private final int maxInterval = 30000;
    /**
     * Minimum time in milliseconds passed to requestLocationUpdates; start and resume force the
     * GPS request to this value.
     */
    private final long minUpdateTimeMillis = 1000;
    private final long minScanTimeMillis = 1000;
    /**
     * needsUpdate discards Wi-Fi results older than 65 s, and drops a GPS location held with fewer
     * than three satellites for more than 15 s.
     */
    private final long staleWifiTimeoutMillis = 65 * 1000;
    private final long gpsFixTimeoutMillis = 15 * 1000;
    /**
     * Snapshot of the readings at the last delivered result; needsUpdate compares the current
     * readings against these to decide whether anything changed.
     */
    private int lastLac;
    private int lastCid;
    private List lastWifiList = null;
    private Location lastLocation = null;
    private String addrType = "detail";
    private String coordType = "bd09";
    private String product = "default";
    /**
     * Period in milliseconds of LocationUpdateTask and the source of effectiveInterval;
     * setScanInterval changes it only while stopped and never lets it go below 3000.
     */
    private int scanInterval = 3000;
    private Handler handler = null;
    WifiManager wifiManager = null;
    private WifiResultReceiver wifiReceiver = null;
    private boolean gpsEnabled = true;
    private CellStateListener phoneStateListener;

    /**
     * Forwards telephony cell changes into updateCellInfo, catching exceptions so a bad reading
     * does not escape into the telephony callback.
     */
    private class CellStateListener extends PhoneStateListener {

        public CellStateListener() {
            super();
        }

        @Override
        public void onCellLocationChanged(CellLocation cellLoc) {
            if (cellLoc != null) {
                try {
                    updateCellInfo(cellLoc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * A non-null task field means the task exists and may be posted; pause removes posted tasks
     * but keeps the objects so resume can repost them, and stop nulls them all.
     */
    private Runnable locationTask = null;
    private Runnable wifiScanTask = null;
    private Runnable immediateTask = null;

    /**
     * Re-posts itself every effectiveInterval milliseconds; scan results arrive later through the
     * registered broadcast receiver, not from this task. An exception nulls wifiScanTask, which
     * ends the chain and lets buildRequestString create a new one.
     */
    private class WifiScanTask implements Runnable {

        @Override
        public void run() {
            if (stopped || paused)
                return;
            try {
                if (wifiManager.isWifiEnabled()) {
                    wifiManager.startScan();
                }
                // Posted even when Wi-Fi is off, so scanning starts again on its own once Wi-Fi is
                // turned on.
                handler.postDelayed(wifiScanTask, effectiveInterval);
            } catch (Exception e) {
                e.printStackTrace();
                wifiScanTask = null;
            }
        }
    }

    /**
     * Runs every scanInterval ms in Background mode. The last* snapshot is taken only when a
     * request was built and needsUpdate reports a change, so unchanged readings produce no
     * callback.
     */
    private class LocationUpdateTask implements Runnable {

        @Override
        public void run() {
            if (stopped || paused)
                return;
            if (buildRequest() && needsUpdate()) {
                lastLac = lac;
                lastCid = cid;
                lastWifiList = wifiScanResults;
                lastLocation = location;
                if (locationCallbacks != null) {
                    for (int i = 0; i < locationCallbacks.size(); ++i)
                        ((LocationResultCallback) locationCallbacks.get(i))
                                .onLocationResult(currentResult);
                    lastResult = currentResult;
                }
            }
            // Re-posting outside the if keeps the loop running even when nothing changed; only the
            // early return on stopped or paused ends it, and resume posts it again.
            handler.postDelayed(locationTask, scanInterval);
        }
    }

    /**
     * Fires after the delay chosen by requestImmediateLocation and delivers whatever is available
     * at that point, which may be null if no scan result completed the request first.
     */
    private class ImmediateTimeoutTask implements Runnable {

        @Override
        public void run() {
            if (stopped || paused)
                return;
            deliverImmediateResult();
        }
    }

    private LocationManager locationManager = null;
    private GpsLocationListener locationListener = null;
    private GpsSatelliteListener gpsStatusListener = null;
    /**
     * gpsStatus is handed back to getGpsStatus so the same object is refilled on each event, and
     * it is reset to null on start and resume. gpsFixCount holds the satellites used in the last
     * fix: -1 after start, 0 after resume, and three or more counts as a fix.
     */
    private GpsStatus gpsStatus;
    private int gpsFixCount;
    /**
     * Latest GPS fix, cleared when the provider is disabled or out of service, when GPS stops, and
     * by needsUpdate after a fix timeout.
     */
    private Location location;
    /**
     * scanInterval clamped into [3000, 30000] at start; for example 60000 becomes 30000 here,
     * while LocationUpdateTask still uses the unclamped 60000.
     */
    private int effectiveInterval;
    private List cellRecords;
    private List wifiScanResults;
    /**
     * wifiUpdateTime is when the last scan result arrived; gpsUpdateTime is when the satellite
     * count last fell from three or more to fewer than three.
     */
    private long wifiUpdateTime;
    private long gpsUpdateTime;

    /**
     * Stores every non-null fix and nulls location when the provider is disabled or out of
     * service, so a dead provider's position is not reported as current.
     */
    private class GpsLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null)
                location = loc;
        }

        @Override
        public void onProviderDisabled(String provider) {
            location = null;
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                location = null;
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
            case LocationProvider.AVAILABLE:
                break;
            }
        }
    }

    /**
     * Counts the satellites used in the current fix on each satellite-status event; a GPS stop
     * event clears the location.
     */
    private class GpsSatelliteListener implements GpsStatus.Listener {
        public void onGpsStatusChanged(int event) {
            if (locationManager == null)
                return;
            switch (event) {
            case GpsStatus.GPS_EVENT_STOPPED:
                location = null;
                break;

            case GpsStatus.GPS_EVENT_FIRST_FIX:
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (gpsStatus == null)
                    gpsStatus = locationManager.getGpsStatus(null);
                else
                    locationManager.getGpsStatus(gpsStatus);
                int satellites = 0;
                for (Iterator iterator = gpsStatus.getSatellites().iterator(); iterator
                        .hasNext();) {
                    GpsSatellite satellite = (GpsSatellite) iterator.next();
                    if (satellite.usedInFix())
                        satellites++;
                }
                // Only the drop from three or more satellites to fewer than three sets the time,
                // so gpsUpdateTime marks the start of an outage; 4 then 2 sets it, while 2 then 1
                // leaves it.
                if (satellites < 3 && gpsFixCount >= 3)
                    gpsUpdateTime = System.currentTimeMillis();
                gpsFixCount = satellites;
                break;
            }
        }
    }

    /**
     * stopped starts true, so start() must run before the tasks or pause/resume do anything;
     * paused only has meaning between start and stop.
     */
    private boolean stopped = true;
    private boolean paused = false;
    private String debugHeader;
    private String currentResult;
    private String lastResult;
    private boolean immediateRequesting = false;
    /**
     * Must be set before start(), since start schedules the periodic tasks only in Background
     * mode.
     */
    private LocServiceMode mode = LocServiceMode.Background;
    private ArrayList receiveListeners = null;
    /**
     * locationCallbacks exists from construction, while receiveListeners is created lazily by
     * addReceiveListener and nulled by clearReceiveListeners.
     */
    private ArrayList locationCallbacks = new ArrayList();

    public LocationEngine(Context context) {
        this.context = context;
    }

    /**
     * Null and already-registered callbacks are ignored, so each callback is notified once per
     * result.
     */
    public void addLocationCallback(LocationResultCallback cb) {
        if (cb != null && locationCallbacks != null
                && !locationCallbacks.contains(cb))
            locationCallbacks.add(cb);
    }

    /**
     * Builds "&cl=mcc|mnc|lac|cid", an optional "&cls=" neighbour list and an "&clt=" history of
     * recent cells. Entries are separated by ';' with no separator after the last. A neighbour CID
     * is split at 100000, so 12345678 becomes 123|45678. Both callers in this class pass null
     * neighbours.
     */
    private String buildCellParams(int mcc, int mnc, int lac, int cid,
            List neighboringCells) {
        StringBuffer sb = new StringBuffer(256);
        sb.append(String.format("&cl=%d|%d|%d|%d", mcc, mnc, lac, cid));
        int count;
        if (neighboringCells != null
                && (count = neighboringCells.size()) != 0) {
            sb.append("&cls=");
            for (int i = 0; i < count; i++) {
                NeighboringCellInfo nc = (NeighboringCellInfo) neighboringCells
                        .get(i);
                int neighborCid = nc.getCid();
                if (i != count - 1)
                    sb.append(String.format("%d|%d|%d|%d;", mcc, mnc,
                            neighborCid / 100000, neighborCid % 100000));
                else
                    sb.append(String.format("%d|%d|%d|%d", mcc, mnc,
                            neighborCid / 100000, neighborCid % 100000));
            }
        }
        // Reads cellRecords without a null check, so it needs the list that start() creates and
        // stop() nulls.
        count = cellRecords.size();
        if (count > 0)
            sb.append("&clt=");
        for (int i = 0; i < count; i++) {
            CellRecord cr = (CellRecord) cellRecords.get(i);
            if (i != count - 1)
                sb.append(String.format("%d|%d|%d|%d|%d;", cr.mcc, cr.mnc,
                        cr.lac, cr.cid, cr.time / 1000));
            else {
                // The last record still holds its entry time, so its age is computed here. Older
                // records already hold dwell durations, which is why the two branches format
                // time differently. The scan interval in seconds is appended after the final
                // entry.
                long age = System.currentTimeMillis() - cr.time;
                // For example, a record entered 45,000 ms ago with scanInterval 3000 ends the
                // string with "|45;3".
                sb.append(String.format("%d|%d|%d|%d|%d;%d", cr.mcc, cr.mnc,
                        cr.lac, cr.cid, age / 1000, scanInterval / 1000));
            }
        }
        return sb.toString();
    }

    /**
     * A position within 0.0001 degrees of (0, 0) is treated as no fix and yields null. Speed is
     * converted from m/s to km/h, so 10 m/s becomes 36.0; longitude comes before latitude.
     */
    private String buildLocationParams(Location loc) {
        if (loc.getLongitude() > -0.0001 && loc.getLongitude() < 0.0001
                && loc.getLatitude() > -0.0001 && loc.getLatitude() < 0.0001)
            return null;
        float speed = (float) (loc.getSpeed() * 3.6);
        return String.format("&ll=%.5f|%.5f&s=%.1f&d=%.1f", loc.getLongitude(),
                loc.getLatitude(), speed, loc.getBearing());
    }

    /**
     * Sorts the given list in place, strongest first, and emits at most the ten strongest BSSIDs
     * without colons, each with its signal level made positive, for example -45 becomes ";45;". A
     * level of 0 on the first entry returns null, and on a later entry ends the list there.
     */
    private String buildWifiParams(List wifiList) {
        StringBuffer sb = new StringBuffer(256);
        int count = wifiList.size();
        sortByLevel(wifiList);
        if (count > 10)
            count = 10;
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                if (((ScanResult) wifiList.get(0)).level == 0)
                    return null;
                sb.append("&wf=");
                sb.append(((ScanResult) wifiList.get(i)).BSSID.replace(":", ""));
                int level = ((ScanResult) wifiList.get(0)).level;
                if (level < 0)
                    level = -level;
                sb.append(String.format(";%d;", level));
            } else {
                if (((ScanResult) wifiList.get(i)).level == 0)
                    break;
                sb.append("|");
                sb.append(((ScanResult) wifiList.get(i)).BSSID.replace(":", ""));
                int level = ((ScanResult) wifiList.get(i)).level;
                if (level < 0)
                    level = -level;
                sb.append(String.format(";%d;", level));
            }
        }
        return sb.toString();
    }

    /**
     * Reads lac and cid from a GSM cell directly. For a CDMA cell on API level 5 or above it uses
     * reflection, taking the base station id as cid and the network id as lac. Any other cell type
     * leaves all values unchanged. Then it derives mcc/mnc and updates the cell history.
     */
    private void updateCellInfo(CellLocation cellLocation) {
        try {
            Log.d("locSDK", "locsdk version 1.0.2.1");
            if (cellLocation instanceof GsmCellLocation) {
                lac = ((GsmCellLocation) cellLocation).getLac();
                cid = ((GsmCellLocation) cellLocation).getCid();
            } else if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR
                    && (cdmaCellLocationClass != null || -1 != initCdmaReflection())
                    && cdmaCellLocationClass.isInstance(cellLocation)) {
                Object baseStationId = baseStationIdMethod
                        .invoke(cellLocation);
                if (!(baseStationId instanceof Integer)) {
                    return;
                }
                cid = ((Integer) baseStationId).intValue();
                Object networkId = networkIdMethod.invoke(cellLocation);
                // At this return cid already holds the new base station id while lac keeps its
                // previous value.
                if (!(networkId instanceof Integer)) {
                    return;
                }
                lac = ((Integer) networkId).intValue();
            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The operator string is split as three digits of mcc and two of mnc: "123456" gives mcc
        // 123 and mnc 45, with the sixth digit ignored. A shorter string sets the missing part to
        // 0.
        try {
            String opr = telephonyManager.getNetworkOperator();
            if (opr != null && opr.length() > 0) {
                try {
                    if (opr.length() >= 3) {
                        mcc = Integer.valueOf(opr.substring(0, 3));
                    } else {
                        mcc = 0;
                    }
                    if (opr.length() >= 5) {
                        mnc = Integer.valueOf(opr.substring(3, 5));
                    } else {
                        mnc = 0;
                    }
                } catch (Exception e) {
                    Log.d("mcc+mnc", e.getMessage());
                }
            } else {
                mcc = 0;
                mnc = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // For CDMA cells the system id replaces the mnc taken from the operator string; any
        // reflection failure is ignored and leaves that mnc.
        try {
            if (cdmaCellLocationClass != null
                    && cdmaCellLocationClass.isInstance(cellLocation)) {
                Method getSystemId = cdmaCellLocationClass
                        .getMethod("getSystemId");
                mnc = (Integer) getSystemId.invoke(cellLocation);
            }
        } catch (Exception e) {
        }

        // keeps a history of the last three distinct cells
        try {
            // When both ids are zero or below, the history is cleared, so a lost signal starts a
            // fresh history.
            if (lac <= 0 && cid <= 0) {
                if (cellRecords.size() == 0)
                    return;
                cellRecords.clear();
            } else {
                long now = System.currentTimeMillis();
                int count = cellRecords.size();
                if (count != 0) {
                    CellRecord lastRecord = (CellRecord) cellRecords
                            .get(count - 1);
                    if (lastRecord.cid == cid && lastRecord.lac == lac)
                        return;
                    // The previous record's time changes from its entry timestamp into its dwell
                    // time; for example, entered at 10,000 and left at 25,000 becomes 15,000. A
                    // repeat of the same cell returns earlier, so one stay yields one record.
                    lastRecord.time = now - lastRecord.time;
                }
                CellRecord record = new CellRecord();
                record.cid = cid;
                record.lac = lac;
                record.mcc = mcc;
                record.mnc = mnc;
                record.time = now;
                cellRecords.add(record);
                count = cellRecords.size();
                // The oldest record sits at index 0 and is removed first.
                if (count > 3)
                    cellRecords.remove(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the class and both methods load, or -1 after printing the failure.
     */
    private int initCdmaReflection() {
        try {
            cdmaCellLocationClass = Class
                    .forName("android.telephony.cdma.CdmaCellLocation");
            baseStationIdMethod = cdmaCellLocationClass
                    .getMethod("getBaseStationId");
            networkIdMethod = cdmaCellLocationClass.getMethod("getNetworkId");
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Appends the last delivered Wi-Fi list after debugHeader, in the same form as buildWifiParams
     * but unsorted and without the ten-entry limit. It returns null when the first entry's level
     * is 0.
     */
    public String getDebugInfo() {
        StringBuffer sb = new StringBuffer(1024);
        sb.append(debugHeader);
        sb.append('\n');
        if (lastWifiList != null) {
            sb.append("OrginWifiList:\n");
            int count = lastWifiList.size();
            for (int i = 0; i < count; i++) {
                if (i == 0) {
                    if (((ScanResult) lastWifiList.get(0)).level == 0)
                        return null;
                    sb.append("&wf=");
                    sb.append(((ScanResult) lastWifiList.get(i)).BSSID.replace(
                            ":", ""));
                    sb.append(String.format(";%d;",
                            ((ScanResult) lastWifiList.get(0)).level >= 0 ? ((ScanResult) lastWifiList
                                    .get(0)).level
                                    : -((ScanResult) lastWifiList.get(0)).level));
                } else {
                    if (((ScanResult) lastWifiList.get(i)).level == 0)
                        break;
                    sb.append("|");
                    sb.append(((ScanResult) lastWifiList.get(i)).BSSID.replace(
                            ":", ""));
                    sb.append(String.format(";%d;",
                            ((ScanResult) lastWifiList.get(i)).level >= 0 ? ((ScanResult) lastWifiList
                                    .get(i)).level
                                    : -((ScanResult) lastWifiList.get(i)).level));
                }
            }

        }
        return sb.toString();
    }

    /**
     * Besides deciding, it has side effects: it drops stale Wi-Fi results and resets GPS after a
     * fix timeout. It then returns false when no reading exists at all. It returns true if GPS
     * appeared or vanished, moved more than 0.0001 degrees, the Wi-Fi set changed, or the cell
     * changed.
     */
    private boolean needsUpdate() {
        if (wifiScanResults != null
                && System.currentTimeMillis() - wifiUpdateTime > staleWifiTimeoutMillis)
            wifiScanResults = null;
        // A location held with fewer than three satellites is dropped after 15 s measured from
        // gpsUpdateTime, and the GPS request is re-registered. Since gpsUpdateTime starts at 0,
        // such a location is dropped on the first check if the count never reached three.
        if (gpsEnabled && gpsFixCount < 3 && location != null) {
            if (System.currentTimeMillis() - gpsUpdateTime > gpsFixTimeoutMillis) {
                location = null;
                try {
                    locationManager.removeUpdates(locationListener);
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, minUpdateTimeMillis, 20,
                            locationListener);
                } catch (Exception e) {
                }
            }
        }

        if (location == null
                && (wifiScanResults == null || wifiScanResults.size() == 0)
                && cid <= 0 && lac <= 0) {
            return false;
        } else {
            if ((location != null && lastLocation == null)
                    || (location == null && lastLocation != null))
                return true;
            // 0.0001 degree of latitude is roughly 11 m, so smaller movements do not count as a
            // change.
            if (location != null && lastLocation != null
                    && (Math.abs(location.getLatitude()
                            - lastLocation.getLatitude()) > 0.0001 || Math
                            .abs(location.getLongitude()
                                    - lastLocation.getLongitude()) > 0.0001))
                return true;
            // Two null lists count as similar, so having no Wi-Fi now and none before does not
            // force an update.
            if (!hasSimilarWifi(wifiScanResults, lastWifiList))
                return true;
            if ((lastLac != lac) || (lastCid != cid))
                return true;
        }

        return false;
    }

    // similar when more than half of the second list's size is matched by BSSID
    private boolean hasSimilarWifi(List list1, List list2) {
        // For example, with a second list of 5 entries at least 3 matches are needed, since 5 / 2
        // is 2 in integer division. The same list object counts as similar, as do two empty lists,
        // and a null on only one side does not.
        int wifiMatchedCount = 0;
        if (list1 == list2)
            return true;
        if (list1 == null || list2 == null)
            return false;
        int count1 = list1.size();
        int count2 = list2.size();
        if (count1 == 0 && count2 == 0)
            return true;
        if (count1 == 0 || count2 == 0)
            return false;
        for (int i = 0; i < count1; ++i) {
            String bssid = ((ScanResult) list1.get(i)).BSSID;
            if (bssid == null)
                continue;
            for (int j = 0; j < count2; ++j)
                if (bssid.equals(((ScanResult) list2.get(j)).BSSID)) {
                    wifiMatchedCount++;
                    break;
                }
        }

        if (wifiMatchedCount > count2 / 2)
            return true;
        else
            return false;
    }

    /**
     * In-place bubble sort by descending level, so -40 dBm comes before -70; it stops early after
     * a pass with no swaps.
     */
    private void sortByLevel(List wifiList) {
        int count = wifiList.size();
        for (int i = count - 1; i >= 1; i--) {
            boolean sorted = true;
            for (int j = 0; j < i; j++) {
                if (((ScanResult) wifiList.get(j)).level < ((ScanResult) wifiList
                        .get(j + 1)).level) {
                    sorted = false;
                    ScanResult temp = (ScanResult) wifiList.get(j + 1);
                    wifiList.set(j + 1, wifiList.get(j));
                    wifiList.set(j, temp);
                }
            }
            if (sorted)
                break;
        }
    }

    /**
     * Acts only in Immediat mode while a request is pending. It is reached from the timeout task
     * and from each scan result, whichever comes first. Listeners are always notified, with null
     * when nothing new could be built. The pending flag is then cleared and the timeout cancelled
     * so the request completes once.
     */
    private void deliverImmediateResult() {
        String result = null;
        if (mode == LocServiceMode.Immediat && immediateRequesting) {
            if (buildRequest() && needsUpdate()) {
                result = currentResult;
                lastLac = lac;
                lastCid = cid;
                lastWifiList = wifiScanResults;
                lastLocation = location;
                lastResult = currentResult;
            }

            if (receiveListeners != null && receiveListeners.size() > 0) {
                Iterator it = receiveListeners.iterator();
                while (it.hasNext()) {
                    ReceiveListener listener = (ReceiveListener) it.next();
                    listener.onReceive(result);
                }
            }

            immediateRequesting = false;

            if (handler != null && immediateTask != null)
                handler.removeCallbacks(immediateTask);
            immediateTask = null;
        }
    }

    /**
     * Refreshes the cell reading from the telephony service and joins the cell, GPS and Wi-Fi
     * segments. When the joined string is non-empty it appends the request settings and stores the
     * encrypted string in currentResult. currentResult stays "" otherwise.
     */
    private boolean buildRequest() {
        currentResult = "";
        StringBuffer paramsBuffer = new StringBuffer(1024);
        if (telephonyManager != null)
            updateCellInfo(telephonyManager.getCellLocation());
        String temp = buildCellParams(mcc, mnc, lac, cid, null);
        if (temp.length() > 0)
            paramsBuffer.append(temp);
        if (location != null) {
            temp = buildLocationParams(location);
            if (temp != null && temp.length() > 0)
                paramsBuffer.append(temp);
        }
        if (wifiScanResults != null && wifiScanResults.size() > 0) {
            temp = buildWifiParams(wifiScanResults);
            if (temp != null && temp.length() > 0)
                paramsBuffer.append(temp);
        }
        temp = paramsBuffer.toString();
        if (temp.length() > 0) {
            paramsBuffer.append("&addr=");
            paramsBuffer.append(addrType);
            paramsBuffer.append("&coor=");
            paramsBuffer.append(coordType);
            paramsBuffer.append("&os=android&prod=");
            paramsBuffer.append(product);
            if (deviceId != null && deviceId.length() > 0) {
                paramsBuffer.append("&im=");
                paramsBuffer.append(deviceId);
            }
            if (deviceModel != null && deviceModel.length() > 0) {
                paramsBuffer.append("&mb=");
                paramsBuffer.append(deviceModel);
            }
            // The "|tp=2" suffix is appended after encryption, outside the encrypted part.
            currentResult = UrlEncryptor.encrypt(paramsBuffer.toString()) + "|"
                    + "tp=2";
            return true;
        } else {
            return false;
        }
    }

    /**
     * GPS can be toggled only while stopped, and the change takes effect at the next start(); the
     * return value tells whether it was applied.
     */
    public boolean disableGps() {
        if (stopped) {
            gpsEnabled = false;
            return true;
        }
        return false;
    }

    public boolean enableGps() {
        if (stopped) {
            gpsEnabled = true;
            return true;
        }
        return false;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Location getLocation() {
        return location;
    }

    public String getLastResult() {
        return lastResult;
    }

    /**
     * Reports a fix only when a location is held and at least three satellites were used in it.
     */
    public boolean hasGpsFix() {
        return gpsFixCount >= 3 && location != null;
    }

    public void setMode(LocServiceMode mode) {
        this.mode = mode;
    }

    /**
     * Creates the list on first use; a listener already present is not added twice.
     */
    public void addReceiveListener(ReceiveListener l) {
        if (receiveListeners == null)
            receiveListeners = new ArrayList();
        if (!receiveListeners.contains(l))
            receiveListeners.add(l);

    }

    public void clearCallbacks() {
        if (locationCallbacks != null)
            locationCallbacks.clear();
    }

    /**
     * Nulling the list lets addReceiveListener create a fresh one later.
     */
    public void clearReceiveListeners() {
        if (receiveListeners != null) {
            receiveListeners.clear();
            receiveListeners = null;
        }
    }

    /**
     * Ignored while running. Values below 3000 become 3000, and there is no upper bound here, so
     * 1000 becomes 3000 while 60000 stays 60000.
     */
    public void setScanInterval(int interval) {
        if (!stopped)
            return;
        if (interval < minInterval)
            this.scanInterval = minInterval;
        else
            this.scanInterval = interval;
    }

    /**
     * Null is ignored, while an empty string is accepted; longer names are cut to 32 characters.
     */
    public void setProduct(String product) {
        if (product != null) {
            if (product.length() >= 32)
                this.product = product.substring(0, 32);
            else
                this.product = product;
        }
    }

    /**
     * Null and empty values keep the current setting; longer values are cut to 128 characters.
     */
    public void setAddrType(String type) {
        if (type != null) {
            int length = type.length();
            if (length > 0) {
                if (length > 128)
                    addrType = type.substring(0, 128);
                else
                    addrType = type;
            }
        }
    }

    /**
     * Null and empty values keep the current setting; longer values are cut to 16 characters.
     */
    public void setCoordType(String type) {
        if (type != null) {
            int length = type.length();
            if (length > 0) {
                if (length > 16)
                    coordType = type.substring(0, 16);
                else
                    coordType = type;
            }
        }
    }

    /**
     * Stores the fresh scan list and its arrival time, used by the staleness check, and completes
     * any pending immediate request.
     */
    protected void onWifiScanResults(List scanResults) {
        wifiScanResults = scanResults;
        wifiUpdateTime = System.currentTimeMillis();
        deliverImmediateResult();
    }

    /**
     * Needs Immediat mode, a running engine (non-null handler) and no request already pending. If
     * a Wi-Fi scan starts, the delivery waits up to 10 s for its results; otherwise it fires after
     * 10 ms using the current readings.
     */
    public boolean requestImmediateLocation() {
        if (mode == LocServiceMode.Immediat) {
            if (handler != null && immediateTask == null) {
                int time = 10;
                if (wifiManager.isWifiEnabled()
                        && wifiManager.startScan())
                    time = 10000;
                immediateRequesting = true;
                immediateTask = new ImmediateTimeoutTask();
                handler.postDelayed(immediateTask, time);
                return true;
            }
        }
        return false;
    }

    /**
     * Detaches the receiver and listeners and cancels the periodic tasks, but keeps the services
     * and task objects so resume can reattach them. All readings and snapshots are cleared, so the
     * first result after resume is treated as new.
     */
    public void pause() {
        if (stopped || paused)
            return;
        if (wifiReceiver != null && context != null)
            context.unregisterReceiver(wifiReceiver);
        if (locationManager != null) {
            if (locationListener != null)
                locationManager.removeUpdates(locationListener);
            if (gpsStatusListener != null)
                locationManager.removeGpsStatusListener(gpsStatusListener);
        }
        if (telephonyManager != null && phoneStateListener != null)
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
        if (cellRecords != null)
            cellRecords.clear();
        if (handler != null) {
            try {
                if (locationTask != null)
                    handler.removeCallbacks(locationTask);
                if (wifiScanTask != null)
                    handler.removeCallbacks(wifiScanTask);
            } catch (Exception e) {
                Log.d("stop timer:", e.getMessage());
            }
        }

        wifiScanResults = null;
        location = null;
        lastResult = null;
        lac = 0;
        cid = 0;
        mcc = 0;
        mnc = 0;
        lastWifiList = null;
        lastLocation = null;
        lastLac = 0;
        lastCid = 0;
        paused = true;
    }

    public void resume() {
        if (stopped || !paused)
            return;
        // Forgets the satellite count from before the pause, so a fix must be seen again.
        gpsFixCount = 0;
        paused = false;
        if (telephonyManager != null && phoneStateListener != null)
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CELL_LOCATION);
        if (wifiManager != null && wifiReceiver != null)
            context.registerReceiver(wifiReceiver, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if (locationManager != null && locationListener != null
                && gpsStatusListener != null) {
            long iv = scanInterval;
            gpsStatus = null;
            // Any value other than 1000 becomes 1000, so the GPS minimum time is always 1000 ms
            // whatever scanInterval is.
            if (iv < minUpdateTimeMillis || iv > minUpdateTimeMillis)
                iv = minUpdateTimeMillis;
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, iv, 20, locationListener);
            locationManager.addGpsStatusListener(gpsStatusListener);
        }
        if (wifiManager != null && handler != null && wifiScanTask != null)
            handler.postDelayed(wifiScanTask, 0);
        if (handler != null && locationTask != null)
            handler.postDelayed(locationTask, 2000);
        // A pending immediate request is posted to run at once after resuming.
        if (handler != null && immediateTask != null)
            handler.postDelayed(immediateTask, 0);
    }

    /**
     * Returns 1 without doing anything when already running, otherwise 0. Every reading is reset,
     * and services are fetched only when their fields are null, so a start after stop() obtains
     * them again.
     */
    public int start() {
        if (!stopped)
            return 1;
        stopped = false;
        paused = false;
        gpsFixCount = -1;
        wifiScanResults = null;
        location = null;
        lac = 0;
        cid = 0;
        mcc = 0;
        mnc = 0;
        lastLac = 0;
        lastCid = 0;
        lastLocation = null;
        lastWifiList = null;
        currentResult = null;
        lastResult = null;
        wifiUpdateTime = 0;
        gpsUpdateTime = 0;
        cellRecords = new LinkedList();
        effectiveInterval = scanInterval;
        if (effectiveInterval < minInterval)
            effectiveInterval = minInterval;
        else if (effectiveInterval > maxInterval)
            effectiveInterval = maxInterval;

        // The telephony listener and device id are set up only on the first start or after stop
        // nulled the manager.
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                phoneStateListener = new CellStateListener();
                telephonyManager.listen(phoneStateListener,
                        PhoneStateListener.LISTEN_CELL_LOCATION);
                deviceId = telephonyManager.getDeviceId();
                deviceModel = Build.MODEL;
            }
        }
        if (wifiManager == null) {
            wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                if (wifiReceiver == null)
                    wifiReceiver = new WifiResultReceiver(this);
                context.registerReceiver(wifiReceiver, new IntentFilter(
                        WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
        }
        // With GPS disabled, locationManager stays null, so no GPS listener is registered and
        // needsUpdate and pause skip GPS work.
        if (!gpsEnabled) {
            locationManager = null;
            locationListener = null;
        } else {
            if (locationManager == null) {
                locationManager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    gpsStatus = null;
                    locationListener = new GpsLocationListener();
                    long iv = scanInterval;
                    // Same rule as in resume: the GPS minimum time is forced to 1000 ms.
                    if (iv < minUpdateTimeMillis || iv > minUpdateTimeMillis)
                        iv = minUpdateTimeMillis;
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, iv, 20,
                            locationListener);
                    gpsStatusListener = new GpsSatelliteListener();
                    locationManager.addGpsStatusListener(gpsStatusListener);
                }
            }
        }
        if (handler == null)
            handler = new Handler();
        // Immediat mode schedules nothing periodic; results are produced only through
        // requestImmediateLocation.
        if (mode == LocServiceMode.Background) {
            if (wifiManager != null && wifiScanTask == null) {
                wifiScanTask = new WifiScanTask();
                handler.postDelayed(wifiScanTask, 0);
            }
            if (locationTask == null) {
                locationTask = new LocationUpdateTask();
                handler.postDelayed(locationTask, 2000);
            }
        } else if (mode == LocServiceMode.Immediat) {

        }
        // Drops any leftover immediate request, so requestImmediateLocation can arm a new one.
        immediateTask = null;

        return 0;
    }

    /**
     * Builds a request on demand without touching the last* snapshot. It returns null when a GPS
     * fix has not moved from lastLocation, or when Wi-Fi matches the last list and there is no new
     * GPS position. It needs wifiManager and handler, so it only works between start and stop.
     * Unlike buildRequest it omits the device model.
     */
    public String buildRequestString() {
        StringBuffer sb = new StringBuffer(1024);
        boolean gpsUsed = false;
        boolean isNewGpsLocation = false;
        String temp;
        // GPS is considered only with at least three satellites; with no previous location the
        // position is added but does not count as new.
        if (location != null && gpsFixCount >= 3) {
            if (location != null && lastLocation != null) {
                if (Math.abs(location.getLatitude()
                        - lastLocation.getLatitude()) <= 0.0001
                        && Math.abs(location.getLongitude()
                                - lastLocation.getLongitude()) <= 0.0001)
                    return null;
                gpsUsed = true;
                isNewGpsLocation = true;
            }
            temp = buildLocationParams(location);
            if (temp != null && temp.length() > 0) {
                sb.append(temp);
            }
        }
        // Starts the Wi-Fi scan chain if it is not running, for example after WifiScanTask ended
        // on an exception or in Immediat mode.
        if (wifiManager.isWifiEnabled()) {
            if (wifiManager != null && wifiScanTask == null) {
                wifiScanTask = new WifiScanTask();
                handler.postDelayed(wifiScanTask, 0);
            }
            if (wifiScanResults != null && wifiScanResults.size() > 0) {
                if (isNewGpsLocation || !hasSimilarWifi(wifiScanResults, lastWifiList)) {
                    gpsUsed = true;
                    temp = buildWifiParams(wifiScanResults);
                    if (temp != null && temp.length() > 0)
                        sb.append(temp);
                } else
                    return null;
            }
        }
        // The cell part and the final string are produced only when cid differs from lastCid; for
        // example, lastCid 100 and cid 100 always return null.
        if ((gpsUsed || lastLac != lac) && lastCid != cid) {
            temp = buildCellParams(mcc, mnc, lac, cid, null);
            if (temp.length() > 0)
                sb.append(temp);
            if (sb.length() > 0) {
                sb.append("&addr=");
                sb.append(addrType);
                sb.append("&coor=");
                sb.append(coordType);
                sb.append("&os=android&prod=");
                sb.append(product);
                if (deviceId != null && deviceId.length() > 0) {
                    sb.append("&im=");
                    sb.append(deviceId);
                }

                return UrlEncryptor.encrypt(sb.toString()) + "|" + "tp=2";
            }
        }
        return null;
    }

    /**
     * Full teardown. Listeners are unregistered only when not paused, because pause already
     * removed them. Posted tasks are removed before the handler is nulled. Services, tasks,
     * callbacks, listeners and the cell history are all released, and a later start() obtains them
     * again.
     */
    public void stop() {
        if (stopped)
            return;
        stopped = true;
        if (!paused) {
            if (wifiReceiver != null && context != null)
                context.unregisterReceiver(wifiReceiver);
            if (locationManager != null) {
                try {
                    if (locationListener != null)
                        locationManager.removeUpdates(locationListener);
                    if (gpsStatusListener != null)
                        locationManager.removeGpsStatusListener(gpsStatusListener);
                } catch (Exception e) {
                }
            }
            if (telephonyManager != null && phoneStateListener != null)
                telephonyManager.listen(phoneStateListener,
                        PhoneStateListener.LISTEN_NONE);
        }
        locationManager = null;
        wifiManager = null;
        telephonyManager = null;
        wifiReceiver = null;
        if (handler != null) {
            try {
                if (locationTask != null)
                    handler.removeCallbacks(locationTask);
                if (wifiScanTask != null)
                    handler.removeCallbacks(wifiScanTask);
            } catch (Exception e) {
                Log.d("stop:", e.getMessage());
            }
        }
        handler = null;
        locationTask = null;
        wifiScanTask = null;
        immediateTask = null;

        lastResult = null;
        location = null;
        // Callbacks and receive listeners are dropped too, so clients must register again after
        // the next start().
        locationCallbacks.clear();
        clearReceiveListeners();
        if (cellRecords != null) {
            cellRecords.clear();
            cellRecords = null;
        }
    }

}
