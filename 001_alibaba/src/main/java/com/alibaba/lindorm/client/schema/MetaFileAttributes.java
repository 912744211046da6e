/*
 * Holds meta file settings as named byte values in the inherited attribute map and moves them
 * between text and binary form. applyNewConf parses a comma-separated name=value string into typed
 * attributes, and readString uses it to build a fresh instance. The typed getters decode each
 * value with a fallback, toString writes the map back in the same text form, and writeTo/readFrom
 * hand serialization to the parent's attribute methods.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.ipc.Attributes;
import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.StringUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MetaFileAttributes extends Attributes implements LindormObject {

    /**
     * The three keys that applyNewConf recognises, filled by the static block below; the
     * error-rate key appears only as a literal in this class.
     */
    public static final Set<String> ALL_ATTRIBUTE_KEYS = new HashSet<>();

    public static final String VERSION       = "VERSION";
    public static final String FAST_FILTER   = "FASTFILTER";
    public static final String DEFAULT_FAST_FILTER   = "BLOOM";
    public static final String DELIMITER            = ",";
    public static final String EXAMPLE = "VERSION=1,FASTFILTER=RIBBON,FASTFILTER_ERROR_RATE=0.0001";

    static {
        ALL_ATTRIBUTE_KEYS.add(VERSION);
        ALL_ATTRIBUTE_KEYS.add(FAST_FILTER);
        ALL_ATTRIBUTE_KEYS.add("FASTFILTER_ERROR_RATE");
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        writeAttributes(out);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        readAttributes(in);
    }

    /**
     * A null config yields an instance with no attributes; any parse failure, including a
     * NumberFormatException from a bad number, is rethrown wrapped in a RuntimeException.
     */
    public static MetaFileAttributes readString(String config) {
        try {
            MetaFileAttributes metaFileAttributes = new MetaFileAttributes();
            if (config == null) {
                return metaFileAttributes;
            }

            metaFileAttributes.applyNewConf(config);
            return metaFileAttributes;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public void setVersion(int version) {
        // Stored as the integer's byte encoding, which is why getVersion and toString decode it
        // with Bytes.toInt rather than as text.
        setAttribute(VERSION, Bytes.toBytes(version));
    }

    public int getVersion() {
        byte[] value = getAttribute(VERSION);
        if (value == null) {
            return -1;
        }
        return Bytes.toInt(value);
    }

    public void setFastFilter(String fastFilter) {
        setAttribute(FAST_FILTER, fastFilter);
    }

    public String getFastFilter() {
        return getAttribute(FAST_FILTER, DEFAULT_FAST_FILTER);
    }

    public void setFastFilterErrorRate(String errorRate) {
        setAttribute("FASTFILTER_ERROR_RATE", errorRate);
    }

    /**
     * The rate is kept as text, so it is parsed on every read; -1 means it was never set.
     */
    public float getFastFilterErrorRate() {
        byte[] value = getAttribute("FASTFILTER_ERROR_RATE");
        if (value == null) {
            return -1;
        }

        return Float.parseFloat(Bytes.toString(value));
    }

    /**
     * alter meta file conf
     *
     * @param conf "name1=val1,name2=val2", means (name, val) pair
     */
    public void applyNewConf(String conf) throws Exception {
        // Whitespace is stripped anywhere first, so "VERSION = 1, fastfilter = ribbon" becomes
        // "VERSION=1,fastfilter=ribbon". That sets the version to 1 and the filter to RIBBON,
        // because names match ignoring case and the filter value is upper-cased.
        String confTmp = conf.replaceAll("\\s*", "");
        String[] entries = confTmp.split(DELIMITER);
        for (String entry : entries) {
            String[] subEntries = entry.split("=");
            // An entry of just "=" splits to an empty array and fails here; names other than the
            // three known keys are skipped without error.
            if (subEntries.length < 1) {
                throw new IllegalArgumentException(
                    "Invalid MetaFile config " + conf + ". EXAMPLE: " + EXAMPLE);
            }
            if (VERSION.equalsIgnoreCase(subEntries[0])) {
                // A name with no value, such as "VERSION=", splits to length 1 because split drops
                // the empty trailing part, so the attribute is removed instead of set; this lets
                // an alter clear a setting.
                if (subEntries.length != 1 && !StringUtils.isNullOrEmpty(subEntries[1])) {
                    int version = Integer.parseInt(subEntries[1]);
                    setVersion(version);
                } else {
                    removeAttribute(VERSION);
                }
            } else if (FAST_FILTER.equalsIgnoreCase(subEntries[0])) {
                if (subEntries.length != 1 && !StringUtils.isNullOrEmpty(subEntries[1])) {
                    setFastFilter(subEntries[1].toUpperCase());
                } else {
                    removeAttribute(FAST_FILTER);
                }
            } else if ("FASTFILTER_ERROR_RATE".equalsIgnoreCase(subEntries[0])) {
                if (subEntries.length != 1 && !StringUtils.isNullOrEmpty(subEntries[1])) {
                    // Parsed only to reject a non-numeric rate before storing; the original text
                    // is what gets saved.
                    Float.parseFloat(subEntries[1]);
                    setFastFilterErrorRate(subEntries[1]);
                } else {
                    removeAttribute("FASTFILTER_ERROR_RATE");
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, byte[]> attr : attributes.entrySet()) {
            sb.append(attr.getKey());
            sb.append("=");
            if (attr.getKey().equals(VERSION)) {
                sb.append(Bytes.toInt(attr.getValue()));
            } else if (attr.getKey().equals(FAST_FILTER)) {
                sb.append(Bytes.toString(attr.getValue()));
            } else if (attr.getKey().equals("FASTFILTER_ERROR_RATE")) {
                sb.append(Bytes.toString(attr.getValue()));
            }
            sb.append(DELIMITER);
        }
        // Every key is followed by a delimiter, so the last one is trimmed off; an empty map gives
        // an empty string.
        if (sb.length() == 0) {
            return "";
        }
        return sb.substring(0, sb.length() - 1);
    }
}
