// Stand-in for the AdsMogo offers mediation SDK's adapter base class (not the real one): only the members
// that BaiDuOfferAdapter uses, so the adapter can be built and driven as the mediation SDK would.
package com.adsmogo.offers.adapters;

import android.content.Context;

import com.adsmogo.offers.obj.Offer;

public abstract class MogoOfferAdapter {

	protected Offer offer;

	public MogoOfferAdapter(Context context, Offer offer) {
		this.offer = offer;
	}

	public abstract void handle(Context context);

	public abstract long getPoints(Context context, int currencyType);

	public abstract void spendPoints(Context context, int pointTotal);

	public abstract void addPoints(Context context, int pointTotal);

	public abstract void showOffer(Context context);

	public abstract void clear();
}
