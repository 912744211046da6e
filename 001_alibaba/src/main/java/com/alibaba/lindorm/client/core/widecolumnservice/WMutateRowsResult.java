/*
 * Carries a list of integers, serialized after the parent's fields as a vint count followed by one
 * vint per entry.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WMutateRowsResult extends VersionedObjectWithAttributes {
    private List<Integer> unmetConditionsList;

    public WMutateRowsResult(){
        super();
    }

    public WMutateRowsResult(List<Integer> unmetConditions){
        this.unmetConditionsList = unmetConditions;
    }

    /**
     * A null list reports 0, so writeTo never touches a null list.
     */
    public int getUnmetConditionsCount() {
        if (unmetConditionsList == null) {
            return 0;
        }
        return unmetConditionsList.size();
    }

    public List<Integer> getUnmetConditionsList() {
        return unmetConditionsList;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, getUnmetConditionsCount());
        // Stops after writing the 0 count, which covers both a null list and an empty one.
        if (getUnmetConditionsCount() == 0) {
            return;
        }
        for (int index : unmetConditionsList) {
            WritableUtils.writeVInt(out, index);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // A new list is always built, so a list that was written as null or empty reads back as an
        // empty list, never null.
        unmetConditionsList = new ArrayList<Integer>();
        int unmetConditionsCount = WritableUtils.readVInt(in);
        for (int i = 0; i < unmetConditionsCount; i++) {
            unmetConditionsList.add(WritableUtils.readVInt(in));
        }
    }
}
