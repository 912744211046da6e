/*
 * Encrypts a string to bytes and decrypts bytes back to a string with AES. Both methods build
 * their key through secretKey, so only the same key text decrypts what was encrypted. A new Cipher
 * is made on every call, so no cipher state is shared between calls.
 */
package com.alibaba.lindorm.client.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (ECB, PKCS5 padding) with a key derived from a text: the first 16 bytes of the SHA-256
 * of its UTF-8 bytes.
 */
public class AesUtil {

    private static final String ALGORITHM      = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * The result length is a multiple of 16, because PKCS5 padding always adds at least one byte,
     * e.g. 5 UTF-8 bytes give 16 and 16 give 32.
     */
    public static byte[] aesEncrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
        return cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
    }

    public static String aesDecrypt(byte[] encrypted, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), ALGORITHM);
    }
}
