/*
 * Receives the OAID found by the fetcher that MiitOaidTask starts. It stores it on the shared
 * manager and saves it Base64-encoded so the next init can restore it. An empty result keeps the
 * previous value, and the outcome is logged either way.
 */
package com.baidu.mobads.action;

import android.text.TextUtils;

import com.baidu.mobads.action.util.CommonUtils;
import com.baidu.mobads.action.util.LogUtils;
import com.baidu.mobads.action.util.OaidFetcher;
import com.baidu.mobads.action.util.PrefsUtils;

class MiitOaidCallback implements OaidFetcher.Callback {
    final MiitOaidTask task;

    MiitOaidCallback(MiitOaidTask task) {
        this.task = task;
    }

    @Override
    public void onOaid(String oaid) {
        if (!TextUtils.isEmpty(oaid)) {
            ActionManager manager = this.task.manager;
            manager.oaid = oaid;
            PrefsUtils.saveOaid(manager.context, CommonUtils.encodeBase64(manager.oaid.getBytes()));
        }

        StringBuilder builder = new StringBuilder().append("设备OAID：");
        if (TextUtils.isEmpty(oaid)) {
            // This reassignment only affects the log text, printing "null" for a missing value.
            oaid = "null";
        }

        LogUtils.debug(builder.append(oaid).toString());
    }
}
