package com.baidu.mobads.appoffers.util;

import android.content.Context;

import com.baidu.mobads.appoffers.DigestUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Download helpers: a file key for a URL, and a connection with the given timeouts.
 */
public final class HttpHelper {

    /**
     * Depends only on the URL's bytes in the platform default charset.
     */
    public static String urlToKey(String url) {
        return DigestUtil.digest(url.getBytes());
    }

    /**
     * Timeouts are in milliseconds; nothing connects until the caller connects or reads.
     */
    public static HttpURLConnection openConnection(Context context, String url, int connectTimeout, int readTimeout)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return connection;
    }
}
