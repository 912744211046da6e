/*
 * Carries a page size and an offset for a deprecated filter. After the base-class fields, it
 * writes the size as a variable-length long and the offset as a variable-length int. readFrom
 * reads them in that same order, so the two methods must change together.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

@Deprecated
public class WOrderPageFilter extends WFilter {
    
    /**
     * Both fields stay zero after the no-arg constructor, and neither is range-checked here.
     */
    private long pageSize;
    
    private int offset;
    
    public WOrderPageFilter() {

    }
    
    public WOrderPageFilter(long pageSize, int offset) {
        this.pageSize = pageSize;
        this.offset = offset;
    }
    
    public long getPageSize() {
        return pageSize;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public Type getType() {
        return Type.WOrderPageFilter;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVLong(out, pageSize);
        WritableUtils.writeVInt(out, offset);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.pageSize = WritableUtils.readVLong(in);
        this.offset = WritableUtils.readVInt(in);
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + pageSize +"，" + offset;
    }

}
