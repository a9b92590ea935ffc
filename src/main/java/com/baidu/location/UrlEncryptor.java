package com.baidu.location;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes the engine's location query for the location server: URL-safe Base64 of its UTF-8 bytes,
 * without padding or line breaks.
 */
public final class UrlEncryptor {
	private UrlEncryptor() {
	}

	public static String encrypt(String query) {
		return Base64.encodeToString(query.getBytes(Charset.forName("UTF-8")),
				Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
