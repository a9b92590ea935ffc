package com.baidu.mobads.remote;

import com.baidu.mobads.remote.util.CacheUtils;

/**
 * The page's invoke(oid, method, arg, callback): calls method(Context, arg) of the patch class oid
 * and fires the callback with its result ("" when there is none, e.g. without a patch).
 */
class ReflectInvokeTask implements Runnable {

    final JsInterfaceParent parent;
    final String oid;
    final String arg;
    final String method;
    final String callback;

    ReflectInvokeTask(JsInterfaceParent parent, String oid, String arg, String method, String callback) {
        this.parent = parent;
        this.oid = oid;
        this.arg = arg;
        this.method = method;
        this.callback = callback;
    }

    /**
     * Fires the callback exactly once per run; the page cannot tell a null result from an empty
     * string.
     */
    @Override
    public void run() {
        Object result = CacheUtils.sendCommand(parent.context, oid, method, arg);
        parent.fireEvent(callback, result == null ? "" : result.toString());
    }
}
