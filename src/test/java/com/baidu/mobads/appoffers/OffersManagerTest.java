package com.baidu.mobads.appoffers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OffersManagerTest {

    /** Sets the host app's manifest meta-data (null: none), so a test does not depend on the host manifest. */
    static void metaData(Context ctx, Bundle data) {
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData = data;
    }

    @Test
    public void configureThenShowOffersStartsTheWall() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These settings are static and carry over into the bridge config of the wall it opens.
        OffersManager.setAppSid("sid1");
        OffersManager.setAppSec("sec1");
        OffersManager.setAppChannel("ch1");
        OffersManager.showOffers(activity);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OffersActivity.class.getName(), intent.getComponent().getClassName());
        // The wall URL is fixed, and isFullScreen is sent as the string "false".
        assertEquals("https://mobads.baidu.com/wall/wall.htm", intent.getStringExtra("curl"));
        assertEquals("false", intent.getStringExtra("isFullScreen"));

        OffersActivity wall = Robolectric.buildActivity(OffersActivity.class, intent).setup().get();
        JsInterface bridge = (JsInterface) shadowOf(wall.getWebview()).getJavascriptInterface("MobadsSdk");
        JSONObject config = new JSONObject(bridge.getConfig());
        assertEquals("sid1", config.getString("appsid"));
        assertEquals("sec1", config.getString("appsec"));
        assertEquals("ch1", config.getString("channel"));
        assertEquals("androidwall", config.getString("platform"));
    }

    @Test
    public void missingSecretStartsNothingUntilTheManifestGivesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        metaData(activity, null);
        OffersManager.setAppSid("sid2");
        // A null secret with no manifest entry starts nothing.
        OffersManager.setAppSec(null);
        OffersManager.showOffers(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());

        Bundle data = new Bundle();
        data.putString("BaiduMobAd_APP_SEC", "sec2");
        metaData(activity, data);
        // Set to null again so the secret comes from the BaiduMobAd_APP_SEC meta-data.
        OffersManager.setAppSec(null);
        OffersManager.showOffers(activity);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pointsPersistEncryptedAndTheListenerHearsEachChange() {
        Context ctx = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> heard = new ArrayList<Integer>();
        OffersManager.setPointsChangeListener(new PointsChangeListener() {
            @Override
            public void onPointsChanged(int points) {
                heard.add(points);
            }
        });
        // The listener hears each new total: 50, then 30.
        assertTrue(OffersManager.addPoints(ctx, 50));
        assertTrue(OffersManager.subPoints(ctx, 20));
        assertTrue(new PointsStore().setCurrencyName(ctx, "coins"));

        // A fresh store still reads 30, so the total comes back from storage, not from memory.
        PointsStore fresh = new PointsStore();
        assertEquals(30, fresh.getPoints(ctx));
        assertEquals("coins", OffersManager.getCurrencyName(ctx));
        assertEquals("[50, 30]", heard.toString());
        // Even after CryptoUtil.decode, the stored value must not show the total as plain digits.
        String stored = ctx.getSharedPreferences("89438CB21161B4222CE47F9AD5AC0A2E", 0)
                .getString("41E9FCD8ED9F27A38F3526F9D2B74D3C", "");
        assertFalse(new String(CryptoUtil.decode(stored)).contains("30"));
    }

    @Test
    public void pointsRejectNonPositiveAmountsOverflowAndOverdraw() {
        Context ctx = Robolectric.buildActivity(Activity.class).setup().get();
        // This is the currency name when none has been set.
        assertEquals("积分", OffersManager.getCurrencyName(ctx));
        assertFalse(OffersManager.addPoints(ctx, 0));
        assertFalse(OffersManager.addPoints(ctx, -5));
        // MAX_VALUE - 1 plus 2 would overflow, so it is refused and the total stays at MAX_VALUE -
        // 1. Taking more than the balance, or 0, is refused too.
        assertTrue(OffersManager.addPoints(ctx, Integer.MAX_VALUE - 1));
        assertFalse(OffersManager.addPoints(ctx, 2));
        assertFalse(OffersManager.subPoints(ctx, Integer.MAX_VALUE));
        assertFalse(OffersManager.subPoints(ctx, 0));
        assertTrue(OffersManager.subPoints(ctx, Integer.MAX_VALUE - 1));
        assertEquals(0, OffersManager.getPoints(ctx));
    }
}
