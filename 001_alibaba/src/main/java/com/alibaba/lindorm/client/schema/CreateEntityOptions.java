/*
 * Carries entity-creation options: whether only one building entity is allowed, whether splits are
 * inherited, and explicit split keys. They are serialised after the fields of
 * VersionedObjectWithAttributes. validate requires inheritSplits to be off when explicit splits
 * are given, and writeTo and readFrom must keep the same field order.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CreateEntityOptions extends VersionedObjectWithAttributes {
    private boolean onlyOneBuildingEntity = false;

    private boolean inheritSplits = true;

    private byte[][] splits = null;

    public boolean isInheritSplits() {
        return inheritSplits;
    }

    public void setInheritSplits(boolean inheritSplits) {
        this.inheritSplits = inheritSplits;
    }

    public byte[][] getSplits() {
        return splits;
    }

    public void setSplits(byte[][] splits) {
        this.splits = splits;
    }

    public boolean isOnlyOneBuildingEntity() {
        return this.onlyOneBuildingEntity;
    }

    public void setOnlyOneBuildingEntity(boolean onlyOneBuildingEntity) {
        this.onlyOneBuildingEntity = onlyOneBuildingEntity;
    }

    /**
     * inheritSplits defaults to true, so a caller who supplies splits must first call
     * setInheritSplits(false).
     */
    public void validate() throws IllegalRequestException {
        if (inheritSplits == true && splits != null) {
            throw new IllegalRequestException(
                "Should not set user-defined splits while inheritSplits is true.");
        }
    }

    /**
     * Layout after the parent's data is two booleans, then a vint count, then each split as a byte
     * array. Null splits are written as count 0.
     */
    @Override
    public void writeTo(DataOutput out) throws IOException {
        setupAttributes();
        super.writeTo(out);

        out.writeBoolean(onlyOneBuildingEntity);
        out.writeBoolean(inheritSplits);
        if (splits != null) {
            WritableUtils.writeVInt(out, splits.length);
            for (byte[] key : splits) {
                Bytes.writeByteArray(out, key);
            }
        } else {
            WritableUtils.writeVInt(out, 0);
        }
    }

    /**
     * Reads fields in writeTo's order. A count of 0 yields null splits, so an empty array that was
     * written out comes back as null.
     */
    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);

        onlyOneBuildingEntity = in.readBoolean();
        inheritSplits = in.readBoolean();
        int splitsLength = WritableUtils.readVInt(in);
        if (splitsLength > 0) {
            splits = new byte[splitsLength][];
            for (int i = 0; i < splitsLength; ++i) {
                splits[i] = Bytes.readByteArray(in);
            }
        } else {
            splits = null;
        }
        initFromAttributes();
    }

    private void setupAttributes() throws IOException {
    }

    private void initFromAttributes() throws IOException {
    }

}
