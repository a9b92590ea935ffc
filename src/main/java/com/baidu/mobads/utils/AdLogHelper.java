package com.baidu.mobads.utils;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/** Sends the SDK's tracking logs off the main thread. */
public class AdLogHelper {

    /** The log server (no real address is known; a .example host). */
    public static final String LOG_URL = "http://logs.example/xad/log";

    /** Sends the log {@code type} (play_start, play_completion, …) with the ad's log info and the app's package. */
    public static void sendLog(Context context, String type, JSONObject info) {
        // For type play_start and package com.app the URL starts
        // "…/xad/log?type=play_start&pk=com.app".
        StringBuilder url = new StringBuilder(LOG_URL).append("?type=").append(Uri.encode(type))
                .append("&pk=").append(Uri.encode(context.getPackageName()));
        // A null info adds nothing, because the iterator stays null and the loop ends at once.
        // Keys and values are encoded, so "a b" is sent as "a%20b".
        for (Iterator<String> keys = info == null ? null : info.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            url.append('&').append(Uri.encode(key)).append('=').append(Uri.encode(info.optString(key)));
        }
        send(url.toString());
    }

    /** Requests the log URL on a thread of its own. */
    public static void send(final String url) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // getResponseCode makes the request happen. The body is never read.
                connection.getResponseCode();
                connection.disconnect();
            } catch (IOException e) {
                // A failure is only logged, with the full URL, and the log is not sent again.
                XAdSDKFoundationFacade.getInstance().getAdLogger().i("AdLogHelper", "send failed: " + url + " " + e);
            }
        }).start();
    }
}
