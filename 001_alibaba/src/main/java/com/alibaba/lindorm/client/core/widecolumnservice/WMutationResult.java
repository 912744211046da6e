/*
 * Holds per-row outcomes of a mutation as an object array, where each entry is a result object, a
 * Throwable or null. It serializes them after the parent's fields as a vint count followed by, for
 * each entry, a boolean flag and a payload. A Throwable travels as its class name plus a
 * stringified message limited by EXCEPTIONLENGTHLIMIT. On reading, each such entry is rebuilt
 * through LDRemoteException.unwrapRemoteException. Other entries go through LindormRawObject.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.ipc.LindormRawObject;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.LDRemoteException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WMutationResult extends VersionedObjectWithAttributes {
    /**
     * Length limit passed to StringUtils.stringifyException when an exception entry is written.
     */
    public static int EXCEPTIONLENGTHLIMIT = 256;
    private Object[]  results;

    public WMutationResult(){
    }

    public WMutationResult(Object result){
        this.results = new Object[] { result };
    }

    public WMutationResult(Object[] results){
        this.results = results;
    }

    /**
     * Counts entries that are neither null nor a Throwable. For example, [result, null,
     * IOException] gives 1.
     */
    public int getNumberOfRowsAffected() {
        if (results == null) {
            return 0;
        }
        int numberOfRowsAffected = 0;
        for (Object object : results) {
            if ((object == null) || (object instanceof Throwable)) {
                continue;
            }
            numberOfRowsAffected++;
        }
        return numberOfRowsAffected;
    }

    public Object[] getResults() {
        return results;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);

        // Null and empty arrays are both written as count 0, and readFrom turns either into an
        // empty array.
        if (results == null || results.length == 0) {
            WritableUtils.writeVInt(out, 0);
            return;
        }

        WritableUtils.writeVInt(out, results.length);
        for (Object result : results) {

            if (result instanceof Throwable) {
                out.writeBoolean(true);
                Throwable t = (Throwable) result;
                WritableUtils.writeString(out, t.getClass().getName());
                WritableUtils.writeString(out,
                    StringUtils.stringifyException(t, EXCEPTIONLENGTHLIMIT));
            } else {
                out.writeBoolean(false);

                // Any entry that is not a LindormObject, including null, is written as null with
                // LindormObject as its declared class.
                if (!(result instanceof LindormObject)) {
                    result = null;
                }
                LindormRawObject.writeObject(out, result,
                    result != null ? result.getClass() : LindormObject.class);
            }
        }

    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        int length = WritableUtils.readVInt(in);
        if (length == 0) {
            this.results = new Object[0];
            return;
        }

        this.results = new Object[length];
        for (int i = 0; i < length; i++) {
            final boolean isException = in.readBoolean();
            if (isException) {
                String klass = WritableUtils.readString(in);
                String desc = WritableUtils.readString(in);
                // The exception is rebuilt from the class name and message text, and the entry
                // holds whatever unwrapRemoteException returns.
                results[i] = new LDRemoteException(klass, desc).unwrapRemoteException();
            } else {
                results[i] = LindormRawObject.readObject(in);
            }
        }
    }

    /**
     * Estimates 4 bytes for the count, the attributes' estimate, one flag byte per entry, and each
     * WResult's own estimate. Other entries add only their flag byte. For example, two entries,
     * one of them a WResult estimated at 40, give 4 + attributes + 2 + 40.
     */
    public int getEstimatedSize() {
        // length int
        int size = 4;
        size += getAttrEstimatedSize();
        if (results != null) {
            // one flag byte per result
            size += results.length * 1;
            for (Object result : results) {
                if (result instanceof WResult) {
                    size += ((WResult) result).getEstimatedSize();
                }
            }
        }
        return size;
    }
}
