/*
 * Holds optional per-call metadata as a map from a one-byte tag to raw bytes, written and read as
 * a count followed by tag, length and value entries. Typed setters encode values with Bytes or
 * WritableUtils, and the matching getters decode them, returning null when the tag is absent (0
 * for the wait time). readFrom puts entries into the existing map, so reading into a non-empty
 * instance merges, with repeated tags overwriting earlier values.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.auth.AuthenticationPassport;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * RPC call enhancement, define some optional parameters, which will be processed in serialize/deserialize.
 */
public class RpcOptionalParams implements LindormObject {

    /**
     * Wait time in whole seconds; still written next to CLIENT_WAIT_TIME_MS and read only when the
     * millisecond tag is missing.
     */
    @Deprecated
    public static final byte  CLIENT_WAIT_TIME            = 1;
    /**
     * Tag values are part of the wire format, so the writing and reading sides must use the same
     * numbers.
     */
    public static final byte  CLIENT_SEND_TIME            = 2;
    public static final byte  SERVER_RECEIVE_TIMESTAMP    = 3;
    public static final byte  SERVER_EXECUTION_TIME       = 4;
    public static final byte  USERNAME                   = 5;
    public static final byte  SIGNATURE               = 6;
    public static final byte  SIGNATURE_TIMESTAMP               = 7;
    public static final byte  AUTHENTICATION_PASSPORT     = 8;
    public static final byte  CLIENT_VERSION              = 9;
    public static final byte  DO_AS_USER                  = 10;
    public static final byte  SKIP_CONSISTENCY_CEHCK      = 11;
    public static final byte  CLIENT_WAIT_TIME_MS         = 12;    
    /**
     * HashMap keeps no order, so writeTo emits entries in no fixed order and readFrom does not
     * rely on one.
     */
    private Map<Byte, byte[]> options                     =  new HashMap<Byte, byte[]>();

    public String getUsername() {
    	byte[] value = options.get(USERNAME);
        if (value == null) {
            return null;
        }
        else {
            return Bytes.toString(value);
        }
    }

    public byte[] getSignature() {
        return options.get(SIGNATURE);       
    }

    public Long getSignatureTimestamp() {
        byte[] value = options.get(SIGNATURE_TIMESTAMP);
        if (value == null) {
            return null;
        } else {
            return Bytes.toLong(value);
        }
    }

    /**
     * Prefers the millisecond tag and otherwise converts the seconds tag, e.g. 3 stored seconds
     * gives 3000; with neither tag it returns 0, not null.
     */
    public Integer getMaxClientWaitTime() {
        byte[] value = options.get(CLIENT_WAIT_TIME_MS);
        if (value != null) {
            return Bytes.toInt(value);
        }
        
        value = options.get(CLIENT_WAIT_TIME);
        if (value == null) {
            // No client wait time option
            return 0;
        } else {
            // return the client wait time in millisecond
            return Bytes.toShort(value) * 1000;
        }
    }

    public Long getClientSendTime() {
        byte[] value = options.get(CLIENT_SEND_TIME);
        if (value == null) {
            return null;
        }
        else {
            return Bytes.toLong(value);
        }
    }
    
    public Long getServerReceiveTimestamp() {
        byte[] value = options.get(SERVER_RECEIVE_TIMESTAMP);
        if (value == null) {
            return null;
        }
        else {
            return Bytes.toLong(value);
        }
    }

    public Integer getServerExceutionTime() {
        byte[] value = options.get(SERVER_EXECUTION_TIME);
        if (value == null) {
            return null;
        }
        else {
            return Bytes.toInt(value);
        }
    }
    
    public void setUsername(String userName) {
    	options.put(USERNAME, Bytes.toBytes(userName));             
    }

    public void setSignature(byte[] signature) {
        options.put(SIGNATURE, signature);
    }
    
    public void setDoAsUser(String doAsUser) {
        options.put(DO_AS_USER, Bytes.toBytes(doAsUser));
    }

    public void setSignatureTimestamp(long signatureTimestamp) {
        options.put(SIGNATURE_TIMESTAMP, Bytes.toBytes(signatureTimestamp));            
    }

