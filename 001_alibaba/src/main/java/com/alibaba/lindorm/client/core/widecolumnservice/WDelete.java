package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.IOException;
import java.util.List;

/**
 * Used to describe an entire wide row, columnfamilies, columns may be deleted if
 * you specify the family, qulifier(pair)'s name.
 * 
 */
public class WDelete extends WMutation {

    public WDelete(){
        super();
    }

    /**
     * Create a Delete operation for the specified row.
     * <p>
     * If no further operations are done, this will delete everything associated
     * with the specified row (all versions of all columns in all families).
     * 
     * @param rowKey row key
     */
    public WDelete(byte[] rowKey){
        this(rowKey, Long.MAX_VALUE, NOLOCK);
    }

    /**
     * Create a Delete operation for the specified row and timestamp.<br>
     * <p>
     * If no further operations are done, this will delete all columns in all
     * families of the specified row
     * 
     * @param rowKey row key
     * @param timestamp wanted version (or timestamp).
     */
    public WDelete(byte[] rowKey, long timestamp){
        this(rowKey, timestamp, NOLOCK);
    }

    /**
     * Create a Delete operation for the specified row and timestamp.<br>
     * <p>
     * If no further operations are done, this will delete all columns in all
     * families of the specified row with a timestamp less than or equal to the
     * specified timestamp.
     * <p>
     * This timestamp is ONLY used for a delete row operation. If specifying
     * families or columns, you must specify each timestamp individually.
     * 
     * @param rowKey row key
     * @param timestamp maximum version timestamp (only for delete row)
     * @param rowLock previously acquired row lock, or NOLOCK
     */
    public WDelete(byte[] rowKey, long timestamp, long rowLock){
        super(rowKey, timestamp, rowLock);
    }

    /**
     * Construct the WDelete as a copy of the given one.
     * 
     * @param d delete to copy
     */
    public WDelete(WDelete d){
        super(d);
    }

    /**
     * A delete takes no TTL; this rejects every call, including the one inherited from WMutation.
     */
    @Override
    public void setTTL(long ttl) {
        throw new UnsupportedOperationException("Setting TTLs on Deletes is not supported");
    }

    /**
     * Add an existing delete marker to this WDelete object.
     * 
     * @param column wantted column
     * @return this
     * @throws IOException if the column is not a delete marker
     */
    public WDelete addDeleteMarker(WColumn column) throws IOException {
        // Only columns whose type lies in the delete range are accepted; a Put column is rejected
        // with the row key in the message.
        if (!column.isDelete()) {
            throw new IOException("The recently added column is not of type delete. Rowkey: "
                                  + Bytes.toStringBinary(this.rowKey));
        }
        // The marker is filed under the column's own family.
        addColumn(column.getFamily(), column);
        return this;
    }

    /**
     * Delete all versions of all columns of the specified family.
     * <p>
     * Overrides previous calls to addColumn for this family.
     * 
     * @param family family name
     * @return this for invocation chaining
     */
    public WDelete deleteFamily(byte[] family) {
        this.deleteFamily(family, Long.MAX_VALUE);
        return this;
    }

    /**
     * Delete all columns of the specified family with a timestamp less than or
     * equal to the specified timestamp.
     * <p>
     * Overrides previous calls to addColumn for this family.
     * 
     * @param family family name
     * @param timestamp maximum version timestamp
     * @return this for invocation chaining
     */
    public WDelete deleteFamily(byte[] family, long timestamp) {
        // Any columns already queued for this family are removed, so the single family marker
        // replaces them. Columns added after this call are still kept.
        List<WColumn> list = getColumnList(family);
        // Delete the former operations on the specified family
        if (list != null && !list.isEmpty()) {
            list.clear();
        }
        // A family marker has null qualifier and null value; its timestamp is the upper bound of
        // the versions it covers.
        WColumn deleteFamily = new WColumn(family, null, null, timestamp, WColumn.Type.DeleteFamily);
        this.addColumn(family, deleteFamily);
        return this;
    }

    /**
     * Delete all versions of the specified column.
     * 
     * @param family family name
     * @param qualifier column qualifier
     * @return this for invocation chaining
     */
    public WDelete deleteColumns(byte[] family, byte[] qualifier) {
        this.deleteColumns(family, qualifier, Long.MAX_VALUE);
        return this;
    }

    /**
     * Delete all versions of the specified column with a timestamp less than or
     * equal to the specified timestamp.
     * 
     * @param family family name
     * @param qualifier column qualifier
     * @param timestamp maximum version timestamp
     * @return this for invocation chaining
     */
    public WDelete deleteColumns(byte[] family, byte[] qualifier, long timestamp) {
        // DeleteColumn covers all versions up to the timestamp, while Delete in deleteColumn
        // targets one version.
        WColumn deleteColums = new WColumn(family, qualifier, null, timestamp,
            WColumn.Type.DeleteColumn);
        this.addColumn(family, deleteColums);
        return this;
    }

    /**
     * Delete the latest version of the specified column. To delete all
     * versions, use {@link WDelete#deleteColumns(byte[], byte[])}.<br>
     * This method simply calls {@link #deleteColumn(byte[], byte[], long)}
     * with the latest timestamp.
     * 
     * @param family family name
     * @param qualifier column qualifier
     * 
     * @return this for invocation chaining
     */
    public WDelete deleteColumn(byte[] family, byte[] qualifier) {
        this.deleteColumn(family, qualifier, Long.MAX_VALUE);
        return this;
    }

    /**
     * Delete the version of the specified column at the specified timestamp.
     * 
     * @param family family name
     * @param qualifier column qualifier
     * @param timestamp version timestamp
     * 
     * @return this for invocation chaining
     */
    public WDelete deleteColumn(byte[] family, byte[] qualifier, long timestamp) {
        // With Long.MAX_VALUE, as passed by the two-argument overload, the target is the latest
        // version.
        WColumn column = new WColumn(family, qualifier, null, timestamp, WColumn.Type.Delete);
        this.addColumn(family, column);
        return this;
    }
}
