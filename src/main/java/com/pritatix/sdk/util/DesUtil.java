package com.pritatix.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES text encryption (DES/CBC/PKCS5Padding, Base64 without line breaks).
 * The 8-byte key is the first half of MD5(key text) and the IV its second half, so the same text
 * and key always give the same result (the login password is sent in this form).
 * Every method returns "" on any failure.
 */
public class DesUtil {

    private static final String DEFAULT_KEY = BaseConstantUtil.G_1;

    public static String encrypt(String plain) {
        return encrypt(plain, DEFAULT_KEY);
    }

    public static String decrypt(String encrypted) {
        return decrypt(encrypted, DEFAULT_KEY);
    }

    private static String encrypt(String plain, String key) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public static String decrypt(String encrypted, String key) {
        try {
            byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(md5, 0, 8), "DES"),
                new IvParameterSpec(Arrays.copyOfRange(md5, 8, 16)));
        return cipher;
    }
}
