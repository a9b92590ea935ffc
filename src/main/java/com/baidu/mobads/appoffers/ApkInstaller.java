package com.baidu.mobads.appoffers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Installing a downloaded offer app and crediting it once installed, and the wall's no-network page.
 */
final class ApkInstaller {

	static String getErrorPage() {
		// A fixed page that needs no network, in Chinese and English.
		return "<html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\"></head>"
				+ "<body style=\"text-align:center;padding-top:40%;color:#333\">"
				+ "<p>网络不可用，请检查网络设置后重试</p><p>Network unavailable, please check your connection</p>"
				+ "</body></html>";
	}

	static void install(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the install screen start from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/** Credits the points of an installed offer app once: the package name is its sign in the ledger. */
	static boolean addPoints(Context context, String pkg, int points) {
		// The && short-circuits: the store is credited only when savePoint returns true, so a
		// false from the ledger adds no points.
		return PointDbHelper.savePoint(context, pkg, System.currentTimeMillis(), points)
				&& PointsStore.getInstance().addPoints(context, points);
	}
}
