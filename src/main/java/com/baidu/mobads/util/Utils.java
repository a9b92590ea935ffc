package com.baidu.mobads.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/** Static helpers of the SDK: permissions, intents, hashes, connections and the file cache. */
public final class Utils {
	/** Prefix of the SDK's cache files; VideoService trims the cache by it. */
	private static final String CACHE_PREFIX = "__sdk_";

	private Utils() {
	}

	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void callPhone(Context context, String phone) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Makes a string safe inside a single- or double-quoted JavaScript literal. */
	public static String escapeForJs(String s) {
		// Backslashes are escaped first, since escaping them later would double the ones added for
		// quotes and newlines. Example: a'b becomes a\'b.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n")
				.replace("\r", "\\r");
	}

	/** The MD5 digest of the string, in hex. */
	public static String checksum(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				// b & 0xff drops the sign so each byte prints as two hex digits. An MD5 digest
				// gives 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A file-safe key for a URL: downloads are named and tracked by it. */
	public static String keyForUrl(String url) {
		return checksum(url);
	}

	/** The cache file name for a URL. */
	public static String urlToFileName(String url) {
		// The prefix followed by the 32-digit MD5 of the URL, so equal URLs share one file.
		return CACHE_PREFIX + keyForUrl(url);
	}

	/** Where VideoService caches the video at this URL. */
	public static String getVideoPath(Context context, String url) {
		// The internal files directory (external is false), the same one VideoUpdateThread
		// downloads into.
		return cacheFile(false, context, urlToFileName(url)).getPath();
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** Throws SecurityException when the app lacks the permission. */
	public static void checkPermission(Context context, String permission) {
		if (!hasPermission(context, permission)) {
			throw new SecurityException("Permission missing, add it to AndroidManifest.xml: " + permission);
		}
	}

	public static HttpURLConnection openConnection(Context context, String url, int connectTimeout,
			int readTimeout) throws IOException {
		// The cast holds only for http and https URLs. Both timeouts are in milliseconds.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		return connection;
	}

	/** Decodes an image resource (e.g. VideoContainer.getResourceUrl(name)); the flag is unused. */
	public static Bitmap loadBitmap(URL url, boolean unused) {
		try {
			InputStream in = url.openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed even when decoding throws. A null from decodeStream, for an
				// unreadable image, is returned as is.
				in.close();
			}
		} catch (Exception e) {
			// Any failure is logged with the URL and yields null, so callers get null instead of
			// an exception.
			AdLogger.debug("Utils.loadBitmap", url, e);
			return null;
		}
	}

	/** A cache file: in the app's external files directory when external, else in its files directory. */
	private static File cacheFile(boolean external, Context context, String name) {
		File dir = external ? context.getExternalFilesDir(null) : context.getFilesDir();
		return new File(dir, name);
	}

	public static boolean fileExists(boolean external, Context context, String name) {
		return cacheFile(external, context, name).exists();
	}

	/** Marks a cache file as just used, so trimming the cache drops it last. */
	public static void touchFile(boolean external, Context context, String name) {
		cacheFile(external, context, name).setLastModified(System.currentTimeMillis());
	}

	public static void deleteFile(boolean external, Context context, String name) {
		cacheFile(external, context, name).delete();
	}

	/** Downloads the URL into the cache file; a part file is renamed once complete. */
	public static void downloadFile(boolean external, Context context, URL url, String name) throws Exception {
		File target = cacheFile(external, context, name);
		// Writing to name.part first means a fileExists check never sees a half-written target.
		File part = new File(target.getPath() + ".part");
		// Connect timeout 40 s, read timeout 60 s.
		HttpURLConnection connection = openConnection(context, url.toString(), 40000, 60000);
		try {
			copy(connection.getInputStream(), new FileOutputStream(part));
		} finally {
			connection.disconnect();
		}
		// renameTo returns false rather than throwing, so the part file is deleted here before the
		// error.
		if (!part.renameTo(target)) {
			part.delete();
			throw new IOException("cannot write " + target);
		}
	}

	/** Copies the stream to the end, then closes both. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the stream. With a non-empty buffer it never returns
			// 0, so > 0 stops exactly at the end.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
