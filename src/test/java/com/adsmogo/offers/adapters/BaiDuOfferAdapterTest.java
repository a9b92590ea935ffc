package com.adsmogo.offers.adapters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.adsmogo.offers.obj.Offer;
import com.baidu.mobads.appoffers.OffersActivity;
import com.baidu.mobads.appoffers.OffersManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaiDuOfferAdapterTest {

    @Test
    public void theAdapterConfiguresOpensTheWallAndReadsTheBalance() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears IDs from the manifest and from earlier tests, so only the offer's key can supply
        // AppID and AppSEC.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = null;
        OffersManager.setAppSid(null);
        OffersManager.setAppSec(null);
        Offer offer = new Offer();
        offer.key = "{\"AppID\":\"sid6\",\"AppSEC\":\"sec6\"}";

        BaiDuOfferAdapter adapter = new BaiDuOfferAdapter(activity, offer);
        adapter.showOffer(activity);
        // showOffer must start OffersActivity.
        assertEquals(OffersActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Adding 12 points must read back as 12, so the adapter reads the balance OffersManager
        // writes.
        OffersManager.addPoints(activity, 12);
        assertEquals(12, adapter.getPoints(activity, 0));
    }
}
