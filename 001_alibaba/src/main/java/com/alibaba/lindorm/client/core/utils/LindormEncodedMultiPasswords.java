/*
 * Holds a user's derived credentials as a name-to-bytes map and converts it to and from a
 * versioned byte encoding. The name-and-password constructor asks the injector for a version, then
 * derives a SHA-1 based password plus an AES-encrypted copy of the plain password. The byte
 * constructor either wraps a bare 20-byte password as version 1 or parses the encoded form through
 * decode. getEncodedPasswords writes the map back through encode. getS3Credential relies on the
 * version recorded by whichever constructor ran to pick the decryption key.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.auth.AuthenticationPassport;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class LindormEncodedMultiPasswords {
    private static final String             lindormPasswordName = "lindorm.password";
    private static final String             s3CredentialName    = "s3.credential";
    /**
     * AES key for the version 2 S3 credential; encryption in createMultiPasswordsV2 and decryption
     * in getS3Credential must use this same value or decryption fails.
     */
    private static final String             s3AESKey            = "<s3-aes-key>";
    private static final int                defaultVersion      = 2;
    /**
     * Set by every constructor path: 1 for a bare 20-byte password, 2 or 3 from creation or from
     * decode; it selects the S3 key and is the value encode writes.
     */
    private int                             VERSION_NUM;
    private Map<String, byte[]>             lindormMultiPwds;

    /**
     * Builds the passwords from a plain user name and password.
     */
    public LindormEncodedMultiPasswords(String name, String password) throws Exception {
        VERSION_NUM = defaultVersion;
        // The default injector returns the version unchanged (2); an injector installed through
        // setInjector can switch new passwords to 3, and any other value makes the constructor
        // throw.
        VERSION_NUM = LindormEncodedMultiPasswordsInjector.getInjector().setVersion(VERSION_NUM);
        if (VERSION_NUM == 3) {
            createMultiPasswordsV3(name, password);
        } else if (VERSION_NUM == 2) {
            createMultiPasswordsV2(name, password);
        } else {
            throw new UnsupportedEncodingException("version num is not valid");
        }
    }

    /**
     * Turns the 32-bit MurmurHash of the user name into a 32-character string of '0' and '1',
     * least significant bit first; for example a hash of 5 gives "1010" followed by 28 zeros. The
     * same name always yields the same salt, so decryption can rebuild it.
     */
    private String generateSaltByUserName(String userName) {
        int salt = MurmurHash.hash(userName.getBytes(), 0, userName.length(), 0);
        StringBuilder saltString = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            // int -> binary string
            saltString.append(salt >> i & 1);
        }
        return saltString.toString();
    }

    /**
     * Both the v2 and v3 paths compute the stored password as SHA-1(SHA-1(password) + reversed
     * user name); v3 differs only in that the S3 credential key is the per-user salt.
     */
    private void createMultiPasswordsV3(String userName, String password) throws Exception {
        byte[] lindormPassword = AuthenticationPassport.toSHA1(Bytes.add(AuthenticationPassport.toSHA1(Bytes.toBytes(password)),
                AuthenticationPassport.toReversed(userName)));
        byte[] s3CredentialPassword = AesUtil.aesEncrypt(password, generateSaltByUserName(userName));
        lindormMultiPwds = new HashMap<>();
        lindormMultiPwds.put(lindormPasswordName, lindormPassword);
        lindormMultiPwds.put(s3CredentialName, s3CredentialPassword);
        VERSION_NUM = 3;
    }

    /**
     * Same derivation as v3, except the S3 credential is encrypted with the fixed class key, so it
     * decrypts without knowing the user name.
     */
    private void createMultiPasswordsV2(String userName, String password) throws Exception {
        byte[] lindormPassword = AuthenticationPassport.toSHA1(Bytes.add(AuthenticationPassport.toSHA1(Bytes.toBytes(password)),
                AuthenticationPassport.toReversed(userName)));
        byte[] s3CredentialPassword = AesUtil.aesEncrypt(password, s3AESKey);
        lindormMultiPwds = new HashMap<>();
        lindormMultiPwds.put(lindormPasswordName, lindormPassword);
        lindormMultiPwds.put(s3CredentialName, s3CredentialPassword);
        VERSION_NUM = 2;
    }

    /**
     * Builds the passwords from their encoded form.
     */
    public LindormEncodedMultiPasswords(byte[] encodedPasswords) throws IOException {
        // A 20-byte input, the length of one SHA-1 digest, is taken as a bare version 1 password
        // with no S3 entry; any other length is parsed as the encoded map.
        if (isLindormV1Password(encodedPasswords)) {
            lindormMultiPwds = new HashMap<>();
            lindormMultiPwds.put(lindormPasswordName, encodedPasswords);
            VERSION_NUM = 1;
        } else {
            lindormMultiPwds = decode(encodedPasswords);
        }
    }

    public int getVersion() {
        return VERSION_NUM;
    }

    /**
     * Layout read here and written by encode: an int holding the negated version, an int entry
     * count, then for each entry a string name and a byte array.
     */
    private Map<String, byte[]> decode(byte[] bytesMultiPasswords) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytesMultiPasswords);
        DataInput in = new DataInputStream(byteArrayInputStream);
        Map<String, byte[]> multiPasswords = new HashMap<>();
        int mapSize = 0;
        try {
            // read in the version
            VERSION_NUM = -in.readInt();
            if (VERSION_NUM < 1 || VERSION_NUM > 3) {
                throw new LindormException("Invalid lindorm multi-passwords version");
            }
            mapSize = in.readInt();
            for (int i = 0; i < mapSize; i++) {
                String passwordName = WritableUtils.readString(in);
                byte[] password = Bytes.readByteArray(in);
                multiPasswords.put(passwordName, password);
            }
        } catch (IOException e) {
            throw new IOException("Decode lindorm multi-passwords failed", e);
        }
        return multiPasswords;
    }

    private byte[] encode(Map<String, byte[]> multiPasswords) throws IOException {
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        DataOutput out;
        // write the version num in the front.
        out = new DataOutputStream(bstream);
        // Negated to match decode. Entry order follows HashMap iteration, so the bytes can differ
        // between maps with the same contents while still decoding to equal maps.
        out.writeInt(-VERSION_NUM);
        out.writeInt(multiPasswords.size());

        for (Map.Entry<String, byte[]> entry : multiPasswords.entrySet()) {
            WritableUtils.writeString(out, entry.getKey());
            Bytes.writeByteArray(out, entry.getValue());
        }

        return bstream.toByteArray();
    }

    private boolean isLindormV1Password(byte[] bytePassword) {
        return bytePassword.length == 20;
    }

    public byte[] getLindormPassword() {
        return lindormMultiPwds.get(lindormPasswordName);
    }

    /**
     * Returns null when no S3 entry exists, as for a version 1 password. Otherwise the key depends
     * on the version: v3 rebuilds the salt from userName, so the same name used at creation must
     * be passed; v2 ignores userName.
     */
    public String getS3Credential(String userName) throws LindormException {
        byte[] s3Credential = lindormMultiPwds.get(s3CredentialName);
        if (s3Credential == null) {
            return null;
        }
        try {
            if (getVersion() == 3) {
                return AesUtil.aesDecrypt(s3Credential, generateSaltByUserName(userName));
            } else if (getVersion() == 2) {
                return AesUtil.aesDecrypt(s3Credential, s3AESKey);
            } else {
                throw new LindormException("Invalid S3 credential version");
            }
        } catch (Exception e) {
            throw new LindormException("Decrypt s3Password failed", e);
        }
    }

    public byte[] getEncodedPasswords() throws IOException {
        return encode(lindormMultiPwds);
    }

    /**
     * Static hook for choosing the version at construction; it returns its argument unless a
     * subclass overrides setVersion. setInjector replaces the shared instance for all later
     * constructions.
     */
    public static class LindormEncodedMultiPasswordsInjector {
        protected LindormEncodedMultiPasswordsInjector() {
        }

        protected int setVersion(int version) {
            return version;
        }

        public static LindormEncodedMultiPasswordsInjector injector = new LindormEncodedMultiPasswordsInjector();

        public static LindormEncodedMultiPasswordsInjector getInjector() {
            return injector;
        }

        public static void setInjector(LindormEncodedMultiPasswordsInjector injector) {
            LindormEncodedMultiPasswordsInjector.injector = injector;
        }
    }
}
