/*
 * Computes an 8-byte key hash using any MessageDigest algorithm named at construction. The full
 * digest is folded down to 8 bytes by XOR, and an all-zero result is replaced so that zero appears
 * only for null or empty input.
 */
package com.alibaba.lindorm.client.core.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MsgDigestWrapper extends KeyHashFunction {
    static final Log    LOG    = LogFactory.getLog(MsgDigestWrapper.class);
    final MessageDigest digest;

    public MsgDigestWrapper(String algorithm) throws NoSuchAlgorithmException {
        digest = MessageDigest.getInstance(algorithm);
    }

    @Override
    public byte[] computeHash(byte[] in, int inOffset, int inLen) {
        // Null or zero-length input returns 8 zero bytes without touching the digest.
        byte[] ret = new byte[8];
        if (in == null || inLen == 0) {
            return ret;
        }
        try {
            digest.update(in, inOffset, inLen);
            byte[] dbuffer = digest.digest();
            System.arraycopy(dbuffer, 0, ret, 0, ret.length);
            // fold the remaining digest bytes into the 8-byte result
            for (int i = ret.length; i < dbuffer.length; i++) {
                ret[i % ret.length] ^= dbuffer[i];
            }

            // A non-empty input that folds to all zeros returns Bytes.toBytes(-1L) instead,
            // keeping the all-zero value for empty input only.
            boolean allZero = true;
            for (byte v : ret) {
                if (v != 0) {
                    allZero = false;
                    break;
                }
            }
            if (allZero) {
                return Bytes.toBytes(-1l);
            }
            return ret;
        } catch (Exception e) {
            // Resets the digest so partial input does not leak into the next call, then logs the
            // input and rethrows unchecked.
            digest.reset();
            LOG.error("Error computing hash key for " + Bytes.toStringBinary(in, inOffset, inLen),
                e);
            throw new RuntimeException(e);
        }
    }

}
