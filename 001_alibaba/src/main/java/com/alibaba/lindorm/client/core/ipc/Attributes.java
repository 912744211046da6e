/*
 * Keeps a map of named byte-array attributes, locking on the map itself, with string helpers that
 * encode through Bytes. writeAttributes and readAttributes serialize the map as a variable-length
 * count followed by string key and byte-array value pairs, so the two must stay in step.
 * attributesToString renders values for logging and decodes a few known keys specially. Equality
 * compares keys and value contents entry by entry.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.feedstreamservice.StreamSchema;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Attributes {
    public static String ROUTECACHEKEY = "CACHE";
    public static String SERVERBANLIST = "SERVER_BANLIST";
    public static String NEEDROUTE = "NEEDROUTE";
    public static String SINGLEIDC = "SINGLEIDC";
    public static String PRIORITYIDC = "PRIIDC";
    public static String GLITCHTIME = "GLITCH";
    public static byte[] EMPTYVALUE = LindormClientConstants.EMPTY_BYTE_ARRAY;
    /**
     * Raw HashMap; the accessors lock on this object, and readAttributes replaces it with a fresh
     * instance.
     */
    protected Map<String, byte[]> attributes = new HashMap();

    public Attributes() {
    }

    public void setAttribute(String name, String value) {
        this.setAttribute(name, Bytes.toBytes(value));
    }

    /**
     * A null value removes the key instead of storing null, so nothing set through here maps a key
     * to null.
     */
    public void setAttribute(String name, byte[] value) {
        synchronized(this.attributes) {
            if (value != null) {
                this.attributes.put(name, value);
            } else {
                this.attributes.remove(name);
            }

        }
    }

    public byte[] getAttribute(String name) {
        synchronized(this.attributes) {
            return this.attributes.get(name);
        }
    }

    public void removeAttribute(String name) {
        synchronized(this.attributes) {
            this.attributes.remove(name);
        }
    }

    public String getAttribute(String name, String defaultValue) {
        byte[] value = this.getAttribute(name);
        return value == null ? defaultValue : Bytes.toString(value);
    }

    public byte[] getAttribute(String name, byte[] defaultValue) {
        byte[] value = this.getAttribute(name);
        return value == null ? defaultValue : value;
    }

    public boolean hasAttribute(String name) {
        synchronized(this.attributes) {
            return this.attributes.containsKey(name);
        }
    }

    /**
     * The unmodifiable wrapper is a live view of the same map, so it reflects later changes, and
     * iterating it happens outside this lock.
     */
    public Map<String, byte[]> getAttributesMap() {
        synchronized(this.attributes) {
            return Collections.unmodifiableMap(this.attributes);
        }
    }

    /**
     * Writes the size as a VInt, which is 0 for an empty map, then each key as a string and each
     * value as a byte array. Holding the lock keeps the count consistent with the entries written.
     */
    protected void writeAttributes(DataOutput out) throws IOException {
        synchronized(this.attributes) {
            if (this.attributes.isEmpty()) {
                WritableUtils.writeVInt(out, 0);
            } else {
                WritableUtils.writeVInt(out, this.attributes.size());

                for (Map.Entry<String, byte[]> attr : this.attributes.entrySet()) {
                    WritableUtils.writeString(out, attr.getKey());
                    Bytes.writeByteArray(out, attr.getValue());
                }
            }

        }
    }

    protected void readAttributes(DataInput in) throws IOException {
        int numAttributes = WritableUtils.readVInt(in);
        // A count of 0 leaves the existing map untouched. Any positive count replaces the map
        // entirely rather than merging into it, and this method takes no lock.
        if (numAttributes > 0) {
            this.attributes = new HashMap(numAttributes);

            for(int i = 0; i < numAttributes; ++i) {
                String name = WritableUtils.readString(in);
                byte[] value = Bytes.readByteArray(in);
                this.attributes.put(name, value);
            }
        }

    }

    public String attributesToString() {
        StringBuilder ret = new StringBuilder();
        synchronized(this.attributes) {
            ret.append("[");

            for (Map.Entry<String, byte[]> entry : this.attributes.entrySet()) {
                ret.append(entry.getKey());
                ret.append(" => ");
                // GLITCH values print as an int through Bytes.toInt and the SS_STREAM_SCHEMA value
                // is parsed into a StreamSchema; every other value goes through
                // Bytes.toStringBinary.
                if (entry.getKey().equals(GLITCHTIME)) {
                    ret.append(Bytes.toInt(entry.getValue()));
                } else if (entry.getKey().equals("SS_STREAM_SCHEMA")) {
                    StreamSchema streamSchema = new StreamSchema();
                    streamSchema.fromBytes(entry.getValue());
                    ret.append(streamSchema.toString());
                } else {
                    ret.append(Bytes.toStringBinary(entry.getValue()));
                }

                ret.append(",");
            }

            // Trims the comma after the last entry, so for example [A => x,B => y,] becomes [A =>
            // x,B => y]; an empty map gives [].
            if (!this.attributes.isEmpty()) {
                ret.setLength(ret.length() - ",".length());
            }

            ret.append("]");
            return ret.toString();
        }
    }

    /**
     * Two objects count as equal when their maps hold the same keys, with value arrays
     * compared by content through Arrays.equals rather than by reference.
     */
    public boolean equalsAttributes(Attributes other) {
        Map<String, byte[]> mine = this.attributes;
        Map<String, byte[]> theirs = other.attributes;
        if (mine.size() != theirs.size()) {
            return false;
        }
        for (Map.Entry<String, byte[]> entry : mine.entrySet()) {
            if (!theirs.containsKey(entry.getKey()) || !Arrays.equals(entry.getValue(), theirs.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        return hashCode(this.attributes);
    }

    public boolean equals(Object obj) {
        return obj != null && obj instanceof Attributes ? this.equalsAttributes((Attributes)obj) : false;
    }

    public String toString() {
        return this.attributesToString();
    }

    /**
     * Adds up key hash XOR array-content hash for each entry. Because addition ignores order, the
     * same entries give the same sum in any iteration order, and an empty map gives 0.
     */
    private static int hashCode(Map<String, byte[]> map) {
        int result = 0;

        for (Map.Entry<String, byte[]> entry : map.entrySet()) {
            result += entry.getKey().hashCode() ^ Arrays.hashCode(entry.getValue());
        }

        return result;
    }

}
