package com.baidu.mobads.action.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Report crypto: an AES-128 key from the SHA-256 of the app key, AES/CBC with a random IV put in
 * front of the cipher text, SHA-256 hex hashes, and Base64 for the sign.
 */
public class CryptoUtils {
    public static SecretKey generateKey(String appKey) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(appKey.getBytes(StandardCharsets.UTF_8));
        // An AES-128 key is the first 16 of the 32 digest bytes.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static String hash(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                // %02x gives two lower-case hex digits per byte, e.g. byte -1 becomes "ff", for 64
                // characters in all.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            LogUtils.error("hash error: " + e);
            return "";
        }
    }

    /** Base64 of IV + AES/CBC cipher text; "" if encryption fails. */
    public static String encrypt(SecretKey key, byte[] data) {
        try {
            byte[] iv = new byte[16];
            // A fresh IV for each call makes equal payloads encrypt differently. The receiver
            // takes the first 16 bytes as the IV.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data);
            // E.g. 100 input bytes pad to 112 cipher bytes, giving 128 bytes with the IV before
            // base64.
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtils.error("encrypt error: " + e);
            return "";
        }
    }

    public static String encodeSign(String sign) {
        return Base64.encodeToString(sign.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
