/*
 * Holds a time-window configuration as the string attributes BASE, POLICY, OPEN and MAJOR, written
 * and read through the inherited attribute serialization. readString and applyNewConf parse a text
 * config. A bare integer sets BASE, a bare boolean sets OPEN, and anything else is a
 * comma-separated list of key=value entries, each of which sets or clears one attribute. Getters
 * fall back to defaults, and isEnabled combines OPEN with whether any attribute is present.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.ipc.Attributes;
import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.StringUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

public class TimeWindowAttributes extends Attributes implements LindormObject {
    public static final String BASE = "BASE";
    public static final String DEFAULT_BASE = "-1";

    public static final String POLICY = "POLICY";

    public static final String OPEN = "OPEN";
    public static final String DEFAULT_OPEN = "false";

    public static final String MAJOR = "MAJOR";

    public static final String DELIMITER = ",";

    public static final String EXAMPLE = "BASE=259200,POLICY=linear or 259200 or true";

    @Override
    public void writeTo(DataOutput out) throws IOException {
        writeAttributes(out);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        readAttributes(in);
    }

    /**
     * A null config gives an empty instance, and any parse failure is swallowed and answered with
     * a fresh empty instance, so entries applied before the error are discarded.
     */
    public static TimeWindowAttributes readString(String config) {
        try {
            TimeWindowAttributes timeWindowAttributes = new TimeWindowAttributes();
            if (config == null) {
                return timeWindowAttributes;
            }
            timeWindowAttributes.applyNewConf(config);
            return timeWindowAttributes;
        } catch (Throwable t) {
            return new TimeWindowAttributes();
        }
    }

    public void setBase(String base) {
        setAttribute(BASE, base);
    }

    public String getBase() {
        return getAttribute(BASE, DEFAULT_BASE);
    }

    public long getBaseMills() {
        // Parses BASE as an int and multiplies by 1000L in long arithmetic, e.g. 259200 gives
        // 259200000, and the default "-1" gives -1000.
        return Integer.parseInt(getBase()) * 1000L;
    }

    public void setPolicy(String policy) {
        setAttribute(POLICY, policy);
    }

    public String getPolicy() {
        // POLICY has no default, so an unset policy reads as null.
        return getAttribute(POLICY, (String) null);
    }

    public void setOpen(String open) {
        setAttribute(OPEN, open);
    }

    public String getOpen() {
        return getAttribute(OPEN, DEFAULT_OPEN);
    }

    public void setMajor(String major) {
        setAttribute(MAJOR, major);
    }

    public String getMajor() {
        // Reads the raw bytes so that an absent MAJOR yields null rather than a default.
        byte[] value = getAttribute(MAJOR);
        if (value == null) {
            return null;
        } else {
            return Bytes.toString(value);
        }
    }

    /**
     * Without an explicit OPEN, any other attribute counts as enabled, so "BASE=10" alone is
     * enabled; with OPEN present, its value decides, so "BASE=10,OPEN=false" is disabled.
     */
    public boolean isEnabled() {
        byte[] value = getAttribute(OPEN);
        if (value == null) {
            return attributes.size() > 0;
        }
        return Boolean.parseBoolean(getOpen());
    }

    /**
     * Merges into the current attributes: keys not named in conf keep their values, and null or
     * empty conf changes nothing.
     */
    public void applyNewConf(String conf) throws Exception {
        if (StringUtils.isNullOrEmpty(conf)) {
            return;
        }

        if (StringUtils.isInteger(conf)) {
            // BASE=10
            setBase(conf);
            return;
        }

        if (StringUtils.isBoolean(conf)) {
            // OPEN=true
            setOpen(conf);
            return;
        }

        // All whitespace is stripped first, so "BASE = 10 , OPEN = true" parses the same as the
        // compact form.
        String confTmp = conf.replaceAll("\\s*", "");
        String[] entries = confTmp.split(DELIMITER);
        for (String entry : entries) {
            // split drops trailing empty strings, so "BASE=" gives one piece, a lone "=" gives
            // none, and "a=b=c" gives three; the last two cases are rejected.
            String[] subEntries = entry.split("=");
            if (subEntries.length < 1 || subEntries.length > 2) {
                throw new IllegalArgumentException(
                        "Invalid TIME_WINDOW config " + conf + ". EXAMPLE: " + EXAMPLE);
            }

            // An integer with no key is taken as BASE, e.g. "259200,POLICY=linear".
            if (subEntries.length == 1 && StringUtils.isInteger(subEntries[0])) {
                setBase(subEntries[0]);
            } else if (BASE.equalsIgnoreCase(subEntries[0])) {
                if (subEntries.length == 1 || StringUtils.isNullOrEmpty(subEntries[1])) {
                    // BASE= or BASE, all the same
                    removeAttribute(BASE);
                } else {
                    if (!StringUtils.isInteger(subEntries[1])) {
                        throw new IllegalArgumentException("Invalid TIME_WINDOW config " + conf + ". EXAMPLE: " + EXAMPLE);
                    }
                    setBase(subEntries[1]);
                }
            } else if (POLICY.equalsIgnoreCase(subEntries[0])) {
                if (subEntries.length == 1 || StringUtils.isNullOrEmpty(subEntries[1])) {
                    // POLICY= or POLICY, all the same
                    removeAttribute(POLICY);
                } else {
                    setPolicy(subEntries[1]);
                }
            } else if (OPEN.equalsIgnoreCase(subEntries[0])) {
                if (subEntries.length == 1 || StringUtils.isNullOrEmpty(subEntries[1])) {
                    // OPEN= or OPEN, all the same
                    removeAttribute(OPEN);
                } else {
                    if (!StringUtils.isBoolean(subEntries[1])) {
                        throw new IllegalArgumentException("Invalid TIME_WINDOW config " + conf + ". EXAMPLE: " + EXAMPLE);
                    }
                    setOpen(subEntries[1]);
                }
            } else if (MAJOR.equalsIgnoreCase(subEntries[0])) {
                if (subEntries.length == 1 || StringUtils.isNullOrEmpty(subEntries[1])) {
                    removeAttribute(MAJOR);
                } else {
                    // MAJOR values must be boolean text, the same rule as OPEN.
                    if (!StringUtils.isBoolean(subEntries[1])) {
                        throw new IllegalArgumentException("Invalid TIME_WINDOW config " + conf + ". EXAMPLE: " + EXAMPLE);
                    }
                    setMajor(subEntries[1]);
                }
            } else {
                // Throws on an unknown key, but entries earlier in the list stay applied to this
                // instance.
                throw new IllegalArgumentException(
                        "Invalid TIME_WINDOW config " + conf + ". EXAMPLE: " + EXAMPLE);
            }
        }
    }

    @Override
    public String toString() {
        // Builds "key=value" pairs joined by commas in the map's iteration order, e.g.
        // "BASE=10,OPEN=true".
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, byte[]> attr : this.attributes.entrySet()) {
            s.append(attr.getKey());
            s.append("=");
            s.append(Bytes.toString(attr.getValue()));
            s.append(DELIMITER);
        }
        // Drops the trailing delimiter; with no attributes the builder is empty and "" is
        // returned.
        if(s.length() > 1) {
            return s.substring(0, s.length() - 1);
        }
        return "";
    }
}
