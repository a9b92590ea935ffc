// Stand-in for the AdsMogo offers mediation SDK's entry class (not the real one): an adapter reports its
// network's balance here; the stand-in only logs it.
package com.adsmogo.offers;

import android.content.Context;
import android.util.Log;

import com.adsmogo.offers.adapters.MogoOfferAdapter;

public class MogoOffer {

	public static void pointChange(Context context, MogoOfferAdapter adapter, int type, long total) {
		Log.i("MogoOffer", "pointChange type=" + type + " total=" + total);
	}
}
