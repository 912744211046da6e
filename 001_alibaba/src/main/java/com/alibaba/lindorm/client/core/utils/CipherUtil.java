package com.alibaba.lindorm.client.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes of secrets, so that the secret itself is never sent.
 */
public class CipherUtil {

    /**
     * The 128-bit MD5 digest of the text's UTF-8 bytes.
     */
    public static byte[] hash128(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        return md.digest(text.getBytes(StandardCharsets.UTF_8));
    }
}
