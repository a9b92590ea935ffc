package com.baidu.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LocationClientTest {
    /** Robolectric's SDK 35 refuses the engine's GpsStatus calls, so this runs on cell data with GPS off. */
    @Test
    public void getLocationSendsTheEngineQueryAndHandsOnTheReply() throws Exception {
        StandInServer server = StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4321, 98765);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
        final List<String> replies = new ArrayList<String>();
        LocationClient client = new LocationClient(app);
        client.setServiceMode(LocServiceMode.Immediat);
        client.closeGPS();
        client.addRecerveListener(new ReceiveListener() {
            public void onReceive(String content) {
                replies.add(content);
            }
        });
        client.start();
        assertEquals(0, client.getLocation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        StandInServer.Request request = server.await("loc.example", 5000);
        for (int i = 0; i < 100 && replies.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String req = Uri.parse(request.uri.toString()).getQueryParameter("req");
        String query = new String(Base64.getUrlDecoder().decode(req.substring(0, req.indexOf('|'))), "UTF-8");
        assertTrue(query, query.startsWith("&cl=0|0|4321|98765&clt=0|0|4321|98765|0;3&addr=detail&coor=bd09"));
        assertEquals("[{\"error\":\"no gps in request\"}]", replies.toString());
    }
}
