package com.baidu.mobads.appoffers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches PACKAGE_ADDED broadcasts and reports installs of packages queued in pendingPackages.
 */
class InstallReceiver extends BroadcastReceiver {
    /**
     * Keyed by package name. Adding the same package again replaces the earlier entry.
     */
    public static Map<String, PendingInstall> pendingPackages = new HashMap<>();
    private static Context appContext;
    public static InstallReceiver instance = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            String dataString = intent.getDataString();
            com.baidu.mobads.appoffers.config.SdkLog.debug(new Object[]{"InstallReceiver", "---------------" + dataString});
            // The data string has the form "package:<name>". Stripping the scheme gives the key
            // used in pendingPackages.
            String packageName = dataString.replace("package:", "");
            PendingInstall pending = this.getPendingPackage(packageName);
            if(pending != null) {
                try {
                    // Waits 600 ms before reporting. This runs on the receiver's thread, so the
                    // broadcast is held up for that long.
                    Thread.sleep(600L);
                    InstallReporter.report(context, packageName, pending.taskId);
                } catch (Exception e) {
                    com.baidu.mobads.appoffers.config.SdkLog.debug("InstallReceiver", e);
                }

                // The entry is removed even when reporting failed, so each queued install is
                // reported at most once.
                this.removePendingPackage(packageName);
            } else {
                com.baidu.mobads.appoffers.config.SdkLog.debug(new Object[]{"InstallReceiver", "Not Registed"});
            }
        }

    }

    /**
     * Lazily creates and registers one receiver, holding the application context so no Activity is
     * kept alive. This is not synchronized, so concurrent first calls could register twice.
     */
    public static InstallReceiver getInstance(Context context) {
        if(instance == null) {
            instance = new InstallReceiver();
            appContext = context.getApplicationContext();
            registerReceiver();
        }

        return instance;
    }

    private static void registerReceiver() {
        com.baidu.mobads.appoffers.config.SdkLog.debug(new Object[]{"InstallReceiver", "registerReceiver"});
        IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        // PACKAGE_ADDED intents carry a package: URI, so without this data scheme the filter would
        // match nothing.
        filter.addDataScheme("package");
        appContext.registerReceiver(instance, filter);
    }

    protected synchronized boolean addPendingPackage(String packageName, String taskUrl, int taskId) {
        com.baidu.mobads.appoffers.config.SdkLog.debug("InstallReceiver", "addPackMap:packName is:", packageName);
        PendingInstall pending = new PendingInstall();
        pending.packageName = packageName;
        pending.taskUrl = taskUrl;
        pending.taskId = taskId;
        pendingPackages.put(pending.packageName, pending);
        return true;
    }

    protected synchronized PendingInstall getPendingPackage(String packageName) {
        return pendingPackages.get(packageName);
    }

    protected synchronized boolean removePendingPackage(String packageName) {
        com.baidu.mobads.appoffers.config.SdkLog.debug("InstallReceiver", "removePackMap:packName is:", packageName);
        pendingPackages.remove(packageName);
        return true;
    }
}
