package com.baidu.mobads.remote;

/**
 * Fires an event into the page of a JsInterfaceParent: baidu.mobads.U.natFireEvent(caller, params).
 * The params arrive already escaped for a JS string.
 */
class FireJsEventTask implements Runnable {

    final JsInterfaceParent parent;
    final String caller;
    final String params;

    FireJsEventTask(JsInterfaceParent parent, String caller, String params) {
        this.parent = parent;
        this.caller = caller;
        this.params = params;
    }

    @Override
    public void run() {
        // With no bridge the event is dropped, not queued.
        if (parent.remoteBridge != null) {
            // caller is inserted without escaping, so it must not contain a single quote or a
            // backslash.
            parent.remoteBridge.loadUrl(String.format(
                    "javascript:(function(){baidu.mobads.U.natFireEvent('%s','%s');})()", caller, params));
        }
    }
}
