package com.baidu.mobads.action.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

public class PermissionUtils {
    /** Permissions the app's manifest must request for the SDK to work. */
    private static final String[] REQUIRED = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE};

    public static boolean hasRequiredPermissions(Context context) {
        try {
            String[] requested = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // Only the manifest is checked, not runtime grants. An app that declares no
            // permissions gets false.
            return requested != null && Arrays.asList(requested).containsAll(Arrays.asList(REQUIRED));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
