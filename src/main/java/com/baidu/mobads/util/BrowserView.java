package com.baidu.mobads.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import java.util.Locale;

/**
 * A WebView with JavaScript on, for the ad page and the landing pages; tells which URLs the system
 * rather than the page must open.
 */
public class BrowserView extends WebView {
	private static final String[] AUDIO = { ".mp3", ".wav", ".ogg", ".m4a", ".aac", ".amr", ".mid" };
	private static final String[] VIDEO = { ".mp4", ".3gp", ".avi", ".mkv", ".flv", ".wmv", ".mov", ".rmvb" };

	public BrowserView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}

	/** A URL that is not a web page: another scheme (tel:, sms:, market:, …), audio or video. */
	public static boolean isExternalUrl(String url) {
		String scheme = Uri.parse(url).getScheme();
		// && binds tighter than ||. The URL is external for any non-web scheme, or for an http(s)
		// URL whose path is audio or video. A URL with no scheme gives a null scheme and counts as
		// external.
		return !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme) || isAudioUrl(url)
				|| isVideoUrl(url);
	}

	public static boolean isAudioUrl(String url) {
		return endsWith(url, AUDIO);
	}

	public static boolean isVideoUrl(String url) {
		return endsWith(url, VIDEO);
	}

	private static boolean endsWith(String url, String[] exts) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		// Lower-casing in Locale.US lets ".MP4" match whatever the device language. The query is
		// not part of the path, so "a.mp3?x=1" still matches.
		path = path.toLowerCase(Locale.US);
		for (String ext : exts) {
			if (path.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}
}
