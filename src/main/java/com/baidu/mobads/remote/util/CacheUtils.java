package com.baidu.mobads.remote.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.AdView;
import com.baidu.mobads.remote.download.DLPrefsHelper;
import com.baidu.mobads.util.UrlEncoder;
import com.baidu.mobads.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers of the remote package: host class names, the patch call, logs, files, bitmaps
 * and the download-manager page's ad lists. A boolean "external" picks the external storage root
 * (true) or the app's files directory (false).
 */
public final class CacheUtils {

	/** The dialog the remote package shows; AdView dismisses it when it is hidden. */
	public static Dialog dialog;

	/** Recommended apps of the download manager page, by package, in list order. */
	public static Map<String, JSONObject> rcmdAds = new LinkedHashMap<String, JSONObject>();

	/** True while a recommended list is being fetched. */
	public static AtomicBoolean rcmdPending = new AtomicBoolean(false);

	/** The file, in the files directory, that keeps the last recommended list. */
	public static String rcmdListFile = "rcmdList.txt";

	/** The ad list {"ad":[...]} handed to the download manager page. */
	public static String adList = "{\"ad\":[]}";

	/** The text of the ad list the download manager page last read. */
	public static String adListJson = "";

	/** Number of ads in the last parsed ad list; -1 before any list. */
	public static int adListState = -1;

	/**
	 * Only word characters may sit inside the braces, so a placeholder like {a-b} is left in the
	 * text unchanged.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");

	private CacheUtils() {
	}

	/** Decodes the %-escapes of a mobads:// call from the page. */
	public static String decodeUrl(String url) {
		return Uri.decode(url);
	}

	/** The host app's settings class, read for its static channelId. */
	public static String getAdSettingsClassName() {
		return AdView.getProxyPackName() + ".AdSettings";
	}

	/** The host app's ad service class, read for its static channelId. */
	public static String getAdServiceClassName() {
		return AdView.getProxyPackName() + ".AdService";
	}

	/** The host Activity that runs the remote screens named in the extra "remote_activity". */
	public static String getActivityClassName() {
		return AdView.getProxyPackName() + ".AppActivity";
	}

	/** Whether the host app declares the Activity of getActivityClassName(). */
	public static boolean canOpenInApp(Context context) {
		Intent intent = new Intent();
		intent.setClassName(context, getActivityClassName());
		// An empty result means the host app does not declare the Activity, so starting it would
		// fail.
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/**
	 * Calls the static method(Context, String) of a class of the patch the ad server delivers
	 * (AdManager.getPatchClassLoader). Without the patch nothing is called and null is returned.
	 */
	public static Object sendCommand(Context context, String className, String method, String arg) {
		try {
			ClassLoader loader = AdManager.getPatchClassLoader(context);
			if (loader == null) {
				Logger.debug("CacheUtils.sendCommand no patch", className, method);
				return null;
			}
			// The target must be public and static and take exactly (Context, String). A missing
			// patch, a missing class, a wrong signature and a method that returns null or void all
			// give null.
			return loader.loadClass(className).getMethod(method, Context.class, String.class)
					.invoke(null, context, arg);
		} catch (Exception e) {
			Logger.debug("CacheUtils.sendCommand", className, method, e);
			return null;
		}
	}

	/**
	 * Rebuilds a log URL as base?type=TYPE&k=v&...&vd=DIGEST: the query's other parameters in key
	 * order with their values URL-encoded, and vd the checksum of those values joined with ","
	 * and ended by "mobads,".
	 */
	public static String buildLogUrl(String url, int type) {
		int q = url.indexOf('?');
		Map<String, String> params = new TreeMap<String, String>();
		if (q >= 0) {
			// Empty pairs are skipped, and the old "type" is dropped because it is written first.
			// For a repeated key the last value wins.
			for (String pair : url.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				if (key.length() > 0 && !key.equals("type")) {
					// Values are decoded here and encoded again below, so the digest always covers
					// one encoding. A key without "=" gets "".
					params.put(key, eq < 0 ? "" : Uri.decode(pair.substring(eq + 1)));
				}
			}
		}
		StringBuilder sb = new StringBuilder(q < 0 ? url : url.substring(0, q));
		sb.append("?type=").append(type).append('&');
		StringBuilder values = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			String value = UrlEncoder.encode(param.getValue());
			sb.append(UrlEncoder.encode(param.getKey())).append('=').append(value).append('&');
			values.append(value).append(',');
		}
		return sb.append("vd=").append(Utils.checksum(values.append("mobads,").toString())).toString();
	}

