package com.baidu.mobads.remote.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Encodes a device id for the "sn" parameter: URL-safe Base64 of its UTF-8 bytes, so the value
 * can sit in a query without escaping. A null id gives "".
 */
public final class Codec {

	private Codec() {
	}

	public static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return Base64.encodeToString(value.getBytes("UTF-8"),
					Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available in Java, so this branch only satisfies the checked
			// exception.
			return "";
		}
	}
}
