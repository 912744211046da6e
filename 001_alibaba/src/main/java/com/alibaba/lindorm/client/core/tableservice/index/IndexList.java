/*
 * Holds the indexes of one table in two parallel forms: wire descriptors (secondary and search
 * lists plus at most one Ganos grid descriptor) and lazily built lists of the public Lindorm
 * descriptors derived from them. writeTo and readFrom move the namespace, table name and the
 * secondary and search lists as counted sequences, while the grid descriptor travels separately as
 * the grid_idx attribute. After readFrom, or on the first getter call, each public form is built
 * from the wire form. The add methods keep an already built public list in step, and setting a new
 * grid descriptor clears the cached grid index.
 */
package com.alibaba.lindorm.client.core.tableservice.index;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.schema.LindormGanosGridIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSearchIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSecondaryIndexDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IndexList extends VersionedObjectWithAttributes {

    /**
     * Attribute key under which the serialized grid descriptor is stored next to the base-class
     * attributes.
     */
    private static final String GRID_IDX_ATTR = "grid_idx";

    private String namespace;

    private String tableName;

    private List<LSecondaryIndexDescriptor> secondaryIndexDescriptorList = new ArrayList<>();

    private List<LSearchIndexDescriptor> searchIndexDescriptorList = new ArrayList<>();

    private LGanosGridIndexDescriptor ganosGridIndexDescriptor = null;

    /**
     * These public-form caches stay null until first built, and after that the add methods append
     * to them too.
     */
    private List<LindormSecondaryIndexDescriptor> secondaryIndexList;

    private List<LindormSearchIndexDescriptor> searchIndexList;

    private LindormGanosGridIndexDescriptor ganosGridIndex;


    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void addSecondaryIndexDescriptor(LSecondaryIndexDescriptor secondaryIndexDescriptor){
        this.secondaryIndexDescriptorList.add(secondaryIndexDescriptor);
        // A null cache is left alone, because the first getter call builds it from the full
        // descriptor list anyway.
        if (null != this.secondaryIndexList) {
            this.secondaryIndexList.add(secondaryIndexDescriptor.toLindormSecondaryIndexDescriptor());
        }
    }

    public void addSearchIndexDescriptor(LSearchIndexDescriptor searchIndexDescriptor) {
        this.searchIndexDescriptorList.add(searchIndexDescriptor);
        if (null != this.searchIndexList) {
            this.searchIndexList.add(searchIndexDescriptor.toLindormSearchIndexDescriptor());
        }
    }

    public void setGanosGridIndexDescriptor(LGanosGridIndexDescriptor ganosGridIndexDescriptor) {
        this.ganosGridIndexDescriptor = ganosGridIndexDescriptor;
        // Drop the cached public grid index so that getGanosGridIndexDescriptor rebuilds it from
        // the new descriptor.
        this.ganosGridIndex = null;
    }


    @Override
    public void writeTo(
            DataOutput out
    ) throws IOException {
        // Set or clear the grid_idx attribute before super.writeTo runs, so that the base class's
        // output matches the current grid descriptor; a null descriptor removes the attribute.
        this.setupAttributes();
        super.writeTo(out);
        WritableUtils.writeString(out, this.namespace);
        WritableUtils.writeString(out, this.tableName);
        if (null != secondaryIndexDescriptorList) {
            // Each list is written as a varint count followed by that many descriptors, and
            // readFrom reads the same count-then-items shape.
            WritableUtils.writeVInt(out, secondaryIndexDescriptorList.size());
            for (int i = 0; i < secondaryIndexDescriptorList.size(); i ++) {
                secondaryIndexDescriptorList.get(i).writeTo(out);
            }
        } else {
            WritableUtils.writeVInt(out, 0);
        }

        if (null != searchIndexDescriptorList) {
            WritableUtils.writeVInt(out, searchIndexDescriptorList.size());
            for (int i = 0; i < searchIndexDescriptorList.size(); i ++) {
                searchIndexDescriptorList.get(i).writeTo(out);
            }
        } else {
            WritableUtils.writeVInt(out, 0);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // The grid descriptor is decoded from the attributes right after super.readFrom, ahead of
        // the field stream, because initGridIndex at the end of this method needs it.
        this.initFromAttributes();

        this.namespace = WritableUtils.readString(in);
        this.tableName = WritableUtils.readString(in);

        int secondaryIndexSize = WritableUtils.readVInt(in);
        // A zero count does not replace the list, so the instance keeps the list it held before;
        // for a fresh instance that is the initial empty list.
        if (secondaryIndexSize > 0) {
            this.secondaryIndexDescriptorList = new ArrayList<>(secondaryIndexSize);
            for (int i = 0; i < secondaryIndexSize; i ++) {
                LSecondaryIndexDescriptor tmp = new LSecondaryIndexDescriptor();
                tmp.readFrom(in);
                this.secondaryIndexDescriptorList.add(tmp);
            }
        }

        int searchIndexSize = WritableUtils.readVInt(in);
        if (searchIndexSize > 0) {
            this.searchIndexDescriptorList = new ArrayList<>(searchIndexSize);
            for (int i = 0; i < searchIndexSize; i ++) {
                LSearchIndexDescriptor tmp = new LSearchIndexDescriptor();
                tmp.readFrom(in);
                this.searchIndexDescriptorList.add(tmp);
            }
        }
        // Build the public forms now that the wire lists and grid descriptor are in place. This
        // replaces any secondary and search caches built before the read.
        this.initSecondaryIndexList();
        this.initGridIndex();
        this.initSearchIndexList();

    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Namespace [" + namespace + "], ");
        builder.append("Table [" + tableName + "]\n\n");
        builder.append("Secondary Index List {\n");
        int count = 0;
        // The getter builds the list if it was never initialized, for example on a locally built
        // instance before any getter ran.
        for (LindormSecondaryIndexDescriptor descriptor: this.getSecondaryIndexDescriptorList()) {
            builder.append(++count + ".");
            builder.append("[");
            builder.append(descriptor);
            builder.append("]\n");
        }
        builder.append("}\n\n");

        builder.append("Grid Index: \n");
        // Uses the field, not the getter, so the grid entry is printed only if the grid index has
        // already been built.
        if (ganosGridIndex != null) {
            builder.append("[");
            builder.append(ganosGridIndex);
            builder.append("]\n\n");
        }

        builder.append("Search Index List {\n");
        count = 0;
        for (LindormSearchIndexDescriptor descriptor: this.getSearchIndexDescriptorList()) {
            builder.append(++count + ".");
            builder.append("[");
            builder.append(descriptor);
            builder.append("]\n");
        }
        builder.append("}\n");

        return builder.toString();
    }

    /**
     * Serializes the grid descriptor into a byte array and stores it under GRID_IDX_ATTR, or
     * removes that attribute when there is no grid descriptor.
     */
    private void setupAttributes() throws IOException {
        if (this.ganosGridIndexDescriptor != null) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            try {
                this.ganosGridIndexDescriptor.writeTo(out);
                out.close();
                byte[] ret = byteStream.toByteArray();
                setAttribute(GRID_IDX_ATTR, ret);
            } finally {
                if (out != null) {
                    out.close();
                    out = null;
                }
            }
        } else {
            this.removeAttribute(GRID_IDX_ATTR);
        }
    }

    /**
     * Reverses setupAttributes. When the attribute is present it is decoded into a new grid
     * descriptor; when it is absent, the current descriptor is kept.
     */
    private void initFromAttributes() throws IOException {
        byte[] gridIndexBytes = getAttribute(GRID_IDX_ATTR);
        if (gridIndexBytes != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(gridIndexBytes));
            try {
                this.ganosGridIndexDescriptor = new LGanosGridIndexDescriptor();
                this.ganosGridIndexDescriptor.readFrom(in);
            } finally {
                in.close();
            }
        }
    }

    /**
     * Converts every wire descriptor in order and replaces any earlier cache. It is called from
     * readFrom and lazily from the getters.
     */
    private synchronized void initSecondaryIndexList() {
        this.secondaryIndexList = new ArrayList<>(secondaryIndexDescriptorList.size());
        for (int i = 0; i < secondaryIndexDescriptorList.size(); i ++) {
            this.secondaryIndexList.add(secondaryIndexDescriptorList.get(i).toLindormSecondaryIndexDescriptor());
        }
    }

    private synchronized void initGridIndex() {
        if (this.ganosGridIndexDescriptor != null) {
            // With no grid descriptor the cached grid index is left as it is, which is null unless
            // it was set earlier.
            this.ganosGridIndex = this.ganosGridIndexDescriptor.createIndexDescriptor();
        }
    }


    /**
     * Returns null when there is no grid descriptor, and each call then tries the build again.
     */
    public synchronized LindormGanosGridIndexDescriptor getGanosGridIndexDescriptor(){
        if (null == this.ganosGridIndex) {
            this.initGridIndex();
        }
        return this.ganosGridIndex;
    }


    /**
     * Does a linear search of the public list by exact, case-sensitive name and returns the first
     * match or null. A null or empty name throws IllegalArgumentException.
     */
    public synchronized LindormSecondaryIndexDescriptor getSecondaryIndexDescriptor(String indexName){
        if(StringUtils.isNullOrEmpty(indexName)) {
            throw new IllegalArgumentException("Index name is illegal:" + indexName);
        }
        if (null == this.secondaryIndexList) {
            this.initSecondaryIndexList();
        }
        for(LindormSecondaryIndexDescriptor indexDescriptor: this.secondaryIndexList){
            if(indexDescriptor.getIndexName().equals(indexName)) {
                return indexDescriptor;
            }
        }
        return null;
    }

    /**
     * Returns the cached list itself, so changes the caller makes to it are seen by this instance.
     */
    public synchronized List<LindormSecondaryIndexDescriptor> getSecondaryIndexDescriptorList(){
        if (null == this.secondaryIndexList) {
            this.initSecondaryIndexList();
        }
        return this.secondaryIndexList;
    }

    /**
     * Does the same as initSecondaryIndexList, for search descriptors.
     */
    private synchronized void initSearchIndexList() {
        this.searchIndexList = new ArrayList<>(searchIndexDescriptorList.size());
        for (int i = 0; i < searchIndexDescriptorList.size(); i ++){
            this.searchIndexList.add(searchIndexDescriptorList.get(i).toLindormSearchIndexDescriptor());
        }
    }

    /**
     * Uses the same lookup rules as getSecondaryIndexDescriptor, applied to search indexes.
     */
    public synchronized LindormSearchIndexDescriptor getSearchIndexDescriptor(String indexName){
        if (StringUtils.isNullOrEmpty(indexName)) {
            throw new IllegalArgumentException("Index name is illegal:" + indexName);
        }
        if (null == this.searchIndexList) {
            this.initSearchIndexList();
        }
        for (LindormSearchIndexDescriptor indexDescriptor: this.searchIndexList) {
            if (indexDescriptor.getIndexName().equals(indexName)) {
                return indexDescriptor;
            }
        }
        return null;
    }

    public synchronized List<LindormSearchIndexDescriptor> getSearchIndexDescriptorList(){
        if (null == this.searchIndexList) {
            this.initSearchIndexList();
        }
        return this.searchIndexList;
    }
}
