package com.baidu.mobads.remote.util;

import android.util.Base64;

/**
 * Base64 text of binary data, wrapped in lines as in MIME; callers that need one line remove
 * the line breaks.
 */
public class Base64Encoder {

	public String encode(byte[] data) {
		// DEFAULT breaks lines every 76 characters and ends with a newline, which is why
		// single-line callers strip the breaks.
		return Base64.encodeToString(data, Base64.DEFAULT);
	}
}
