/*
 * Background job started by loadOaid. It runs an OaidFetcher that reports to an OaidCallback. Any
 * exception is only logged, leaving the OAID unchanged.
 */
package com.baidu.mobads.action;

import com.baidu.mobads.action.util.LogUtils;
import com.baidu.mobads.action.util.OaidFetcher;

class OaidTask implements Runnable {
    final ActionManager manager;

    OaidTask(ActionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            new OaidFetcher(new OaidCallback(this)).fetch(manager.getContext());
        } catch (Exception e) {
            LogUtils.warn(e.getMessage());
        }

    }
}
