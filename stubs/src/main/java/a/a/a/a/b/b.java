/*
 * Stand-in for the outside device-id (CUID) generator that the tracking SDK calls as a.a.a.a.b.b;
 * not the real one. b(Context) gives an id hashed from this device's Android ID, model and maker.
 */
package a.a.a.a.b;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;

public class b {
    public static String b(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest((androidId + Build.MODEL + Build.MANUFACTURER).getBytes("UTF-8"))) {
                hex.append(String.format("%02X", x));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
