package com.baidu.mobads.appoffers;

import java.security.MessageDigest;

/**
 * MD5 of the given bytes as 32 upper-case hex digits.
 */
public final class DigestUtil {

    public static String digest(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // Masking keeps each byte to two digits, e.g. byte -1 → "FF".
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
