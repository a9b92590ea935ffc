package com.baidu.mobads.action.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Pair;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device and app facts for the report payload, read from the Android APIs. A fact the device
 * withholds (no permission, no network) is given as null.
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public class DeviceInfo {
    // The getters without a Context argument need init to have run first.
    private static volatile Context context;

    public static void init(Context ctx) {
        // The application context is kept so a passed Activity is not held.
        context = ctx.getApplicationContext();
    }

    public static String getImei() {
        try {
            // Without the phone-state permission getDeviceId throws, and null is returned.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAndroidId() {
        // Not wrapped in a try, so any exception reaches the caller.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMac() {
        try {
            return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    /** MCC+MNC of the SIM operator, e.g. 46000; null without a SIM. */
    public static Integer getOperator() {
        try {
            // "" without a SIM fails to parse and gives null. Leading zeros are lost, e.g. "00101"
            // becomes 101.
            return Integer.valueOf(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator());
        } catch (Exception e) {
            return null;
        }
    }

    /** ConnectivityManager's type of the active network (0 mobile, 1 wifi, …), -1 when offline. */
    public static int getNetworkType() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A network that is present but not connected also gives -1.
        return info == null || !info.isConnected() ? -1 : info.getType();
    }

    /** The first address of an interface that is up and not loopback, of the family asked for. */
    public static String getIpAddress(boolean ipv4) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // The family must match the request, and link-local addresses are skipped for
                    // both.
                    if (ipv4 == address instanceof Inet4Address && !address.isLinkLocalAddress()) {
                        String ip = address.getHostAddress();
                        int zone = ip.indexOf('%');
                        // Strips a zone suffix, e.g. "2001:db8::1%wlan0" becomes "2001:db8::1".
                        return zone < 0 ? ip : ip.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.debug("ip error: " + e);
        }
        return null;
    }

    /** When the app was first installed, in seconds. */
    public static long getStartTime(Context ctx) {
        PackageInfo info = packageInfo(ctx);
        // Milliseconds to whole seconds, e.g. 1700000000123 becomes 1700000000.
        return info == null ? 0L : info.firstInstallTime / 1000L;
    }

    public static String getAppVersionName(Context ctx) {
        PackageInfo info = packageInfo(ctx);
        return info == null ? null : info.versionName;
    }

    public static int getAppVersionCode(Context ctx) {
        PackageInfo info = packageInfo(ctx);
        // Gives 0 when package info can't be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppName(Context ctx) {
        return String.valueOf(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()));
    }

    /** Screen width and height in pixels. */
    public static Pair<Integer, Integer> getScreenSize(Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return new Pair<Integer, Integer>(metrics.widthPixels, metrics.heightPixels);
    }

    private static PackageInfo packageInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
