/*
 * Names a server-side filter class and carries its argument bytes, which this class never
 * inspects; it only copies them to and from the wire. writeTo emits the base WFilter fields, the
 * class name and then the arguments, and readFrom reads them back in that order.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A filter class deployed on the server, named by its class name, with its arguments in the
 * serialized form that class reads.
 */
public class WUserDefinedFilter extends WFilter {
    private String filterClassName;
    private byte[] filterArguments;

    public WUserDefinedFilter() {
        super();
    }

    public WUserDefinedFilter(String filterClassName, byte[] filterArguments) {
        this.filterClassName = filterClassName;
        // Both values are stored as given, so the argument bytes must already be in the form the
        // named class reads.
        this.filterArguments = filterArguments;
    }

    public String getFilterClassName() {
        return filterClassName;
    }

    public byte[] getFilterArguments() {
        return filterArguments;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, this.filterClassName);
        Bytes.writeByteArray(out, this.filterArguments);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.filterClassName = WritableUtils.readString(in);
        this.filterArguments = Bytes.readByteArray(in);
    }

    @Override
    public Type getType() {
        return Type.WUserDefinedFilter;
    }

    @Override
    public String toString() {
        // The argument bytes do not appear in this text.
        return this.getClass().getSimpleName() + " " + this.filterClassName;
    }
}
