package com.baidu.mobads.action;

import android.content.Context;

import com.baidu.mobads.action.util.LogUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Asks the MSA OAID SDK, reached by reflection only, for the OAID; if the SDK can't be called the
 * fallback task runs instead.
 */
class MiitOaidTask implements Runnable {
    final ActionManager manager;

    MiitOaidTask(ActionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // The flag is set before the SDK is reached, so it stays set even when the call below
        // fails and the fallback runs.
        this.manager.setMiitStarted(true);
        try {
            Class<?> listenerType = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
            final MiitOaidCallback callback = new MiitOaidCallback(this);
            // The listener interface exists only inside the MSA SDK, so a dynamic proxy stands in
            // for it. A missing class throws and ends in the catch below.
            Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // OnSupport(boolean isSupport, IdSupplier supplier)
                            if (args != null && args.length == 2 && args[1] != null) {
                                callback.onOaid((String) args[1].getClass().getMethod("getOAID").invoke(args[1]));
                            }
                            return null;
                        }
                    });
            Class.forName("com.bun.miitmdid.core.MdidSdkHelper")
                    .getMethod("InitSdk", Context.class, boolean.class, listenerType)
                    .invoke(null, this.manager.getContext(), false, listener);
        } catch (Throwable e) {
            // Any failure, including a missing SDK class or method, falls back to loadOaid.
            LogUtils.warn("miit sdk error: " + e);
            this.manager.loadOaid();
        }
    }
}
