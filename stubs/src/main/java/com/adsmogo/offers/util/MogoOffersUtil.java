// Stand-in for the AdsMogo offers mediation SDK's utility class (not the real one): its log tag only.
package com.adsmogo.offers.util;

public class MogoOffersUtil {

	public static final String ADSMOGO = "AdsMOGO SDK";
}
