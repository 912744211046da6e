/*
 * Holds a lazily created map of byte-string attributes and writes it to or reads it from a binary
 * stream as a LindormObject. The map stays null until a non-null value is set and goes back to
 * null when its last entry is removed or a zero count is read, so get, getAttributes, writeTo and
 * toString each treat null as no attributes. The wire form is a variable-length count followed by
 * that many key and value pairs, each written by ImmutableBytesPtr itself.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.ipc.LindormObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * a class to record attributes to any lindorm object
 * 
 */
public class BytesKeyAttributes implements LindormObject {

    /**
     * Null means no attributes, so objects that never get one allocate no map.
     */
    private Map<ImmutableBytesPtr, ImmutableBytesPtr> attributes = null;

    /**
     * Sets an attribute. In case value = null attribute is removed from the attributes map.
     * 
     * @param key
     * @param value
     */
    public void set(final ImmutableBytesPtr key, final ImmutableBytesPtr value) {
        // Removing from an object that never had attributes allocates nothing.
        if (attributes == null && value == null) {
            return;
        }

        if (attributes == null) {
            attributes = new HashMap<ImmutableBytesPtr, ImmutableBytesPtr>();
        }

        if (value != null) {
            attributes.put(key, value);
        } else {
            attributes.remove(key);
            // Dropping the emptied map keeps null as the single no-attributes state.
            if (attributes.isEmpty()) {
                attributes = null;
            }
        }
    }

    /**
     * Gets an attribute
     * 
     * @param key
     * @return attribute value, or null if not set
     */
    public ImmutableBytesPtr get(final ImmutableBytesPtr key) {
        if (attributes == null) {
            return null;
        }
        return attributes.get(key);
    }

    /**
     * Gets all attributes
     * 
     * @return unmodifiableMap Map of attributes
     */
    public Map<ImmutableBytesPtr, ImmutableBytesPtr> getAttributes() {
        if (attributes == null) {
            return Collections.emptyMap();
        }
        // A read-only view over the live map, so later set calls show through it.
        return Collections.unmodifiableMap(attributes);
    }

    @Override
    public void writeTo(final DataOutput out) throws IOException {
        // Null and empty both write a zero count, which readFrom turns back into null.
        if (this.attributes == null || this.attributes.size() == 0) {
            WritableUtils.writeVInt(out, 0);
        } else {
            WritableUtils.writeVInt(out, this.attributes.size());
            // Entries follow HashMap iteration order, so two objects with equal attributes may
            // serialize in different orders.
            for (Map.Entry<ImmutableBytesPtr, ImmutableBytesPtr> attr : this.attributes.entrySet()) {
                attr.getKey().writeTo(out);
                attr.getValue().writeTo(out);
            }
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        int numAttributes = WritableUtils.readVInt(in);
        // For a count of 0 the attributes are cleared back to the null map.
        if (numAttributes > 0) {
            // A fresh map replaces any earlier attributes instead of merging into them.
            this.attributes = new HashMap<ImmutableBytesPtr, ImmutableBytesPtr>();
            for (int i = 0; i < numAttributes; i++) {
                ImmutableBytesPtr key = new ImmutableBytesPtr();
                ImmutableBytesPtr value = new ImmutableBytesPtr();
                key.readFrom(in);
                value.readFrom(in);
                this.attributes.put(key, value);
            }
        } else {
            this.attributes = null;
        }
    }

    @Override
    public String toString() {
        if (attributes == null || attributes.isEmpty()) {
            return "[]";
        }

        // The output is the count followed by the entries, e.g. 2[a=1,b=2] for printable bytes.
        StringBuilder str = new StringBuilder(1024);
        str.append(attributes.size());
        str.append("[");
        for (Map.Entry<ImmutableBytesPtr, ImmutableBytesPtr> entry : attributes.entrySet()) {
            String keyStr = Bytes.toStringBinary(entry.getKey().get(), entry.getKey().getOffset(),
                entry.getKey().getLength());
            String valueStr = Bytes.toStringBinary(entry.getValue().get(), entry.getValue().getOffset(),
                entry.getValue().getLength());
            str.append(keyStr);
            str.append("=");
            str.append(valueStr);
            str.append(",");
        }
        // Removes the last comma; the map is non-empty here, so there is always one to remove.
        str.setLength(str.length() - 1);
        str.append("]");
        return str.toString();
    }
}
