package com.baidu.mobads.action.util;

import android.content.Context;

import com.baidu.mobads.action.ActionManager;

/**
 * Asks once, from the first resumed Activity, for the OAID again (it may be ready only once the app
 * is in front) and hands it to the manager through its OAID task.
 */
public class OaidRequester {
    public static void request(Context context) {
        // The flag is saved before the load starts, so it stays set even if the fetch fails.
        PrefsUtils.setOaidRequested(context, true);
        ActionManager.getInstance().loadOaid();
    }
}
