package com.baidu.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import stubs.server.StandInServer;

/**
 * Runs the location client and engine on shadowed radios. A StandInServer captures the requests to
 * loc.example.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class LocationClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Everything the listeners deliver, in order: queries, contents and "changed".
     */
    private final List<String> heard = new ArrayList<String>();

    /** The device's radios: a GSM cell and a Wi-Fi scan, with the location permissions granted. */
    public static void radios(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator 46000 shows up in the query as 460|0, followed by LAC 98 and the cell id.
        shadowOf(tm).setNetworkOperator("46000");
        shadowOf(tm).setDeviceId("860000000000001");
        cell(app, 4321);
        wifi(app, "00:11:22:33:44:aa", "00:11:22:33:44:bb");
    }

    static void cell(Context app, int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(98, cid);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
    }

    static void wifi(Context app, String... bssids) {
        List<ScanResult> scan = new ArrayList<ScanResult>();
        for (String bssid : bssids) {
            ScanResult result = new ScanResult();
            result.BSSID = bssid;
            // Levels start at -40 and fall by one per access point. The query carries them without
            // a sign, as 40 and 41.
            result.level = -40 - scan.size();
            scan.add(result);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
    }

    /** A GPS fix from four satellites. */
    public static void gps(Context app, double lon, double lat) {
        ShadowGpsStatusLocationManager lm = Shadow.extract(app.getSystemService(Context.LOCATION_SERVICE));
        GnssStatus.Builder satellites = new GnssStatus.Builder();
        for (int svid = 1; svid <= 4; svid++) {
            // Four GPS satellites, each marked as used in the fix.
            satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 0, 45, true, true, true, false, 0, false, 0);
        }
        lm.simulateGnssStatus(satellites.build());
        Location fix = new Location("gps");
        fix.setLongitude(lon);
        fix.setLatitude(lat);
        // Speed is in m/s, so 10 is sent as s=36.0 (times 3.6). The bearing 90 is sent as d=90.0.
        fix.setSpeed(10);
        fix.setBearing(90);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        lm.simulateLocation(fix);
    }

    /** 002's engine on the same radios, its queries heard here. */
    private LocationEngine engine(LocServiceMode mode) {
        radios(app);
        LocationEngine engine = new LocationEngine(app);
        engine.setMode(mode);
        engine.addLocationCallback(query -> heard.add(query));
        engine.addReceiveListener(query -> heard.add(query));
        engine.start();
        return engine;
    }

    @Test
    public void engineKeepsReportingWithAFixAtTheOriginOrAWifiLevelOfZero() {
        LocationEngine engine = engine(LocServiceMode.Background);
        // A fix at 0,0 is left out of the query, yet reporting must go on.
        gps(app, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        engine.buildRequestString(); // the fix adds no query part, the rest still goes
        assertEquals(1, heardAfter(3));
        wifi(app, "00:11:22:33:44:cc");
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getScanResults().get(0).level = 0;
        assertEquals(2, heardAfter(6));
    }

    @Test
    public void engineAnswersARequestPendingAcrossPauseAndTakesTheNext() {
        LocationEngine engine = engine(LocServiceMode.Immediat);
        assertEquals(true, engine.requestImmediateLocation());
        engine.pause();
        // Eleven seconds pass while paused. By one second after resume exactly one answer has been
        // heard, and a new request is then accepted.
        heardAfter(11);
        engine.resume();
        assertEquals(1, heardAfter(1));
        assertEquals(true, engine.requestImmediateLocation());
    }

    private LocationClient start(LocServiceMode mode) {
        radios(app);
        LocationClient client = new LocationClient(app);
        client.setServiceMode(mode);
        client.setProdName("host");
        client.addRecerveListener(content -> heard.add(content));
        client.addLocationChangedlistener(() -> heard.add("changed"));
        client.start();
        return client;
    }

    @Test
    public void immediateLocationSendsCellWifiAndGpsAndAnswersOnce() throws Exception {
        StandInServer server = StandInServer.start();
        server.clear();
        LocationClient client = start(LocServiceMode.Immediat);
        gps(app, 116.404, 39.915);
        // getLocation returns 0 here, and the answer comes later through the listeners.
        assertEquals(0, client.getLocation());
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to five seconds for the request and decodes its req parameter.
        String query = query(server.await("loc.example", 5000));
        awaitHeard(1);
        assertEquals("&cl=460|0|98|4321&clt=460|0|98|4321|S;3&ll=116.40400|39.91500&s=36.0&d=90.0&wf=0011223344aa;40;"
                + "|0011223344bb;41;&addr=detail&coor=bd09&os=android&prod=host&im=860000000000001&mb=" + Build.MODEL,
                query.replaceFirst("\\|\\d+;3&", "|S;3&")); // S: seconds in the cell
        assertEquals("[{\"content\":{\"radius\":\"20\",\"point\":{\"x\":\"116.40400\",\"y\":\"39.91500\"}}}]", heard.toString());

        // A new scan and eleven more seconds must bring no second answer: one request, one answer.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, heard.size());
    }

    @Test
    public void unusableGpsOrWifiReadingsAreLeftOutOfTheQuery() throws Exception {
        StandInServer server = StandInServer.start();
        server.clear();
        LocationClient client = start(LocServiceMode.Immediat);
        gps(app, 0, 0);
        ScanResult ap = new ScanResult();
        ap.BSSID = "00:11:22:33:44:aa"; // level 0
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(ap));
        assertEquals(0, client.getLocation());
        shadowOf(Looper.getMainLooper()).idle();
        String query = query(server.await("loc.example", 5000));
        // The query is the failure message, so a failed run shows what was sent.
        assertEquals(query, false, query.contains("&ll=") || query.contains("&wf="));
    }

    @Test
    public void gpsIsSentWithDotsUnderACommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Under GERMANY, locale-dependent formatting would write 116,40400, but the query must
        // keep dots.
        Locale.setDefault(Locale.GERMANY);
        try {
            StandInServer server = StandInServer.start();
            server.clear();
            LocationClient client = start(LocServiceMode.Immediat);
            gps(app, 116.404, 39.915);
            client.getLocation();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(true, query(server.await("loc.example", 5000)).contains("&ll=116.40400|39.91500&s=36.0&d=90.0&"));
        } finally {
            // Restores the default locale for the other tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aListenerMayStopTheClient() {
        LocationClient client = start(LocServiceMode.Background);
        // The client is stopped from inside its own callback, so a later cell change brings no
        // further event.
        client.addLocationChangedlistener(client::stop);
        assertEquals(1, heardAfter(2));
        cell(app, 4322);
        assertEquals(1, heardAfter(6));
    }

    @Test
    public void firstGpsFixIsANewLocationForBuildLocationParams() throws Exception {
        radios(app);
        LocationFetcher fetcher = new LocationFetcher(app);
        fetcher.start();
        // The fix comes two seconds after start, and as the first fix it must still appear in the
        // params.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        gps(app, 116.404, 39.915);
        shadowOf(Looper.getMainLooper()).idle();
        String params = fetcher.buildLocationParams();
        assertEquals(true, params != null && decode(params).contains("&ll=116.40400|39.91500"));
    }

    private void awaitHeard(int count) throws InterruptedException {
        // Polls up to 100 × 50 ms, five seconds in all, because the answer arrives on another
        // thread. Idling the main looper delivers it.
        for (int i = 0; i < 100 && heard.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void askingAgainWithoutMovingSendsTheLastQueryAgain() throws Exception {
        StandInServer server = StandInServer.start();
        LocationClient client = start(LocServiceMode.Immediat);
        gps(app, 116.404, 39.915);
        client.getLocation();
        shadowOf(Looper.getMainLooper()).idle();
        awaitHeard(1);
        // Cleared after the first answer, so only the repeated ask's requests are counted.
        server.clear();
        assertEquals(0, client.getLocation());
        shadowOf(Looper.getMainLooper()).idle();
        awaitHeard(2);
        // The repeated ask sends exactly one request and delivers the same content again.
        assertEquals(1, server.requests().size());
        assertEquals(heard.get(0), heard.get(1));
    }

    @Test
    public void backgroundGetLocationSendsTheNewestQuery() throws Exception {
        StandInServer server = StandInServer.start();
        server.clear();
        List<Integer> codes = new ArrayList<Integer>();
        LocationClient client = start(LocServiceMode.Background);
        // getLocation called inside the change listener must return 0 each time.
        client.addLocationChangedlistener(() -> codes.add(client.getLocation()));
        heardAfter(2);
        cell(app, 4322);
        heardAfter(3);
        assertEquals("[0, 0]", codes.toString());
        // The second request is sent from another thread, so wait up to five seconds.
        for (int i = 0; i < 100 && server.requests().size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(true, query(server.requests().get(1)).startsWith("&cl=460|0|98|4322&"));
    }

    /** The query that a request to the location server carries, decoded. */
    private static String query(StandInServer.Request request) throws Exception {
        return decode(Uri.parse(request.uri.toString()).getQueryParameter("req"));
    }

    private static String decode(String req) throws Exception {
        // req holds URL-safe Base64 of the query up to its first '|'. A req without '|' throws
        // here.
        return new String(Base64.getUrlDecoder().decode(req.substring(0, req.indexOf('|'))), "UTF-8");
    }

    private int heardAfter(int seconds) {
        // Moves the main looper's clock on by that many seconds, running what falls due, and
        // returns the running total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return heard.size();
    }

    @Test
    public void backgroundTellsWhenCellWifiOrGpsChanges() {
        start(LocServiceMode.Background);
        // One event within two seconds of start, then none while nothing changes.
        assertEquals(1, heardAfter(2));
        assertEquals(1, heardAfter(6));
        cell(app, 4322);
        assertEquals(2, heardAfter(3));
        wifi(app, "00:11:22:33:44:cc", "00:11:22:33:44:dd");
        assertEquals(3, heardAfter(6));
        gps(app, 116.404, 39.915);
        assertEquals(4, heardAfter(3));
        // No further event in six quiet seconds after the GPS change.
        assertEquals(4, heardAfter(6));
        // The fourth entry is the change listener's "changed".
        assertEquals("changed", heard.get(3));
    }
}