	/** Sends a GET to the URL and logs the response code; failures are logged only. */
	public static void sendLog(Context context, String url) {
		HttpURLConnection connection = null;
		try {
			// Connect timeout is 40 s and read timeout is 60 s.
			connection = Utils.openConnection(context, url, 40000, 60000);
			connection.connect();
			Logger.log("CacheUtils.sendLog", connection.getResponseCode(), url);
		} catch (Exception e) {
			Logger.log("CacheUtils.sendLog failed", url, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The body of a GET, read as UTF-8. */
	public static String httpGet(Context context, String url, int connectTimeout, int readTimeout)
			throws IOException {
		HttpURLConnection connection = Utils.openConnection(context, url, connectTimeout, readTimeout);
		try {
			// The body is read as UTF-8 whatever charset the response declares.
			return new String(readAll(connection.getInputStream()), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** The text of a file in the files directory, or "" when it cannot be read. */
	public static String readFile(Context context, String name) {
		try {
			// A missing file and an empty file both give "".
			return new String(readAll(new FileInputStream(new File(context.getFilesDir(), name))), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/** The external storage root or the app's files directory. */
	public static String getCachePath(boolean external, Context context) {
		return external ? Environment.getExternalStorageDirectory().getPath()
				: context.getFilesDir().getPath();
	}

	/**
	 * Moves a file into a directory, keeping its name. An existing target is replaced only when
	 * overwrite is set. Gives whether the file is now there.
	 */
	public static boolean moveFile(boolean overwrite, String from, String toDir) {
		try {
			File src = new File(from);
			File dest = new File(toDir, src.getName());
			// Source and target are the same file here, so deleting the target below would also
			// delete the only copy.
			if (src.getCanonicalPath().equals(dest.getCanonicalPath())) {
				return src.exists();
			}
			// && binds tighter than ||. An existing target is deleted only when overwrite is set,
			// and a failed delete gives false.
			if (!src.exists() || dest.exists() && (!overwrite || !dest.delete())) {
				return false;
			}
			dest.getParentFile().mkdirs();
			// renameTo fails across file systems, for example from the files directory to external
			// storage. In that case the bytes are copied and the source is removed.
			if (!src.renameTo(dest)) {
				Utils.copy(new FileInputStream(src), new FileOutputStream(dest));
				src.delete();
			}
			return true;
		} catch (IOException e) {
			Logger.debug("CacheUtils.moveFile", from, toDir, e);
			return false;
		}
	}

	/** Downloads a URL into getCachePath(external)/relDir/name; a part file is renamed when done. */
	public static void downloadFile(boolean external, Context context, URL url, String name, String relDir)
			throws IOException {
		File dir = new File(getCachePath(external, context), relDir);
		dir.mkdirs();
		File target = new File(dir, name);
		// Bytes go to the part file first, so the target is never half-written. If the copy
		// throws, the part file is left behind.
		File part = new File(dir, name + ".part");
		HttpURLConnection connection = Utils.openConnection(context, url.toString(), 40000, 60000);
		try {
			Utils.copy(connection.getInputStream(), new FileOutputStream(part));
		} finally {
			connection.disconnect();
		}
		// If the rename fails, the part file is removed and an IOException reports it.
		if (!part.renameTo(target)) {
			part.delete();
			throw new IOException("cannot write " + target);
		}
	}

	/** The bytes of a cached file under getCachePath(external), or null when it cannot be read. */
	public static byte[] getCachedResource(boolean external, Context context, String name) {
		try {
			return readAll(new FileInputStream(new File(getCachePath(external, context), name)));
		} catch (IOException e) {
			Logger.debug("CacheUtils.getCachedResource", name, e);
			return null;
		}
	}

	/** Writes the bitmap to the path, creating its directory; false for a null bitmap or a failure. */
	public static boolean saveBitmap(Context context, Bitmap bitmap, String path, CompressFormat format) {
		if (bitmap == null) {
			return false;
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// Quality 100 is ignored for PNG, which is lossless.
				return bitmap.compress(format, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Logger.debug("CacheUtils.saveBitmap", path, e);
			return false;
		}
	}

	/** The icon of an APK file, or null when the file is no readable package. */
	public static Bitmap getApkIcon(Context context, File apk) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
		if (info == null || info.applicationInfo == null) {
			return null;
		}
		// An archive's ApplicationInfo does not point at its own file, so loadIcon needs these
		// paths to find the icon resource.
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		Drawable icon = info.applicationInfo.loadIcon(pm);
		if (icon instanceof BitmapDrawable) {
			return ((BitmapDrawable) icon).getBitmap();
		}
		// Intrinsic sizes are -1 for drawables without a size. The minimum of 1 keeps createBitmap
		// from throwing.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()),
				Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		icon.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static boolean isInstalled(Context context, String pkg) {
		try {
			// Throws NameNotFoundException when the package is not installed.
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The state of a package's app download, from whether it is installed, the download store
	 * (DLPrefsHelper: "dl" 1 downloading, 2 cancelled, 3 downloaded; "is" non-zero once the install
	 * was counted) and the in-progress downloads, keyed by file name (true when done).
	 * Installed: INSTALLED_BY_OTHER (never downloaded here), INSTALLED or DONE (install counted).
	 * Otherwise DOWNLOADED, DOWNLOADING, CANCELED or NONE.
	 */
	public static String getDownloadStatus(Context context, String pkg, String fileName,
			Map<String, Boolean> downloads) {
		JSONObject entry = DLPrefsHelper.getDownloadPrefs(context, pkg);
		int dl = entry.optInt("dl", 0);
		if (isInstalled(context, pkg)) {
			// An installed app with no "dl" key was never downloaded by this SDK.
			if (!entry.has("dl")) {
				return "INSTALLED_BY_OTHER";
			}
			return entry.optInt("is", 0) == 0 ? "INSTALLED" : "DONE";
		}
		// Null means the file is not in progress, and false means it is still downloading. A
		// finished download outranks dl 1, so the check order matters.
		Boolean done = downloads == null ? null : downloads.get(fileName);
		if (Boolean.TRUE.equals(done) || dl == 3) {
			return "DOWNLOADED";
		}
		if (done != null || dl == 1) {
			return "DOWNLOADING";
		}
		return dl == 2 ? "CANCELED" : "NONE";
	}

	/** Takes a server ad list as the recommended apps (by "pk") and counts it in adListState. */
	public static void parseAdList(JSONArray ads) {
		// Readers of rcmdAds must lock the same map, or they can see it half-filled.
		synchronized (rcmdAds) {
			rcmdAds.clear();
			for (int i = 0; ads != null && i < ads.length(); i++) {
				JSONObject ad = ads.optJSONObject(i);
				// Ads without "pk" are skipped but still counted in adListState. For a duplicate
				// "pk", the later ad replaces the earlier one but keeps its position in the list.
				if (ad != null && ad.optString("pk").length() > 0) {
					rcmdAds.put(ad.optString("pk"), ad);
				}
			}
			adListState = ads == null ? -1 : ads.length();
		}
	}

	/**
	 * Fills each {name} of the template with the value of name from values, else from the
	 * package's saved ad JSON (AdListPrefHelper), else from its download entry; unknown names
	 * become "".
	 */
	public static String fillTemplate(Context context, String pkg, String template,
			HashMap<String, String> values) {
		JSONObject ad;
		try {
			// A missing or unparsable saved entry counts as an empty ad.
			ad = new JSONObject(context.getSharedPreferences("__sdk_remote_adlist", Context.MODE_PRIVATE).getString(pkg, "{}"));
		} catch (Exception e) {
			ad = new JSONObject();
		}
		JSONObject entry = DLPrefsHelper.getDownloadPrefs(context, pkg);
		Matcher m = PLACEHOLDER.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String value = values != null && values.containsKey(name) ? values.get(name)
					: ad.has(name) ? ad.optString(name) : entry.optString(name, "");
			// quoteReplacement keeps $ and \ in values literal instead of treating them as group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		return m.appendTail(sb).toString();
	}

	/** Whether caching may download now: on Wi-Fi or on an emulator. */
	public static boolean canDownload(Context context) {
		String model = Build.MODEL.toLowerCase().trim();
		// "sdk" and "google_sdk" are emulator model names, so caching is not held back on an
		// emulator without Wi-Fi.
		return "sdk".equals(model) || "google_sdk".equals(model) || AdManager.isWifiEnabled(context);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole stream is held in memory.
		Utils.copy(in, out);
		return out.toByteArray();
	}
}
