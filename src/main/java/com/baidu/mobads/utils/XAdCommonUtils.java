package com.baidu.mobads.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Common utils of the SDK. */
public class XAdCommonUtils {

    /** Opens the url in the device's browser, outside the host app. */
    public void browserOutside(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an Activity start the browser.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
