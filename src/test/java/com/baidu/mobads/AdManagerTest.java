package com.baidu.mobads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * The URL must start with that exact base. code2 is decoded once more after getQueryParameter,
     * then split on '&'. Each pair is cut at its first '=', so values may hold '=', but a pair
     * with no '=' throws.
     */
    private static Map<String, String> query(String url) throws Exception {
        assertTrue(url, url.startsWith("http://ads.example/ads/ad.php?code2="));
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : URLDecoder.decode(Uri.parse(url).getQueryParameter("code2"), "UTF-8").split("&")) {
            params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return params;
    }

    /**
     * At mdpi, px equal dp, so the screen is 480x800 and the banner is 480x80.
     */
    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    public void adRequestCarriesAppFormatSizesAndDevice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AdViewTest.PERMISSIONS);
        ReflectionHelpers.setStaticField(AdManager.class, "appId", null); // another test may have set them
        ReflectionHelpers.setStaticField(AdManager.class, "appSec", null);
        GsmCellLocation cell = new GsmCellLocation();
        // The request reports these as cid, lac and then 0, giving "98765_4321_0".
        cell.setLacAndCid(4321, 98765);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setCellLocation(cell);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView adView = new AdView(activity);
        JsInterface page = adView.getDelegate().getJsInterface();

        Map<String, String> q = query(page.getAdReqUrl("image", "http://ads.example/ads/ad.php", ""));
        assertEquals("example_app_id", q.get("appid"));
        assertEquals("debug_cpr", q.get("q"));
        assertEquals("1", q.get("md"));
        assertEquals("2", q.get("at"));
        assertEquals("480 80 480 800", q.get("w") + " " + q.get("h") + " " + q.get("sw") + " " + q.get("sh"));
        assertEquals(Build.MODEL + " " + Build.BRAND + " android", q.get("tp") + " " + q.get("brd") + " " + q.get("os"));
        assertEquals("98765_4321_0", q.get("cid"));

        // Once sid and sec are set, they replace appid and the "_cpr" prefix. md and at change
        // with the "text" format, and the third argument comes back as v.
        AdView.setAppSid("sid2");
        AdView.setAppSec("sec2");
        q = query(page.getAdReqUrl("text", "http://ads.example/ads/ad.php", "ss"));
        assertEquals("sid2 sec2_cpr 0 1 ss", q.get("appid") + " " + q.get("q") + " " + q.get("md") + " " + q.get("at")
                + " " + q.get("v"));
    }
}
