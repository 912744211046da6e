/*
 * Represents one scan unit of a query: a key interval, a serialized filter with the columns it
 * reads, a sort type, a table name, and flags for index and query-back queries. A query-back plan
 * also carries the plan and select of the earlier query it depends on. Like the parallel plan,
 * writeTo encodes each field into a named byte-array attribute before the inherited write, and
 * readFrom decodes them after the inherited read. Optional fields that are null or empty are
 * skipped on write and keep their current value on read, except filterBytes, which is overwritten
 * every time. A query-back plan nests another LSingleQueryPlan, so encoding and decoding recurse
 * through the chain of earlier plans.
 */
package com.alibaba.lindorm.client.core.plan;

import com.alibaba.lindorm.client.core.compile.Interval;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.tableservice.LSelect;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CompilerUtils.QuerySortType;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class LSingleQueryPlan extends VersionedObjectWithAttributes {
    private static final String INTERVAL              = "INTERVAL";
    private static final String FILTER_BYTES          = "FILTER_BYTES";
    private static final String COLUMNS_IN_FILTER     = "COLUMNS_IN_FILTER";
    private static final String QUERY_SORT_TYPE       = "QUERY_SORT_TYPE";
    private static final String TABLENAME             = "TABLENAME";
    private static final String IS_INDEX_QUERY        = "IS_INDEX_QUERY";
    private static final String IS_QUERY_BACK         = "IS_QUERY_BACK";
    private static final String PRE_QUERY_PLAN        = "PRE_QUERY_PLAN";             // preQueryPlan for query back
    private static final String PRE_PLAN_SELECT       = "PRE_PLAN_SELECT";            // prePlanSelect
    private static final String HAS_LIMIT_IN_PRE      = "HAS_LIMIT_IN_PRE";            // hasLimitInPreQueryPlan
    
    /**
     * Zero means not yet measured; getEstimatedSize fills and caches it.
     */
    private int estimatedSize = 0;
    
    private Interval                    interval;
    private byte[]                      filterBytes;
    /**
     * Starts as an empty set that readFrom clears and refills. The long constructor may replace it
     * with null, which the writer checks for.
     */
    private Set<LColumn>                columnsInFilter = new HashSet<LColumn>();
    private QuerySortType               querySortType = null;
    private String                      tableName = null;
    private boolean                     isIndexQuery;
    private boolean                     isQueryBackQuery  = false;
    private boolean                     hasLimitInPreQueryPlan = false;
    private LSingleQueryPlan            preQueryPlan = null;
    private LSelect                     prePlanSelect = null;
    
    public LSingleQueryPlan() {
    }

    /**
     * Stores the given array, set, plan and select by reference, so later changes by the caller
     * show up in the next write.
     */
    public LSingleQueryPlan(Interval interval, byte[] filterBytes, Set<LColumn> columnsInFilter,
                            QuerySortType querySortType, String tableName, boolean isIndexQuery, 
                            boolean isQueryBackQuery, boolean hasLimitInPreQueryPlan,
                            LSingleQueryPlan preQueryPlan, LSelect prePlanSelect) {
        super();
        this.interval = interval;
        this.filterBytes = filterBytes;
        this.columnsInFilter = columnsInFilter;
        this.querySortType = querySortType;
        this.tableName = tableName;
        this.isIndexQuery = isIndexQuery;
        this.isQueryBackQuery = isQueryBackQuery;
        this.hasLimitInPreQueryPlan = hasLimitInPreQueryPlan;
        this.preQueryPlan = preQueryPlan;
        this.prePlanSelect = prePlanSelect;
    }
    
    public LSingleQueryPlan(Interval interval, byte[] filterBytes, Set<LColumn> columnsInFilter,
            QuerySortType querySortType, String tableName, boolean isIndexQuery) {
        // Builds a plain plan: not a query-back query, no limit in a pre plan, and no pre plan or
        // pre select.
        this(interval, filterBytes, columnsInFilter, querySortType, tableName, isIndexQuery, false, false, null, null);
    }
    
    /**
     * Measures by encoding the whole plan, including any nested pre plan, into a throwaway buffer.
     * The size is cached after the first success and recomputed while it is still 0, for example
     * after an IOException.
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
     * A single plan always counts as one, matching LParallelQueryPlan.getPlanNum, which returns
     * its number of sub plans.
     */
    public int getPlanNum() {
        return 1;
    }

    /**
     * @return the interval
     */
    public Interval getInterval() {
        return interval;
    }

    /**
     * @return the filterBytes
     */
    public byte[] getFilterBytes() {
        return filterBytes;
    }

    /**
     * @return the columnsInFilter
     */
    public Set<LColumn> getColumnsInFilter() {
        return columnsInFilter;
    }

    /**
     * @return the querySortType
     */
    public QuerySortType getQuerySortType() {
        return querySortType;
    }

    /**
     * @return the tableName
     */
    public String getTableName() {
        return tableName;
    }
    
    /**
     * @return isIndexQuery
     */
    public boolean isIndexQuery() {
        return isIndexQuery;
    }
    
    public boolean isQueryBackQuery() {
        return this.isQueryBackQuery;
    }
    
    public boolean isHasLimitInPreQueryPlan() {
        return this.hasLimitInPreQueryPlan;
    }

    public LSingleQueryPlan getPreQueryPlan() {
        return this.preQueryPlan;
    }
    
    public LSelect getPrePlanSelect() {
        return this.prePlanSelect;
    }
    
    @Override
    public void writeTo(DataOutput out) throws IOException {
        setUpAttributes();
        super.writeTo(out);
    }
    
    private void setUpAttributes() throws IOException {
        // The layout is: int lower length, lower bytes, lower-inclusive flag, int upper length,
        // upper bytes, upper-inclusive flag. With a 3-byte lower and a 2-byte upper bound the
        // attribute is 4+3+1+4+2+1 = 15 bytes.
        if (interval != null) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream intervalOutput = new DataOutputStream(byteStream);
            intervalOutput.writeInt(interval.getLower().length);
            intervalOutput.write(interval.getLower());
            intervalOutput.writeBoolean(interval.isLowerInclusive());
            intervalOutput.writeInt(interval.getUpper().length);
            intervalOutput.write(interval.getUpper());
            intervalOutput.writeBoolean(interval.isUpperInclusive());
            intervalOutput.flush();
            setAttribute(INTERVAL, byteStream.toByteArray());
        }
        
        // An empty filter array is treated like no filter and writes nothing.
        if (filterBytes != null && filterBytes.length != 0) {
            setAttribute(FILTER_BYTES, filterBytes);
        }
        
        if (columnsInFilter != null && !columnsInFilter.isEmpty()) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream columnsOutput = new DataOutputStream(byteStream);
            // Written as a count followed by each column. HashSet iteration decides the column
            // order, which does not matter to the reader because it rebuilds a set.
            columnsOutput.writeInt(columnsInFilter.size());
            for (LColumn col : columnsInFilter) {
                col.writeTo(columnsOutput);
            }
            columnsOutput.flush();
            setAttribute(COLUMNS_IN_FILTER, byteStream.toByteArray());
        }
        
        if (querySortType != null) {
            // Only the enum's int code is stored; codeToType maps it back on read.
            setAttribute(QUERY_SORT_TYPE, Bytes.toBytes(querySortType.getCode()));
        }
        
        if (tableName != null) {
            setAttribute(TABLENAME, Bytes.toBytes(tableName));
        }
        
        // Both flags are written every time, even when false, so a reader always finds them.
        setAttribute(IS_INDEX_QUERY, Bytes.toBytes(isIndexQuery));
        
        setAttribute(IS_QUERY_BACK, Bytes.toBytes(isQueryBackQuery));
        // A query-back plan needs its pre plan and pre select, and a missing one throws
        // LindormException here, after this call has already set the earlier attributes.
        // preQueryPlan.writeTo recurses, so a pre plan that is itself query-back nests its own pre
        // plan inside this attribute.
        if (isQueryBackQuery) {
            setAttribute(HAS_LIMIT_IN_PRE, Bytes.toBytes(this.hasLimitInPreQueryPlan));      
            
            {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream prePlanOutput = new DataOutputStream(byteStream);
                if (this.preQueryPlan == null) {
                    throw new LindormException("Unexpected: query back query does not have preQueryPlan");
                }
                this.preQueryPlan.writeTo(prePlanOutput);
                prePlanOutput.flush();
                setAttribute(PRE_QUERY_PLAN, byteStream.toByteArray());
            }
            {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream preSelectOutput =  new DataOutputStream(byteStream);
                if (this.prePlanSelect == null) {
                    throw new LindormException("Unexpected: query back query does not have prePlanSelect");
                }
                this.prePlanSelect.writeTo(preSelectOutput);
                preSelectOutput.flush();
                setAttribute(PRE_PLAN_SELECT, byteStream.toByteArray());
            }
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        initFromAttributes(in);
    }
    
    private void initFromAttributes(DataInput in) throws IOException {
        // Fields are read back in the same order and layout that setUpAttributes wrote them.
        byte[] intervalBytes = getAttribute(INTERVAL);
        if (intervalBytes != null) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(intervalBytes);
            DataInputStream intervalInput = new DataInputStream(inputStream);
            int lowerLength = intervalInput.readInt();
            byte[] lower = new byte[lowerLength];
            int readLen = intervalInput.read(lower);
            assert (readLen == lowerLength);
            boolean isLowerInclusive = intervalInput.readBoolean();
            int upperLength = intervalInput.readInt();
            byte[] upper = new byte[upperLength];
            readLen = intervalInput.read(upper);
            assert (readLen == upperLength);
            boolean isUpperInclusive = intervalInput.readBoolean();
            interval = Interval.create(lower, isLowerInclusive, upper, isUpperInclusive);
        }
        
        // Assigned unconditionally, so a plan written with a null or empty filter comes back with
        // whatever getAttribute returns for a missing key, not an empty array.
        filterBytes = getAttribute(FILTER_BYTES);
        
        byte[] columnsBytes = getAttribute(COLUMNS_IN_FILTER);
        if (columnsBytes != null) {
            // The set is cleared only when the attribute exists; decoded columns that compare
            // equal collapse into one entry.
            columnsInFilter.clear();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(columnsBytes);
            DataInputStream columnsInput = new DataInputStream(inputStream);
            int size = columnsInput.readInt();
            for (int i = 0; i < size; ++i) {
                LColumn col = new LColumn();
                col.readFrom(columnsInput);
                columnsInFilter.add(col);
            }
        }
        
        byte[] sortTypeBytes = getAttribute(QUERY_SORT_TYPE);
        if (sortTypeBytes != null) {
            int code = Bytes.toInt(sortTypeBytes);
            querySortType = QuerySortType.codeToType(code);
        }
        
        byte[] tableNameBytes = getAttribute(TABLENAME);
        if (tableNameBytes != null) {
            tableName = Bytes.toString(tableNameBytes);
        }
        
        byte[] isIndexQueryBytes = getAttribute(IS_INDEX_QUERY);
        if (isIndexQueryBytes != null) {
            isIndexQuery = Bytes.toBoolean(isIndexQueryBytes);
        }
        
        byte[] isQueryBackBytes = getAttribute(IS_QUERY_BACK);
        if (isQueryBackBytes != null) {
            isQueryBackQuery = Bytes.toBoolean(isQueryBackBytes);
        }
        // The pre plan attributes are read only for query-back plans. Otherwise preQueryPlan,
        // prePlanSelect and hasLimitInPreQueryPlan keep their current values.
        if (isQueryBackQuery) {
            byte[] hasLimitInPreBytes = getAttribute(HAS_LIMIT_IN_PRE);
            if (hasLimitInPreBytes != null) {
                hasLimitInPreQueryPlan = Bytes.toBoolean(hasLimitInPreBytes);
            }
            
            {
                byte[] prePlanBytes = getAttribute(PRE_QUERY_PLAN);
                if (prePlanBytes != null) {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(prePlanBytes);
                    DataInputStream prePlanInput = new DataInputStream(inputStream);
                    preQueryPlan = new LSingleQueryPlan();
                    // Reads the nested plan recursively, mirroring the recursive write.
                    preQueryPlan.readFrom(prePlanInput);
                }
            }
            {
                byte[] preSelectBytes = getAttribute(PRE_PLAN_SELECT);
                if (preSelectBytes != null) {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(preSelectBytes);
                    DataInputStream preSelectInput = new DataInputStream(inputStream);
                    prePlanSelect = new LSelect();
                    prePlanSelect.readFrom(preSelectInput);
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Both defer to the inherited versions; no field of this class is compared here.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
