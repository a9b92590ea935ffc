// Stand-in for the AdsMogo offers mediation SDK's offer record (not the real one): the network's key
// (a JSON text) and the offer type.
package com.adsmogo.offers.obj;

public class Offer {

	public String key;

	public int type;
}
