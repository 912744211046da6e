/*
 * Builds and checks a challenge token that proves knowledge of a password without carrying the
 * password itself. create hashes the password with SHA-1, hashes a fresh timestamp and random UUID
 * together with a second hash of that password hash and the reversed user name, and XORs the two
 * digests into the token. matches works in reverse: it rebuilds the timestamp/UUID hash from the
 * stored encoded password, XORs it out of the token to recover the password hash, rehashes that
 * with the reversed name and compares the result with the stored value. writeTo and readFrom carry
 * the four fields after the inherited data.
 */
package com.alibaba.lindorm.client.core.auth;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Hex;
import com.alibaba.lindorm.client.core.utils.LindormEncodedMultiPasswords;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

/**
 * Authentication information for a user. The password used in the algorithm is
 * never transfered over the network, only the token calculated from the
 * password. Note changing thse algorithm will result version imcompatible.
 *
 */
public class AuthenticationPassport extends VersionedObjectWithAttributes {
    private String userName;
    private byte[] token;
    /**
     * Creation time in epoch milliseconds; matches compares it with the current clock, and it is
     * also hashed into the token.
     */
    private long timestamp;
    /**
     * Random UUID string generated per passport and hashed into the token, so two passports built
     * in the same millisecond still get different tokens.
     */
    private String uniqueId;

    public AuthenticationPassport() {
    }

    public AuthenticationPassport(String userName, byte[] token, long timestamp,
            String uniqueId) {
        this.userName = userName;
        this.token = token;
        this.timestamp = timestamp;
        this.uniqueId = uniqueId;
    }

    public String getUserName() {
        return this.userName;
    }

    public byte[] getToken() {
        return this.token;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getUniqueId() {
        return this.uniqueId;
    }

    private static final String REMOTE_ADDRESS = "REMOTE_ADDRESS";

    /**
     * Kept as an attribute rather than a field, so it is not among the four fields written by
     * writeTo below; getRemoteAddress returns null when it was never set.
     */
    public void setRemoteAddress(String remoteAddress) {
        this.setAttribute(REMOTE_ADDRESS, Bytes.toBytes(remoteAddress));
    }

    public String getRemoteAddress() {
        byte[] v = this.getAttribute(REMOTE_ADDRESS);
        if (v == null) {
            return null;
        } else {
            return Bytes.toString(v);
        }
    }

    /**
     * check if an encodedPassword matches
     *
     */
    public boolean matches(byte[] encodedPasswordOnStorage, long maxTimeDiffMs)
            throws IOException {
        try {
            // A non-positive maxTimeDiffMs turns the age check off; otherwise, with 60000 for
            // example, a passport created 61 s ago is rejected before any hashing is done.
            if (maxTimeDiffMs > 0 &&
                    ((System.currentTimeMillis() - this.timestamp) > maxTimeDiffMs)) {
                return false;
            }
            LindormEncodedMultiPasswords encodedPasswords =
                    new LindormEncodedMultiPasswords(encodedPasswordOnStorage);
            // create XORed SHA1(timestamp + uuid + inner) with SHA1(password), so XORing the token
            // with the same hash built from the stored value gives back SHA1(password), provided
            // the stored value equals that inner hash SHA1(SHA1(password) + reversed name).
            byte[] pwdAsXoredToken = xor(this.token,
                toSHA1(Bytes.add(Bytes.toBytes(this.timestamp),
                    Bytes.toBytes(this.uniqueId), encodedPasswords.getLindormPassword())));
            // Rehashing the recovered value with the reversed name and comparing it to the stored
            // value closes the loop: a wrong password recovers a different value and the
            // comparison fails.
            byte[] stageOnHash =
                    toSHA1(Bytes.add(pwdAsXoredToken, toReversed(this.userName)));
            return Bytes.equals(encodedPasswords.getLindormPassword(), stageOnHash);
        } catch (Throwable t) {
            throw new IOException("Failed matching with stored password for '"
                + this.userName + "'", t);
        }
    }

    @Override
    public String toString() {
        // Shows the token in hex and the timestamp as a date; the password itself is never held by
        // this object.
        return "AuthenticationPassport={'" + this.userName + "',"
            + new Date(this.timestamp) + "," + Hex.encodeHexString(this.token) + "}";
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        // The read order must mirror writeTo exactly, after the inherited data, or every later
        // field is misread.
        super.readFrom(in);
        this.userName = WritableUtils.readString(in);
        this.token = Bytes.readByteArray(in);
        this.timestamp = in.readLong();
        this.uniqueId = WritableUtils.readString(in);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, this.userName);
        Bytes.writeByteArray(out, this.token);
        out.writeLong(this.timestamp);
        WritableUtils.writeString(out, this.uniqueId);
    }

    /**
     * Produces the stored form that matches later decodes with getLindormPassword; the encoding
     * itself is done by LindormEncodedMultiPasswords.
     */
    public static byte[] createEncodedPasswordOnStorage(String userName, String password)
            throws IOException {
        try {
            return new LindormEncodedMultiPasswords(userName, password)
                .getEncodedPasswords();
        } catch (Throwable t) {
            throw new IOException("Failed creating encoded password for '" + userName
                + "'", t);
        }
    }

    public static AuthenticationPassport create(String userName, String password)
            throws IOException {
        try {
            // password hashed with SHA-1
            byte[] lindormEncPwd = toSHA1(Bytes.toBytes(password));
            String uniqueId = UUID.randomUUID().toString();
            long timestamp = System.currentTimeMillis();
            // Both operands are 20-byte SHA-1 digests, so xor combines every byte and the token is
            // 20 bytes long.
            byte[] token = xor(
                toSHA1(Bytes.add(Bytes.toBytes(timestamp), Bytes.toBytes(uniqueId),
                    toSHA1(Bytes.add(lindormEncPwd, toReversed(userName))))),
                lindormEncPwd);
            return new AuthenticationPassport(userName, token, timestamp, uniqueId);
        } catch (Throwable t) {
            throw new IOException("Failed creating authentication passport for '"
                + userName + "'", t);
        }
    }

    /**
     * A new MessageDigest is made on every call, so concurrent callers share no digest state.
     */
    public static byte[] toSHA1(byte[] key) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        return md.digest(key);
    }

    /**
     * Reverses the characters before encoding them; for example "bob1" becomes "1bob".
     */
    public static byte[] toReversed(String str) {
        return Bytes.toBytes(new StringBuilder(str).reverse().toString());
    }

    /**
     * The result has the longer input's length: bytes up to the shorter length are XORed and the
     * rest are copied from the longer input, so a 2-byte and a 4-byte array give 4 bytes whose
     * last two equal the longer array's.
     */
    public static byte[] xor(byte[] op1, byte[] op2) {
        byte[] longbytes;
        byte[] shortbytes;
        if (op1.length >= op2.length) {
            longbytes = op1;
            shortbytes = op2;
        } else {
            longbytes = op2;
            shortbytes = op1;
        }
        byte[] xorBytes = new byte[longbytes.length];
        int i = 0;
        for (; i < shortbytes.length; ++i) {
            xorBytes[i] = (byte) (shortbytes[i] ^ longbytes[i]);
        }
        for (; i < longbytes.length; ++i) {
            xorBytes[i] = longbytes[i];
        }
        return xorBytes;
    }
}
