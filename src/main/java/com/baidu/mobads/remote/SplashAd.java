/*
 * Builds a launch-type ad view, makes it fill the given parent, and hands it the callback that
 * receives its events.
 */
package com.baidu.mobads.remote;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

public final class SplashAd {

    public SplashAd(Context context, ViewGroup parent, final Handler.Callback listener, String json) {

        AdView adView = new AdView(context, null, false, AdView.INTERSTITIAL_LAUNCH_ADS, "");
        parent.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); // 设置容器尺寸，默认全屏
        adView.setListener(listener);
    }
}
