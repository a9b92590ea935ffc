// Stand-in for the mediation SDK's logger net.cavas.show.util.L (not the real one): writes to the Android log.
package net.cavas.show.util;

import android.util.Log;

public class L {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
