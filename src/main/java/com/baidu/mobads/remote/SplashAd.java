package com.baidu.mobads.remote;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

public final class SplashAd {

    public SplashAd(Context context, ViewGroup parent, final Handler.Callback listener, String json) {

        AdView f = new AdView(context, null, false, 8, "");
        parent.addView(f, new ViewGroup.LayoutParams(-1, -1)); // 设置容器尺寸，默认全屏
        f.setListener(listener);
    }
}
