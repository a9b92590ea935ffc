package com.baidu.mobads.utils;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Where a downloaded ad video is kept: the cache directory, and the file name made from its URL. */
public class VideoCacheUtils {

    /** The app's cache directory, ending in a separator. */
    public static String getCacheDir(Context context) {
        // Ends in a separator so a name can be appended directly: getCacheDir(c) +
        // getFileName(url).
        return context.getCacheDir().getPath() + File.separator;
    }

    /** The MD5 of the URL in hex. */
    public static String getFileName(String url) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, …) reads the digest as positive, and %032x pads with leading zeros. A
            // digest starting with a zero byte still gives 32 characters.
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
