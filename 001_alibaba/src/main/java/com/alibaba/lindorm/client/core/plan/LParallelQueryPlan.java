/*
 * Represents a query split into several single-table sub plans that run at a given parallel
 * degree, with an optional select. It carries them across the wire as attributes of the inherited
 * versioned object. writeTo first packs subPlans, parallelDegree and select into named byte-array
 * attributes, then lets the superclass write them. readFrom lets the superclass read the
 * attributes, then unpacks them back into the fields. Both sides must use the same keys, so the
 * key constants and each attribute's byte layout form the wire format.
 */
package com.alibaba.lindorm.client.core.plan;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.tableservice.LSelect;
import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LParallelQueryPlan extends VersionedObjectWithAttributes {
    private static final String SUBPLANS         = "SUBPLANS";
    private static final String PARALLEL_DEGREE  = "PARALLEL_DEGREE";
    private static final String SELECT           = "INDEX_SELECT";

    private List<LSingleQueryPlan> subPlans = new ArrayList<LSingleQueryPlan>();
    private int                   parallelDegree;
    /**
     * Zero means not yet measured; getEstimatedSize fills it on first call.
     */
    private int                   estimatedSize = 0;
    private LSelect                select = null;
    
    public LParallelQueryPlan() {

    }

    public LParallelQueryPlan(List<LSingleQueryPlan> subPlans, int parallelDegree, LSelect select) {
        super();
        this.subPlans = subPlans;
        this.parallelDegree = parallelDegree;
        this.select = select;
    }

    public void setSelect(LSelect select) {
        this.select = select;
    }
    
    public LSelect getSelect() {
        return this.select;
    }
    
    public int getPlanNum() {
        return subPlans.size();
    }

    /**
     * Measures by serializing the whole plan into a throwaway buffer, so it also refreshes the
     * attributes as a side effect. The result is cached after the first success. If writeTo
     * throws, the error is printed, the field stays 0 and the next call tries again.
     */
    public int getEstimatedSize() {
        if (estimatedSize == 0) {
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream tmp = new DataOutputStream(byteStream);
                writeTo(tmp);
                tmp.flush();

                estimatedSize += byteStream.toByteArray().length;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return estimatedSize;
    }

    /**
     * @return the subPlans
     */
    public List<LSingleQueryPlan> getSubPlans() {
        return subPlans;
    }

    /**
     * @return the parallelDegree
     */
    public int getParallelDegree() {
        return parallelDegree;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Attributes are refreshed before the inherited write so that it sends the current field
        // values.
        setUpAttributes();
        super.writeTo(out);
    }
    
    private void setUpAttributes() throws IOException {
        // A null or empty list writes no attribute, so readers see no SUBPLANS key. The layout is
        // an int count followed by each sub plan's own serialized form, back to back.
        if (subPlans != null && !subPlans.isEmpty()) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream subPlansOutput = new DataOutputStream(byteStream);
            subPlansOutput.writeInt(subPlans.size());
            for (LSingleQueryPlan subPlan : subPlans) {
                subPlan.writeTo(subPlansOutput);
            }
            subPlansOutput.flush();
            setAttribute(SUBPLANS, byteStream.toByteArray());
        }

        setAttribute(PARALLEL_DEGREE, Bytes.toBytes(parallelDegree));
        
        if (select != null) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream selectOutput = new DataOutputStream(byteStream);
            select.writeTo(selectOutput);
            selectOutput.flush();
            setAttribute(SELECT, byteStream.toByteArray());
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        // The inherited read must come first, since it fills the attribute map that
        // initFromAttributes decodes.
        super.readFrom(in);
        initFromAttributes(in);
    }

    private void initFromAttributes(DataInput in) throws IOException {
        byte[] subPlanBytes = getAttribute(SUBPLANS);
        // When SUBPLANS is absent the existing list is left unchanged.
        if (subPlanBytes != null) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(subPlanBytes);
            DataInputStream subPlansInput = new DataInputStream(inputStream);
            // Each sub plan's readFrom must consume exactly its own bytes so the next one starts
            // in the right place; a count of 2 means two consecutive reads from the same stream.
            subPlans.clear();
            int size = subPlansInput.readInt();
            for (int i = 0; i < size; ++i) {
                LSingleQueryPlan subPlan = new LSingleQueryPlan();
                subPlan.readFrom(subPlansInput);
                subPlans.add(subPlan);
            }
        }
        
        byte[] parallelDegreeBytes = getAttribute(PARALLEL_DEGREE);
        if (parallelDegreeBytes != null) {
            parallelDegree = Bytes.toInt(parallelDegreeBytes);
        }
        
        byte[] selectBytes = getAttribute(SELECT);
        if (selectBytes != null) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(selectBytes);
            DataInputStream selectInput = new DataInputStream(inputStream);
            select = new LSelect();
            select.readFrom(selectInput);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Both simply defer to the inherited versions; no field of this class is compared here.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
