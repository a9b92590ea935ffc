package com.baidu.mobads.action.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Finds the OAID without the MSA SDK, from where the system keeps it (on Huawei devices the global
 * setting "pps_oaid"). Delivers null when the device holds none.
 */
public class OaidFetcher {
    public interface Callback {
        void onOaid(String oaid);
    }

    private final Callback callback;

    public OaidFetcher(Callback callback) {
        this.callback = callback;
    }

    public void fetch(Context context) {
        // Runs on the calling thread and passes on whatever the setting holds, null when it is
        // unset.
        this.callback.onOaid(Settings.Global.getString(context.getContentResolver(), "pps_oaid"));
    }
}
