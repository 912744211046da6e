/*
 * Holds an ordered list of traced query records and moves it over a DataOutput/DataInput stream as
 * a variable-length count followed by each record's own encoding, after the attributes written by
 * the base class. Each nested QueryInfo record carries an id, user, host, db, start time and query
 * text, and writes and reads its fields in one fixed order. Both levels compare by value: lists
 * match only when their records match pairwise in the same order, and records match on queryId and
 * startTime alone. Hash codes at both levels are computed once and cached in a field, so contents
 * should be settled before hashing.
 */
package com.alibaba.lindorm.client.schema.traceinfo;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class QueryList extends VersionedObjectWithAttributes {
    
    /**
     * Cached sum of the entries' hash codes; 0 means not yet computed, so a list whose sum really
     * is 0 is recomputed on every call.
     */
    private int hashcode        = 0;
    /**
     * Starts empty and is appended to by readFrom and the add methods.
     */
    private List<QueryInfo> queryInfos = new ArrayList<QueryInfo>();

    /**
     * Returns the live list, so a caller's changes show up in this object and in later
     * serialization.
     */
    public List<QueryInfo> getQueryInfos() {
        return this.queryInfos;
    }

    /**
     * Stores the given reference rather than a copy, so a later add also appends to the caller's
     * list.
     */
    public void setQueryInfos(List<QueryInfo> queryInfos) {
        this.queryInfos = queryInfos;
    }

    /**
     * Appends in the given order; a null argument makes addAll throw NullPointerException.
     */
    public void addQueryInfos(List<QueryInfo> queryInfos) {
        this.queryInfos.addAll(queryInfos);
    }

    /**
     * Unlike the list overload, null is ignored here; the same QueryInfo objects end up referenced
     * by both lists.
     */
    public void addQueryInfos(QueryList queryList) {
        if (queryList == null) {
            return;
        }
        this.queryInfos.addAll(queryList.getQueryInfos());
    }

    public void addQueryInfo(QueryInfo info) {
        this.queryInfos.add(info);
    }

    /***************************************************************************
     * Serialize
     ***************************************************************************/

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);

        // The count comes first so readFrom knows how many records follow; it must equal the
        // number the loop writes.
        WritableUtils.writeVInt(out, this.queryInfos.size());
        for (QueryInfo info : this.queryInfos) {
            info.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);

        // Decoded records are appended after whatever the list already holds, so reading into a
        // non-empty object keeps the old entries in front.
        int sz = WritableUtils.readVInt(in);
        // Post-decrement runs the body exactly sz times: sz = 2 reads two records, and 0 or a
        // negative count reads none.
        while (sz-- > 0) {
            QueryInfo info = new QueryInfo();
            info.readFrom(in);
            this.queryInfos.add(info);
        }
    }

    /***************************************************************************
     * Util
     ***************************************************************************/
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[\n");
        for (QueryInfo info : this.queryInfos) {
            // Each entry goes on its own line between the brackets, using QueryInfo.toString.
            stringBuilder.append(info + "\n");
        }
        stringBuilder.append("]\n");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Once a non-zero value is cached, later additions to the list do not change it.
        if (this.hashcode == 0) {
            // Summing makes the result independent of order, which still agrees with equals
            // because equal lists hold pairwise equal entries.
            for (QueryInfo info : this.queryInfos) {
                // Calls each entry's hashCode() so its value is computed if not yet cached.
                this.hashcode += info.hashCode();
            }
        }
        return this.hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Instances of QueryList subclasses also pass this check.
        if (!(obj instanceof QueryList)) {
            return false;
        }
        // Comparing sizes first keeps the index loop within both lists.
        if (this.queryInfos.size() != ((QueryList) obj).queryInfos.size()) {
            return false;
        }

        for (int i = 0; i < this.queryInfos.size(); ++i) {
            // Order matters: [a, b] does not equal [b, a].
            if (!this.queryInfos.get(i).equals(((QueryList) obj).queryInfos.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * One traced query. Equality and the hash look only at queryId and startTime.
     */
    public static class QueryInfo extends VersionedObjectWithAttributes {
        /**
         * Part of the identity used by equals and hashCode, and has no setter, so only the
         * constructor or readFrom fixes it.
         */
        private String            queryId;
        private String            user;
        private String            host;
        private String            db;
        private long              startTime;
        private String            queryString;
        private String            sqlString;

        /**
         * Cached hash; 0 means not yet computed.
         */
        private int hashcode = 0;
        
        public QueryInfo() {

        }

        public QueryInfo(String id, String user, String host, String db, long startTime,
                         String queryString, String sqlString) {
            super();
            this.queryId = id;
            this.user = user;
            this.host = host;
            this.db = db;
            this.startTime = startTime;
            this.queryString = queryString;
            this.sqlString = sqlString;
        }

        public String getQueryId() {
            return queryId;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getDb() {
            return db;
        }

        public void setDb(String db) {
            this.db = db;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        /**
         * Recomputed from the current clock on each call, so it is only meaningful when startTime
         * uses the same millisecond epoch as System.currentTimeMillis.
         */
        public long getDuration() {
            return System.currentTimeMillis() - this.startTime;
        }
        
        public String getQueryString() {
            return queryString;
        }

        public void setQueryString(String queryString) {
            this.queryString = queryString;
        }

        public String getSqlString() {
            return sqlString;
        }

        public void setSqlString(String sqlString) {
            this.sqlString = sqlString;
        }

        ///////////////////////////////
        // Serialize
        ///////////////////////////////
        @Override
        public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);
            
            // Field order here must match readFrom exactly, since the stream carries no field
            // names.
            WritableUtils.writeString(out, this.queryId);
            WritableUtils.writeString(out, this.user);
            WritableUtils.writeString(out, this.host);
            WritableUtils.writeString(out, this.db);
            WritableUtils.writeVLong(out, this.startTime);
            WritableUtils.writeString(out, this.queryString);
            WritableUtils.writeString(out, this.sqlString);
        }

        @Override
        public void readFrom(DataInput in) throws IOException {
            super.readFrom(in);
            
            // Reads in the order writeTo wrote: queryId, user, host, db, startTime, queryString,
            // sqlString.
            this.queryId = WritableUtils.readString(in);
            this.user = WritableUtils.readString(in);
            this.host = WritableUtils.readString(in);
            this.db = WritableUtils.readString(in);
            this.startTime = WritableUtils.readVLong(in);
            this.queryString = WritableUtils.readString(in);
            this.sqlString = WritableUtils.readString(in);
        }

        ///////////////////////////////
        // Util
        ///////////////////////////////

        @Override
        public String toString() {
            // sqlString is left out entirely when null, while the other null fields print as the
            // word null.
            return "id = " + this.queryId + ", user = " + this.user + ", host = " + this.host
                   + ", db = " + this.db + ", startTime = " + this.startTime + ", queryString = "
                   + this.queryString
                   + (this.sqlString == null ? "" : ", sqlString = " + this.sqlString);
        }
        
        /**
         * Cached on first call from queryId and startTime. Setters called afterwards do not change the
         * cached value, so set fields before the object is hashed or put into a hash collection.
         */
        @Override
        public int hashCode() {
            if (this.hashcode == 0) {
                // For queryId "q1" and startTime 5 this hashes the text "id = q1, startTime = 5";
                // a null queryId becomes the word null in that text.
                this.hashcode = ("id = " + this.queryId + ", startTime = " + this.startTime).hashCode();
            }
            return this.hashcode;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof QueryInfo)) {
                return false;
            }
            // A null queryId, for example on an object built with the no-argument constructor and
            // never read, equals only another null queryId.
            return (this.queryId == null ? ((QueryInfo) obj).queryId == null
                    : this.queryId.equals(((QueryInfo) obj).queryId))
                   && this.startTime == ((QueryInfo) obj).startTime;
        }
    }
}
