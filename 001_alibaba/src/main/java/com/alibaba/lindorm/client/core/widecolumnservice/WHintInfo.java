/*
 * Pairs a Hint with an optional text detail and serializes them after the parent's fields as one
 * byte for the hint id followed by the detail string. toBytes and fromBytes convert an instance to
 * a byte array and back through WritableUtils, rethrowing any failure as an unchecked
 * RuntimeException.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.Hint;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WHintInfo extends VersionedObjectWithAttributes {
    private Hint    hint;
    private String  detail;

    public WHintInfo(){
        super();
    }

    public WHintInfo(Hint hint, String detail){
        this.hint = hint;
        this.detail = detail;
    }

    public Hint getHint() {
        return hint;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // The hint must be non-null here and in toString. The detail may be null, which toString
        // handles.
        out.writeByte(hint.getId());
        WritableUtils.writeString(out, detail);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        hint = Hint.fromId(in.readByte());
        detail = WritableUtils.readString(in);
    }

    @Override
    public String toString() {
        if (detail != null) {
            // Prints the hint followed by its detail in parentheses, or the hint alone when there
            // is no detail.
            return hint.toString() + "(" + detail + ")";
        } else {
            return hint.toString();
        }
    }

    public static byte[] toBytes(WHintInfo hint) {
        try {
            return WritableUtils.getBytes(hint);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public static WHintInfo fromBytes(byte[] bytes) {
        try {
            // A fresh instance is filled in place from the bytes by WritableUtils.getWritable.
            final WHintInfo ret = new WHintInfo();
            WritableUtils.getWritable(bytes, ret);
            return ret;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
