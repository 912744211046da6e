/*
 * Truncate settings kept in two typed fields that are mirrored into string attributes only during
 * serialization. writeTo copies the fields into attributes before the superclass writes them.
 * readFrom lets the superclass fill the attributes, then parses them back into the fields, using
 * the defaults for missing keys. Setters change only the fields, so the attributes can lag behind
 * them until the next writeTo.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TruncateOptions extends VersionedObjectWithAttributes {
    public static final String ATTR_KEEP_SPLITS                 = "TRUNCATE_KEEP_SPLITS";
    public static final boolean DEFAULT_KEEP_SPLITS             = true;
    private boolean keepSplits                                  = DEFAULT_KEEP_SPLITS;

    public static final String ATTR_TRUNCATE_ENTITY_OPTIONS = "TRUNCATE_ENTITY_OPTIONS";
    public static final TruncateEntityOptions DEFAULT_TRUNCATE_ENTITY_OPTION = TruncateEntityOptions.TRUNCATE_ACTIVE_ONLY;
    private TruncateEntityOptions truncateEntityOption          = DEFAULT_TRUNCATE_ENTITY_OPTION;

    public TruncateOptions() {}

    public boolean isKeepSplits() {
        return keepSplits;
    }

    public void setKeepSplits(boolean keepSplits) {
        this.keepSplits = keepSplits;
    }

    public TruncateEntityOptions getTruncateEntityOption() {
        return truncateEntityOption;
    }

    public void setTruncateEntityOption(TruncateEntityOptions truncateEntityOption) {
        this.truncateEntityOption = truncateEntityOption;
    }

    private void setupAttributes() {
        setAttribute(ATTR_KEEP_SPLITS, Boolean.toString(keepSplits));
        setAttribute(ATTR_TRUNCATE_ENTITY_OPTIONS, truncateEntityOption.name());
    }

    private void initFromAttributes() {
        // A missing key falls back to true, and parseBoolean turns any text other than "true" into
        // false.
        String keepSplitsStr = getAttribute(ATTR_KEEP_SPLITS, Boolean.toString(DEFAULT_KEEP_SPLITS));
        this.keepSplits = Boolean.parseBoolean(keepSplitsStr);

        String truncateEntityOptionsStr = getAttribute(ATTR_TRUNCATE_ENTITY_OPTIONS, DEFAULT_TRUNCATE_ENTITY_OPTION.name());
        // valueOf throws IllegalArgumentException for a name outside the enum, which makes
        // readFrom fail.
        this.truncateEntityOption = TruncateEntityOptions.valueOf(truncateEntityOptionsStr);
    }


    @Override
    public void writeTo(DataOutput out) throws IOException {
        // attributes must be in place before they are serialized
        setupAttributes();
        super.writeTo(out);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // Must run after super.readFrom, because it parses the attributes that call has just
        // filled.
        initFromAttributes();
    }

    public enum TruncateEntityOptions {
        TRUNCATE_ACTIVE_ONLY,
        KEEP_TRUNCATE_ACTIVE_ONLY,
        TRUNCATE_ALL
    }

}
