package com.baidu.mobads.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Encodes a whole query so that it travels as the value of one URL parameter. */
public final class UrlEncoder {
	private UrlEncoder() {
	}

	public static String encode(String s) {
		try {
			// UTF-8 is always present on the JVM, so the catch is not expected to run. Spaces
			// become "+".
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