    /**
     * @param clientWaitTime
     *            client wait time in millisecond
     */
    public void setMaxClientWaitTime(int clientWaitTime) {
        // CLIENT_WAIT_TIME is in second, round up the clientWaitTime
        short clientWaitTimeS = (short) ((clientWaitTime + 999) / 1000);
        // Both tags are written: 1500 ms becomes (1500 + 999) / 1000 = 2 seconds in the old tag
        // and 1500 in the new one; the short cast wraps for more than 32767 seconds.
        options.put(CLIENT_WAIT_TIME, Bytes.toBytes(clientWaitTimeS));
        options.put(CLIENT_WAIT_TIME_MS, Bytes.toBytes(clientWaitTime));
    }
    
    public void setClientSendTime(long clientStartTime) {
        options.put(CLIENT_SEND_TIME, Bytes.toBytes(clientStartTime));
    }
    
    public void setServerReceiveTimestmp(long receiveTimestamp) {
        options.put(SERVER_RECEIVE_TIMESTAMP, Bytes.toBytes(receiveTimestamp));
    }
    
    public void setServerExecutionTime(int executionTime) {
        options.put(SERVER_EXECUTION_TIME, Bytes.toBytes(executionTime));
    }

    public void setSkipConsistencyCheck(boolean skipConsistencyCheck) {
        options.put(SKIP_CONSISTENCY_CEHCK, Bytes.toBytes(skipConsistencyCheck));
    }
    
    public Boolean skipConsistencyCheck() {
        byte[] value = options.get(SKIP_CONSISTENCY_CEHCK);
        if (value == null) {
            return null;
        }
        else {
            return Bytes.toBoolean(value);
        }
    }
    
    /**
     * Each call decodes a new passport from the stored bytes.
     */
    public AuthenticationPassport getAuthPassport() throws IOException {
        byte[] value = options.get(AUTHENTICATION_PASSPORT);
        if (value == null) {
            return null;
        }
        else {
            AuthenticationPassport passport = new AuthenticationPassport();          
            WritableUtils.getWritable(value, passport);
            return passport;
        }
    }
    
    public void setClientVersion(String version) {
        // A null version is skipped, so the tag stays absent and getClientVersion returns null.
        if(version != null)
            options.put(CLIENT_VERSION, Bytes.toBytes(version));
    }
    
    public String getClientVersion() {
        byte[] value = options.get(CLIENT_VERSION);
        if (value == null) {
            return null;
        }
        else {
            return Bytes.toString(value);
        }
    }

    public String getDoAsUser() {
        byte[] value = options.get(DO_AS_USER);
        if (value == null) {
            return null;
        }
        else {
            return Bytes.toString(value);
        }
    }
    
    public void setAuthPassport(AuthenticationPassport passport) throws IOException {
    	options.put(AUTHENTICATION_PASSPORT, WritableUtils.getBytes(passport));
    }


	@Override
	public void readFrom(DataInput dis) throws IOException {
		// A negative count makes the loop read nothing.
		int optionSize = dis.readInt();
		for(int i = 0; i < optionSize; i++) {
			byte tag = dis.readByte();
			int len = dis.readInt();
			byte[] value = readValue(dis, len);
			options.put(tag, value);
		}
	}

	/**
	 * Reads in chunks of at most 8192 bytes into a growing buffer instead of allocating len bytes
	 * up front, so memory grows only as data arrives; len 20000 reads 8192, 8192 and then 3616.
	 * Zero gives an empty array, and a stream that ends early makes readFully throw EOFException.
	 */
	private static byte[] readValue(DataInput in, int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid option length: " + len);
		}
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}


	@Override
	public void writeTo(DataOutput output) throws IOException {
		// Layout per entry matches readFrom: a byte tag, an int length, then that many value
		// bytes.
		output.writeInt(options.size());
		for(Map.Entry<Byte, byte[]> option : options.entrySet()) {
			output.writeByte(option.getKey());
			output.writeInt(option.getValue().length);
			output.write(option.getValue());
		}	
	}
}
