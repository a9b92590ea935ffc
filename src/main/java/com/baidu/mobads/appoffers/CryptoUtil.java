package com.baidu.mobads.appoffers;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base64 (through Base64Codec) and the stored balance's cipher: AES keyed from a password and a salt
 * (PBKDF2), the salt also serving as the IV.
 */
final class CryptoUtil {

    static byte[] decode(String text) {
        return Base64Codec.decode(text);
    }

    static String encode(byte[] data) {
        return Base64Codec.encode(data);
    }

    /**
     * 16 bytes, one AES block, so the same bytes can also serve as the IV.
     */
    static byte[] newSalt() {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    static String encodeSalt(byte[] salt) {
        return encode(salt);
    }

    static byte[] decodeSalt(String text) {
        return decode(text);
    }

    static byte[] encrypt(byte[] data, String password, byte[] salt) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, password, salt).doFinal(data);
    }

    static byte[] decrypt(byte[] data, String password, byte[] salt) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, password, salt).doFinal(data);
    }

    /**
     * PBKDF2-HMAC-SHA1 with 1000 iterations gives a 128-bit AES key. The IV must be 16 bytes, so
     * any other salt length makes init throw. Decryption needs the password and salt used to
     * encrypt.
     */
    private static Cipher cipher(int mode, String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000, 128);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(salt));
        return cipher;
    }
}
