/*
 * Receives the OAID from the fetch that OaidTask runs. It sets it on the manager and saves it
 * Base64-encoded for later inits, ignoring empty results. The value is logged with "null" when it
 * is missing.
 */
package com.baidu.mobads.action;

import android.text.TextUtils;

import com.baidu.mobads.action.util.CommonUtils;
import com.baidu.mobads.action.util.LogUtils;
import com.baidu.mobads.action.util.OaidFetcher;
import com.baidu.mobads.action.util.PrefsUtils;

class OaidCallback implements OaidFetcher.Callback {
    final OaidTask task;

    OaidCallback(OaidTask task) {
        this.task = task;
    }

    @Override
    public void onOaid(String oaid) {
        if (!TextUtils.isEmpty(oaid)) {
            ActionManager manager = this.task.manager;
            manager.oaid = oaid;
            PrefsUtils.saveOaid(manager.getContext(), CommonUtils.encodeBase64(oaid.getBytes()));
        }

        StringBuilder builder = new StringBuilder().append("设备OAID：");
        if (TextUtils.isEmpty(oaid)) {
            oaid = "null";
        }

        LogUtils.debug(builder.append(oaid).toString());
    }
}
