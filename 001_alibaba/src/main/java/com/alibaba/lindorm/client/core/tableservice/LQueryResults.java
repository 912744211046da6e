/*
 * Streams query rows from an LSelect one page at a time. The next method drains the current
 * PartialResult cache; when the cache is empty, loadCache asks prepareContext to build a
 * SelectContext and then calls select.next for another page, looping past empty pages until rows
 * arrive or hasMore reports nothing left. SelectContext holds the paging state: next start key,
 * offset, limit, select type and, for parallel scans, per-sub-plan contexts linked to a parent. It
 * serializes fixed fields directly and packs the rest, including Digest and SearchResponsePayload,
 * into named attributes. The cursor, digest and paging-context getters read the latest page's
 * context, so at least one next call must come first.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.ExplainAnalyzeResult;
import com.alibaba.lindorm.client.core.utils.Preconditions;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.PagingContext;
import com.alibaba.lindorm.client.dml.QueryResults;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LDRemoteException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.quota.ClientQuotaContext;
import com.alibaba.lindorm.thirdparty.netty.util.internal.ConcurrentSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The cache holds the page being consumed, and needLoadingCache becomes false once the end is
 * reached, so later next calls return null without sending new requests.
 */
public class LQueryResults implements QueryResults {
    /**
     * These tags become the first byte of the array built by getCursor: 0 marks a digest, 1 marks
     * a search cursor.
     */
    public static final byte LINDORM_TABLE_CURSOR_TYPE  = 0;
    public static final byte LINDORM_SEARCH_CURSOR_TYPE = 1;

    private LSelect          select;
    /**
     * The most recent PartialResult from select.next. Rows are polled from its head, and its
     * context seeds the next request and answers the cursor and paging getters.
     */
    private PartialResult    cache                      = null;
    private ExplainAnalyzeResult explainAnalyzeResult;
    private boolean          needLoadingCache           = true;
    /**
     * Incremented on every select.next call in loadCache, including calls that returned an empty
     * page.
     */
    private long             numberOfRpcs               = 0L;

    public LQueryResults(LSelect select) {
        this.select = select;
    }

    public LSelect getSelect() {
        return select;
    }

    @Override
    public Iterator<Row> iterator() {
        // Adapts the checked next() to Iterator with a one-row lookahead held in the next field.
        return new Iterator<Row>() {
            Row next = null;

            @Override
            public boolean hasNext() {
                if (next == null) {
                    try {
                        // Fetches and buffers one row, so repeated hasNext calls consume nothing
                        // more; the checked exception is wrapped in RuntimeException because
                        // Iterator cannot declare it.
                        next = LQueryResults.this.next();
                        return next != null;
                    } catch (LindormException e) {
                        throw new RuntimeException(e);
                    }
                }
                return true;
            }

            @Override
            public Row next() {
                if (!hasNext()) {
                    // Returns null instead of throwing NoSuchElementException once the rows run
                    // out.
                    return null;
                }
                Row temp = next;
                // Clearing the buffer makes the following hasNext fetch a fresh row.
                next = null;
                return temp;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

        };
    }

    @Override
    public Row next() throws LindormException {
        // Loads only while loading is still allowed and the current page is missing or fully
        // drained; after loadCache the page may still be empty when no data remains.
        if (needLoadingCache && (cache == null || cache.isEmptyResult())) {
            loadCache();
        }
        // Example: a page of 3 rows serves three calls; the fourth finds the page empty, reloads,
        // and returns null only if the reload also produced no rows.
        if (!cache.isEmptyResult()) {
            Row r = cache.rows.poll();
            if (r != null) {
                // Each row takes the column order of the page it came from.
                r.setOrderedColumns(cache.orderedColumns);
            }
            return r;
        } else {
            // Records the end of data so that further calls return null immediately.
            needLoadingCache = false;
            return null;
        }
    }

    @Override
    public List<Row> next(int maxNumberOfRows) throws LindormException {
        // Rejects zero and negative counts before any fetch.
        if (maxNumberOfRows < 1) {
            throw new IllegalRequestException("maxNumberOfRows must >= 1, but has " + maxNumberOfRows);
        }
        // Stops at the first null, so fewer rows than requested means the data ended; for example,
        // asking for 10 with 4 left returns 4, and asking again returns an empty list.
        List<Row> rows = new ArrayList<Row>(maxNumberOfRows);
        for (int i = 0; i < maxNumberOfRows; i++) {
            Row r = next();
            if (r == null) {
                break;
            }
            rows.add(r);
        }
        return rows;
    }

    @Override
    public byte[] getDigest() {
        // Reads the digest from the current page's context, so next must have loaded a page first;
        // returns null when that context holds no digest.
        return cache.getContext().getDigestBytes();
    }

    @Override
    public String getSearchCursor() {
        return cache.getContext().getSearchCursor();
    }

    private byte[] getSearchCursorBytes() {
        return cache.getContext().getSearchCursorBytes();
    }

    @Override
    public byte[] getCursor() {
        // A digest takes precedence over a search cursor. Example: a 5-byte digest yields a 6-byte
        // cursor with tag 0 at index 0.
        byte[] digest = getDigest();
        if (digest != null) {
            return encodeToCursor(LINDORM_TABLE_CURSOR_TYPE, digest);
        } else {
            byte[] searchCursor = getSearchCursorBytes();
            if (searchCursor != null) {
                return encodeToCursor(LINDORM_SEARCH_CURSOR_TYPE, searchCursor);
            }
        }
        return null;
    }

    @Override
    public SelectContext.SearchResponsePayload getPayload() {
        return cache.getContext().getPayload();
    }

    /**
     * not willing to expose SelectContext to user, use this method to check if pagingContext is available.
     */
    @Override
    public boolean isPagingContextAvailable() {
        // do not create the context
        // just check if reuse context is available, if yes, then return true
        if (select == null) {
            // Uses the same checks as getPagingContext, but answers false where that method
            // throws.
            return false;
        }
        if (cache == null) {
            return false;
        }
        // Rows still buffered mean paging cannot resume yet; the caller must drain them first.
        if (cache.rows != null && !cache.rows.isEmpty()) {
            return false;
        }
        if (!hasMore(cache.context)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isExhausted() {
        if (cache == null) {
            // Before any page is loaded the result is unknown, so this reports not exhausted.
            return false;
        }
        if (cache.rows != null && !cache.rows.isEmpty()) {
            return false;
        }
        // Exhausted only when the buffered rows are drained and the last context has no more data.
        if (hasMore(cache.context)) {
            return false;
        }
        return true;
    }

    @Override
    public PagingContext getPagingContext() throws LindormException {
        if (select == null) {
            throw new LindormException("select for this QueryResult is null");
        }
        if (cache == null) {
            throw new LindormException("cache for this QueryResult is null");
        }
        if (cache.rows != null && !cache.rows.isEmpty()) {
            // The remaining row count is reported so the caller knows how many rows to consume
            // before asking again.
            int count = cache.rows.size();
            throw new LindormException(String.format("QueryResult still has %d records in cache. " +
                    "You must consume them all using QueryResult#next before invoke getContext method", count));
        }
        if (!hasMore(cache.getContext())) {
            throw new LindormException("no paging context because no more data to fetch");
        }
        // Pairs the current resume state with the select so a later query can continue from this
        // point.
        return new PagingContext(cache.getContext(), select);
    }

    @Override
    public String getExplainAnalyzeResult() {
        // Allowed only for explain-analyze selects. Draining every remaining row makes loadCache
        // merge the explain data of every page; the rows themselves are discarded.
        Preconditions.checkArgument(select.isExplainAnalyze, "select is not explain analyze");
        Iterator<Row> discardResult = iterator();
        while (discardResult.hasNext()) {
            discardResult.next();
        }
        return explainAnalyzeResult.analyzeExplainResultToString();
    }

    /**
     * Keeps fetching while pages come back empty, since a response can hold zero rows yet still
     * point further on. The loop stops when prepareContext finds nothing left, a non-empty page
     * arrives, or an empty page carries no next start key.
     */
    private void loadCache() throws LindormException {
        boolean emptyCache = cache == null || cache.isEmptyResult();
        // The timeout is measured from the start of this loop, not per request. Example: with a
        // 5000 ms operation timeout, a check made 5001 ms after entry throws.
        long currentTs = System.currentTimeMillis();
        while (emptyCache) {
            if (!prepareContext()) {
                needLoadingCache = false;
                return;
            }
            // Replaces the previous page; its context was already handed to the select by
            // prepareContext for this request.
            cache = select.next();
            numberOfRpcs++;
            emptyCache = cache == null || cache.isEmptyResult();
            // Explain data is accumulated from every page, empty ones included.
            if (select.isExplainAnalyze() && cache != null) {
                if (explainAnalyzeResult == null) {
                    explainAnalyzeResult = new ExplainAnalyzeResult();
                }
                explainAnalyzeResult.merge(cache.getExplainAnalyzeResult());
            }
            // An empty page with no next start key ends loading without consulting hasMore.
            if (emptyCache && cache.getContext().getNextStartPrimaryKey() == null) {
                needLoadingCache = false;
                break;
            }
            // Checked only after each fetch returns, so a single slow fetch is not cut short here.
            if (System.currentTimeMillis() - currentTs > select.getOperationTimeout()) {
                throw new LindormException("Timeout while execute select, check if too many invalid result skipped, timeout " + select.getOperationTimeout() + " ms");
            }
        }
    }

    /**
     * in prepareContext, we check if any more data to fetch,
     * generate the SelectContext which can be applied in select.next().
     * @return false if there is no more data to fetch
     */
    private boolean prepareContext() throws LindormException {
        SelectContext ctx;
        // Continuation path: resume from the last response's context, or from a paging context set
        // on the select before the first load.
        if (cache != null || select.isPagingContextSet()) {
            // continue from the context of the last response, or from the paging context set on the select
            if (cache != null) {
                ctx = cache.context;
            } else {
                ctx = select.getContext();
            }
            // hasMore decides whether another request is needed at all.
            if (!hasMore(ctx)) {
                // need to break, no more data to fetch
                return false;
            }
        } else {
            // First-request path. Because && binds tighter than ||, the select's own context is
            // reused for a digest query with an offset, or for any search-index query; otherwise a
            // fresh context is built.
            ctx = select.isDigestQuery() && select.hasOffset() || select.isSearchIndexQuery() ? select.getContext() : new SelectContext();
            if (select.hasOffset()) {
                // the digest offset is already skipped, only the rest of the user offset remains
                if (ctx.getOffset() > 0) {
                    // Example: user offset 100 and digest offset 40 give a remaining offset of 60;
                    // user offset 30 with digest offset 40 throws.
                    if (select.getOffset() < ctx.getOffset()) {
                        throw new LindormException("Digest offset must <= user offset, current offset is " + select.getOffset()
                                + ", digest offset is " + select.getContext().getOffset());
                    }
                    ctx.setOffset(select.getOffset() - select.getContext().getOffset());
                } else {
                    ctx.setOffset(select.getOffset());
                }
            }
            if (select.hasLimit()) {
                // Copied only when set; otherwise the context keeps its default limit of -1.
                ctx.setLimit(select.getLimit());
            }
            if (select.isShowResultWithFunctionColumn()) {
                ctx.setShowResultWithFunctionColumn(select.isShowResultWithFunctionColumn());
            }
        }
        // The select reads this context on its next select.next call.
        select.setContext(ctx);
        return true;
    }

    private byte[] encodeToCursor(byte type, byte[] src) {
        // The result is one byte longer than src: the tag, then src copied starting at index 1.
        byte[] dest = new byte[src.length + 1];
        dest[0] = type;
        System.arraycopy(src, 0, dest, 1, src.length);
        return dest;
    }

    /**
     * Decides whether a context can continue. Parallel scans depend only on a valid sub plan
     * index. Multi-scans continue if either a next start key or a valid sub plan index remains.
     * All other types continue only when a next start key is present.
     */
    public static boolean hasMore(SelectContext ctx) {
        boolean noNextPK = ctx.getNextStartPrimaryKey() == null;
        boolean isMultiScan = ctx.isMultiScanQuery();
        boolean noValidSubPlan = ctx.getSubPlanIndex() == LSelect.INVALID_SUBPLAN_INDEX;
        // parallel scan query has a similar logic with multiple scan queries
        // that if we receive an invalid sub plan index, then we are done with this query
        // instead of checking nextStartPrimaryKey, we need to check whether any subPlans are left
        if (ctx.isParallelScanQuery()) {
            return !noValidSubPlan;
        }
        // For example, a multi-scan with a null next key but a valid sub plan index still has
        // more, because another sub plan remains to read.
        if (noNextPK && isMultiScan && noValidSubPlan) {
            // means no PK is left to read
            return false;
        }

        // NORMAL and MULTIGET contexts end as soon as no next key remains.
        if (noNextPK && !isMultiScan) {
            // means no PK is left to read
            return false;
        }

        return true;
    }

    public long getNumberOfRpcs() {
        return numberOfRpcs;
    }

    public PartialResult getCache() {
        return cache;
    }

    /**
     * Resume state for a select. The fixed fields are written directly by writeTo, while offset,
     * digest, payload, counters and parallel sub-plan data travel as named attributes built by
     * setUpAttributes.
     */
    public static class SelectContext extends VersionedObjectWithAttributes {
        private static final String  ATTR_KEY_OFFSET                = "OFFSET";
        private static final String  DIGEST                         = "DIGEST";
        private static final String  RESUME_ROW                     = "_resume_";
        private static final String  QUOTACONTEXT                   = "_quotacontext_";
        private static final String  SEARCH_CURSOR                  = "_search_cursor_";
        private static final String  SEARCH_RESPONSE_PAYLOAD        = "_search_payload_";

        private enum SelectTypeEnum {
            NORMAL, MULTIGET, MULTISCAN, PARALLELSCAN
        }

        private SelectTypeEnum selectType           = SelectTypeEnum.NORMAL;
        /**
         * A null key means the server reported no further start position.
         */
        private byte[]         nextStartPrimaryKey  = null;
        /**
         * -1 means no limit was set.
         */
        private int            limit                = -1;
        private short          subPlanIndex         = 0;
        /**
         * One flag per get in a multi-get. It is null for other select types and is cleared by
         * cleanStatus.
         */
        private boolean[]      multiGetStatus       = null;

        private int            offset;
        private int            batchCount;
        private Digest         digest               = null;
        private SearchResponsePayload payload       = null;
        private boolean        showResultWithFunctionColumn = false;

        /**
         * These transient fields are not part of writeTo or readFrom, so they are lost when the
         * context is serialized.
         */
        private transient TableMeta indexMeta;
        private transient boolean   localIndex;

        /**
         * The maximum number of active sub contexts; a value of 1 means non-parallel, so
         * isParallel is false.
         */
        private int parallelDegree = 1;
        // hashmap<sub plan's index, sub plan's context>
        private final Map<Integer, SelectContext> subContexts = new ConcurrentHashMap<>();
        // contains the index for sub plans that have finished their work
        private final Set<Integer> finishedSubPlans = new ConcurrentSet<>();
        // sub plans need to get parent's context
        private SelectContext parent = null;
        /**
         * These counters live on the root context; sub contexts update them through addResultSize
         * and read them through the getters below.
         */
        private final AtomicInteger totalResultCountInSelect = new AtomicInteger(0);
        private final AtomicInteger resultCountInCurrentRpc = new AtomicInteger(0);

        /**
         * Reset to 0 by cleanStatus together with multiGetStatus, and serialized on every writeTo.
         */
        private int                 alreadyReturnedSize      = 0;

        public int getAlreadyReturnedSize() {
            return alreadyReturnedSize;
        }

        public void setAlreadyReturnedSize(int alreadyReturnedSize) {
            this.alreadyReturnedSize = alreadyReturnedSize;
        }

        public int getParallelDegree() {
            return parallelDegree;
        }

        public void setParallelDegree(int parallelDegree) {
            this.parallelDegree = parallelDegree;
        }

        public boolean isParallel() {
            return parallelDegree > 1;
        }

        public SelectContext getSubContext(int planIndex) throws LindormException {
            if (!subContexts.containsKey(planIndex)) {
                // Returns null when the plan has no active sub context, whether it never started
                // or has already finished.
                return null;
            }

            return subContexts.get(planIndex);
        }

        public boolean isParallelFull() {
            // Finished plans are removed from subContexts, so finishing one frees a slot for
            // another.
            return subContexts.size() >= parallelDegree;
        }

        public void updateSubContext(int planIndex, SelectContext context) throws LindormException {
            // the sub plan number should not exceed the parallel degree
            if (subContexts.size() >= parallelDegree && !subContexts.containsKey(planIndex)) {
                throw new LindormException("Unexpected: sub plan number is greater than parallel degree");
            }

            // The parent link lets the sub context share the root's counters, type and batch
            // count.
            context.parent = this;
            subContexts.put(planIndex, context);
        }

        public void setParentForSubContexts() {
            // Restores parent links for sub contexts that were rebuilt by readFrom, which stores
            // them without a parent.
            for (Map.Entry<Integer, SelectContext> entry: subContexts.entrySet()) {
                entry.getValue().parent = this;
            }
        }

        public void finishSubPlan(int planIndex) throws LindormException {
            // Only an active plan can be finished, so finishing the same index twice throws.
            if (!subContexts.containsKey(planIndex)) {
                throw new LindormException("Error: no sub context matching sub plan " + planIndex);
            }

            subContexts.remove(planIndex);
            finishedSubPlans.add(planIndex);
        }

        public int getFinishedPlanSize() {
            return finishedSubPlans.size();
        }

        public boolean isSubPlanFinished(int planIndex) {
            return finishedSubPlans.contains(planIndex);
        }

        public void addResultSize(int resultSize) throws LindormException {
            if (parent != null) {
                // Both counters are updated on the root; calling this on a root context throws.
                parent.resultCountInCurrentRpc.getAndAdd(resultSize);
                parent.totalResultCountInSelect.getAndAdd(resultSize);
            } else {
                throw new LindormException("this function is only supported for sub context.");
            }
        }

        public int getTotalResultCountInSelect() {
            if (parent != null) {
                return parent.totalResultCountInSelect.get();
            } else {
                return totalResultCountInSelect.get();
            }
        }

        public int getResultCountInCurrentRpc() {
            if (parent != null) {
                return parent.resultCountInCurrentRpc.get();
            } else {
                return resultCountInCurrentRpc.get();
            }
        }

        public void setParallelScanQuery() {
            // The type is stored on the root so every sub context reports a parallel scan through
            // isParallelScanQuery.
            if (parent == null) {
                selectType = SelectTypeEnum.PARALLELSCAN;
            } else {
                parent.selectType = SelectTypeEnum.PARALLELSCAN;
            }
        }

        public boolean isParallelScanQuery() {
            if (parent != null) {
                return parent.selectType.equals(SelectTypeEnum.PARALLELSCAN);
            } else {
                return selectType.equals(SelectTypeEnum.PARALLELSCAN);
            }
        }

        public ClientQuotaContext getClientQuotaContext(){
            // Stored as serialized bytes under an attribute; an empty value counts as absent, and
            // a decode failure yields null.
            byte[] bytes = getAttribute(QUOTACONTEXT);
            if(bytes != null && bytes.length>0){
                ClientQuotaContext clientQuotaContext = new ClientQuotaContext();
                try {
                    return (ClientQuotaContext)WritableUtils.getWritable(bytes, clientQuotaContext);
                } catch (Throwable t){
                    return null;
                }
            }
            return null;
        }

        public void setClientQuotaContext( ClientQuotaContext clientQuotaContext ){
            // A null argument removes the attribute; if serialization throws, any previous
            // attribute is left in place.
            if(clientQuotaContext !=null){
                try {
                    byte[] bytes = WritableUtils.getBytes(clientQuotaContext);
                    setAttribute(QUOTACONTEXT, bytes);
                } catch (Throwable t){
                }
            }else {
                removeAttribute(QUOTACONTEXT);
            }
        }

        public void setLocalIndex() {
            this.localIndex = true;
        }

        public boolean isLocalIndex() {
            return localIndex;
        }

        public void setIndexMeta(TableMeta indexMeta) {
            this.indexMeta = indexMeta;
        }

        public TableMeta getIndexMeta() {
            return indexMeta;
        }

        public void setNextStartPrimaryKey(byte[] nextStartPrimaryKey) {
            this.nextStartPrimaryKey = nextStartPrimaryKey;
        }

        public byte[] getNextStartPrimaryKey() {
            return nextStartPrimaryKey;
        }

        public byte[] getResumeRow() {
            return getAttribute(RESUME_ROW);
        }

        public void setResumeRow(byte[] resumeRow) {
            // A null argument is ignored, so the resume row cannot be cleared through this setter.
            if (resumeRow != null) {
                setAttribute(RESUME_ROW, resumeRow);
            }
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public int getLimit() {
            return limit;
        }

        public void setShowResultWithFunctionColumn(boolean show) {
            showResultWithFunctionColumn = show;
        }

        public boolean isShowResultWithFunctionColumn() {
            return showResultWithFunctionColumn;
        }

        public short getSubPlanIndex() {
            return subPlanIndex;
        }

        public void setSubPlanIndex(short subPlanIndex) {
            this.subPlanIndex = subPlanIndex;
        }

        public boolean isMultiScanQuery() {
            return selectType.equals(SelectTypeEnum.MULTISCAN);
        }

        public void setMultiScanQuery() {
            this.selectType = SelectTypeEnum.MULTISCAN;
        }

        public void cleanStatus() {
            // The select type is left unchanged.
            multiGetStatus = null;
            alreadyReturnedSize = 0;
        }

        public boolean isMultiGetQuery() {
            return selectType.equals(SelectTypeEnum.MULTIGET);
        }

        public boolean[] getMultiGetStatus() {
            return multiGetStatus;
        }

        public void setMultiGetQuery(int numOfGet) {
            this.selectType = SelectTypeEnum.MULTIGET;
            // All flags start false; isPartialResultDone needs every flag to be true.
            this.multiGetStatus = new boolean[numOfGet];
        }

        public int getOffset() {
            return offset;
        }

        public void setOffset(int offset) {
            this.offset = offset;
            // The offset is mirrored into its attribute immediately; setUpAttributes writes it
            // again only when it is positive.
            setAttribute(ATTR_KEY_OFFSET, Bytes.toBytes(offset));
        }

        public int getBatchReturnCount() {
            // The batch count lives on the root: sub contexts read the parent's value, and the
            // setter does nothing on a sub context.
            if (parent == null){
                return batchCount;
            }
            return parent.batchCount;
        }

        public void setBatchReturnCount(int batchCount) {
            if (parent == null) {
                this.batchCount = batchCount;
            }
        }

        public void setSearchCursor(String cursor) {
            // The string and byte forms share one attribute key; getSearchCursor decodes the
            // stored bytes with Bytes.toString.
            setAttribute(SEARCH_CURSOR, cursor);
        }

        public String getSearchCursor() {
            byte[] bytes = getAttribute(SEARCH_CURSOR);
            return bytes == null ? null : Bytes.toString(bytes);
        }

        public void setSearchCursorBytes(byte[] cursorBytes) {
            setAttribute(SEARCH_CURSOR, cursorBytes);
        }

        public byte[] getSearchCursorBytes() {
            return getAttribute(SEARCH_CURSOR);
        }

        public int getEstimatedSize() {
            // Sums attribute size, key length, 8 fixed bytes, the type name length, 4 more for a
            // multi-scan index, 4 for the status count and 1 per status. Example: NORMAL with a
            // 10-byte key and no statuses adds 10 + 8 + 6 + 4 = 28 to the attribute size.
            int size = getAttrEstimatedSize();
            if (nextStartPrimaryKey != null) {
                size += nextStartPrimaryKey.length;
            }
            size += 8;
            if (selectType != null) {
                size += selectType.toString().length();
                if (selectType.equals(SelectTypeEnum.MULTISCAN)) {
                    // scanIndex, int
                    size += 4;
                }
            }
            // multiGetStatus size, int
            size += 4;
            if (multiGetStatus != null) {
                size += 1 * multiGetStatus.length;
            }
            return size;
        }

        @Override
        public void writeTo(DataOutput out) throws IOException {
            // Attributes are refreshed first so super.writeTo includes them. Then come the key,
            // limit, alreadyReturnedSize, type name, sub plan index (multi-scan only), and the
            // status count with its flags; readFrom must read in the same order.
            setUpAttributes();
            super.writeTo(out);
            Bytes.writeByteArray(out, nextStartPrimaryKey);
            WritableUtils.writeVInt(out, limit);
            WritableUtils.writeVInt(out, alreadyReturnedSize);
            WritableUtils.writeString(out, selectType.toString());
            if (selectType.equals(SelectTypeEnum.MULTISCAN)) {
                WritableUtils.writeVInt(out, subPlanIndex);
            }
            if (multiGetStatus != null) {
                WritableUtils.writeVInt(out, multiGetStatus.length);
                for (boolean status : multiGetStatus) {
                    out.writeBoolean(status);
                }
            } else {
                // A null or empty status array both write 0, and readFrom leaves the array unset
                // in that case.
                WritableUtils.writeVInt(out, 0);
            }
        }

        private void setUpAttributes() throws IOException {
            // Only non-default values are written, and nothing here removes an attribute, so a
            // value set by an earlier call stays in place when the field later returns to its
            // default.
            if (offset > 0) {
                setAttribute(ATTR_KEY_OFFSET, Bytes.toBytes(offset));
            }
            if (digest != null) {
                setAttribute(DIGEST, WritableUtils.getBytes(digest));
            }
            if (payload != null) {
                setAttribute(SEARCH_RESPONSE_PAYLOAD, WritableUtils.getBytes(payload));
            }
            if (showResultWithFunctionColumn) {
                setAttribute("SHOW_FUNCTION_COLUMN_VALUE", Bytes.toBytes(showResultWithFunctionColumn));
            }
            if (totalResultCountInSelect.get() > 0) {
                setAttribute("SELECT_TOTAL_RESULT_SIZE", Bytes.toBytes(totalResultCountInSelect.get()));
            }

            if (parallelDegree != 1) {
                setAttribute("SELECT_PARALLEL_DEGREE", Bytes.toBytes(parallelDegree));
            }

            // Sub contexts are nested as one byte array: a count, then each plan index followed by
            // that context's own recursive writeTo output.
            if (subContexts.size() > 0) {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream subContextOutput = new DataOutputStream(byteStream);
                WritableUtils.writeVInt(subContextOutput, subContexts.size());

                for (Map.Entry<Integer, SelectContext> subPlanContext : subContexts.entrySet()) {
                    WritableUtils.writeVInt(subContextOutput, subPlanContext.getKey());
                    subPlanContext.getValue().writeTo(subContextOutput);
                }
                subContextOutput.flush();
                setAttribute("PARALLEL_SUBCONTEXTS", byteStream.toByteArray());
            }

            // Finished plans are encoded as a count followed by each index as a VInt.
            if (finishedSubPlans.size() > 0) {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream finishedSubPlanOutput = new DataOutputStream(byteStream);
                WritableUtils.writeVInt(finishedSubPlanOutput, finishedSubPlans.size());
                for (Integer planIndex: finishedSubPlans) {
                    WritableUtils.writeVInt(finishedSubPlanOutput, planIndex);
                }
                finishedSubPlanOutput.flush();
                setAttribute("PARALLEL_FINISHED_PLANS", byteStream.toByteArray());
            }
        }

        @Override
        public void readFrom(DataInput in) throws IOException {
            // super.readFrom restores the attributes before initFromAttributes decodes them.
            super.readFrom(in);
            initFromAttributes(in);
            this.nextStartPrimaryKey = Bytes.readByteArrayNullable(in);
            this.limit = WritableUtils.readVInt(in);
            this.alreadyReturnedSize = WritableUtils.readVInt(in);
            // valueOf throws IllegalArgumentException for an unknown type name.
            this.selectType = SelectTypeEnum.valueOf(WritableUtils.readString(in));
            if (selectType.equals(SelectTypeEnum.MULTISCAN)) {
                this.subPlanIndex = (short)WritableUtils.readVInt(in);
            }
            // A count of 0 leaves multiGetStatus untouched, which is null on a fresh object.
            int num = WritableUtils.readVInt(in);
            if (num != 0) {
                multiGetStatus = new boolean[num];
                for (int i = 0; i < num; i++) {
                    multiGetStatus[i] = in.readBoolean();
                }
            }
        }

        private void initFromAttributes(DataInput in) throws IOException {
            // Attributes that are absent leave the field defaults unchanged.
            byte[] offset = getAttribute(ATTR_KEY_OFFSET);
            if (offset != null) {
                this.offset = Bytes.toInt(offset);
            }
            if (hasAttribute(DIGEST)) {
                digest = new Digest();
                WritableUtils.getWritable(getAttribute(DIGEST), digest);
            }

            if (hasAttribute(SEARCH_RESPONSE_PAYLOAD)) {
                payload = new SearchResponsePayload();
                WritableUtils.getWritable(getAttribute(SEARCH_RESPONSE_PAYLOAD), payload);
            }
            byte[] showFunctionColumnValueBytes = getAttribute("SHOW_FUNCTION_COLUMN_VALUE");
            if (showFunctionColumnValueBytes != null) {
                this.showResultWithFunctionColumn = Bytes.toBoolean(showFunctionColumnValueBytes);
            }

            byte[] totalResultSizeBytes = getAttribute("SELECT_TOTAL_RESULT_SIZE");
            if (totalResultSizeBytes != null) {
                totalResultCountInSelect.set(Bytes.toInt(totalResultSizeBytes));
            }

            byte[] parallelDegreeBytes = getAttribute("SELECT_PARALLEL_DEGREE");
            if (parallelDegreeBytes != null) {
                parallelDegree = Bytes.toInt(parallelDegreeBytes);
            }

            byte[] subContextBytes = getAttribute("PARALLEL_SUBCONTEXTS");
            if (subContextBytes != null) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(subContextBytes);
                DataInputStream subContextInput = new DataInputStream(inputStream);
                // Each sub context is rebuilt recursively but without a parent link;
                // setParentForSubContexts restores the links.
                int subContextNum = WritableUtils.readVInt(subContextInput);
                for (int i = 0; i < subContextNum; i++) {
                    int planIndex = WritableUtils.readVInt(subContextInput);
                    SelectContext currentContext = new SelectContext();
                    currentContext.readFrom(subContextInput);
                    subContexts.put(planIndex, currentContext);
                }
            }

            byte[] finishedPlanBytes = getAttribute("PARALLEL_FINISHED_PLANS");
            if (finishedPlanBytes != null) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(finishedPlanBytes);
                DataInputStream finishedSubPlanInput = new DataInputStream(inputStream);
                int finishedSubPlanNum = WritableUtils.readVInt(finishedSubPlanInput);
                for (int i = 0; i < finishedSubPlanNum; i++) {
                    int planIndex = WritableUtils.readVInt(finishedSubPlanInput);
                    finishedSubPlans.add(planIndex);
                }
            }
        }

        public void setDigest(byte[] nextStartPrimaryKey, int offset) {
            // Snapshots the given key and offset together with this context's current type and sub
            // plan index; the snapshot is written under the DIGEST attribute and returned by
            // getDigestBytes.
            digest = new Digest(nextStartPrimaryKey, offset, selectType, subPlanIndex);
        }

        public void setDigest(byte[] digest) throws IOException {
            // The inverse operation: it decodes a digest and applies its key, offset, type and
            // (for multi-scan) sub plan index to this context, but does not keep the digest field.
            Digest temp = new Digest();
            WritableUtils.getWritable(digest, temp);
            this.nextStartPrimaryKey = temp.getNextStartPrimaryKey();
            // The offset field is assigned directly without its attribute; setUpAttributes adds
            // the attribute at write time when the offset is positive.
            this.offset = temp.getOffset();
            this.selectType = temp.getSelectType();
            if (temp.isMultiScan()) {
                this.subPlanIndex = temp.getSubPlanIndex();
            }
        }

        public Digest getDigest() {
            return digest;
        }

        public byte[] getDigestBytes() {
            try {
                // A serialization failure returns null, the same as having no digest, and
                // getCursor then falls back to the search cursor.
                return digest == null ? null : WritableUtils.getBytes(digest);
            } catch (IOException e) {
                // ignore
                return null;
            }
        }

        /**
         * A compact resume point. It is written as attributes, key, offset and type name, plus the
         * sub plan index only for multi-scan.
         */
        public class Digest extends VersionedObjectWithAttributes {
            private byte[]         nextStartPrimaryKey  = null;
            private int            offset;
            private SelectTypeEnum selectType;
            private short          subPlanIndex         = 0;

            /**
             * for readFrom
             */
            public Digest() {
            }

            public Digest(byte[] nextStartPrimaryKey, int offset, SelectTypeEnum selectType, short subPlanIndex) {
                this.nextStartPrimaryKey = nextStartPrimaryKey;
                this.offset = offset;
                this.selectType = selectType;
                this.subPlanIndex = subPlanIndex;
            }

            public byte[] getNextStartPrimaryKey() {
                return nextStartPrimaryKey;
            }

            public int getOffset() {
                return offset;
            }

            public SelectTypeEnum getSelectType() {
                return selectType;
            }

            public boolean isMultiScan() {
                return selectType == SelectTypeEnum.MULTISCAN;
            }

            public short getSubPlanIndex() {
                return subPlanIndex;
            }

            public void setNextStartPrimaryKey(byte[] nextStartPrimaryKey) {
                this.nextStartPrimaryKey = nextStartPrimaryKey;
            }

            public void setOffset(int offset) {
                this.offset = offset;
            }

            public void setSelectType(SelectTypeEnum selectType) {
                this.selectType = selectType;
            }

            public void setSubPlanIndex(short subPlanIndex) {
                this.subPlanIndex = subPlanIndex;
            }

            @Override
            public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);
                Bytes.writeByteArray(out, this.nextStartPrimaryKey);
                WritableUtils.writeVInt(out, this.offset);
                WritableUtils.writeString(out, this.selectType.toString());
                if (selectType.equals(SelectTypeEnum.MULTISCAN)) {
                    WritableUtils.writeVInt(out, subPlanIndex);
                }
            }

            @Override
            public void readFrom(DataInput in) throws IOException {
                super.readFrom(in);
                this.nextStartPrimaryKey = Bytes.readByteArray(in);
                this.offset = WritableUtils.readVInt(in);
                this.selectType = SelectTypeEnum.valueOf(WritableUtils.readString(in));
                if (selectType.equals(SelectTypeEnum.MULTISCAN)) {
                    this.subPlanIndex = (short)WritableUtils.readVInt(in);
                }
            }
        }

        public void setPayload(SearchResponsePayload payload) {
            this.payload = payload;
        }

        public SearchResponsePayload getPayload() {
            return payload;
        }

        /**
         * Search metadata: a match count and optional debug strings. It is written as a VLong, a
         * presence flag, then a count and the strings.
         */
        public static class SearchResponsePayload extends VersionedObjectWithAttributes {
            private long numFound;
            private List<String> debugInfo;

            public SearchResponsePayload() {
            }

            public long getNumFound() {
                return numFound;
            }

            public void setNumFound(long numFound) {
                this.numFound = numFound;
            }

            public List<String> getDebugInfo() {
                return debugInfo;
            }

            public void addDebugInfo(String info) {
                // The list is created lazily on the first addition.
                if (debugInfo == null) {
                    debugInfo = new ArrayList<>();
                }
                debugInfo.add(info);
            }

            @Override
            public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);
                WritableUtils.writeVLong(out, numFound);
                // An empty list writes false, so it reads back as null.
                boolean hasDebugInfo = (debugInfo != null && !debugInfo.isEmpty());
                out.writeBoolean(hasDebugInfo);
                if (hasDebugInfo) {
                    WritableUtils.writeVInt(out, debugInfo.size());
                    for (String item : debugInfo) {
                        WritableUtils.writeString(out, item);
                    }
                }
            }

            @Override
            public void readFrom(DataInput in) throws IOException {
                super.readFrom(in);
                numFound = WritableUtils.readVLong(in);
                boolean hasDebugInfo = in.readBoolean();
                if (hasDebugInfo) {
                    int size = WritableUtils.readVInt(in);
                    debugInfo = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        debugInfo.add(WritableUtils.readString(in));
                    }
                }
            }
        }
    }

    /**
     * A PartialResult will contain a list of Rows and the SelectContext which indicate
     * what records have been fetched.
     */
    public static class PartialResult extends VersionedObjectWithAttributes {
        /**
         * A LinkedList, so LQueryResults.next can poll the head in constant time.
         */
        private LinkedList<Row>   rows;
        private ExplainAnalyzeResult explainAnalyzeResult;
        private SelectContext context;
        private List<Throwable>   errors = null;
        /**
         * 0 means not yet computed; getEstimatedSize fills it in lazily, and the constructors can
         * preset it.
         */
        private int               estimatedSize = 0;

        /**
         * Applied to each row as LQueryResults.next hands it out.
         */
        private List<ColumnKey>   orderedColumns = null;

        public PartialResult() {}

        public PartialResult(LinkedList<Row> rows, SelectContext context) {
            this(rows, context, 0);
        }

        public PartialResult(LinkedList<Row> rows, SelectContext context, int extimatedSize) {
            this(rows, context, null, extimatedSize);
        }

        public PartialResult(LinkedList<Row> rows, SelectContext context, ExplainAnalyzeResult explainAnalyzeResult, int extimatedSize) {
            this.rows = rows;
            this.context = context;
            this.estimatedSize = extimatedSize;
            this.explainAnalyzeResult = explainAnalyzeResult;
        }

        public LinkedList<Row> getRows() {
            return rows;
        }

        public void setRows(LinkedList<Row> rows) {
            this.rows = rows;
        }

        public LinkedList<Row> getSubRows(int count) {
            // Returns the same list rather than a copy when count covers every row; otherwise it
            // returns a new list. Example: 5 rows and count 2 give a new list holding the first 2.
            if (this.rows == null || count >= this.rows.size())
                return this.rows;

            return new LinkedList<>(this.rows.subList(0, count));
        }

        public boolean isEmptyResult() {
            // A null list and an empty list are both treated as empty.
            return rows == null || rows.size() == 0;
        }

        public void setOrderedColumns(List<ColumnKey> orderedColumns) {
            this.orderedColumns = orderedColumns;
        }

        public int getRowNum() {
            if (this.rows == null) {
                return 0;
            }

            return this.rows.size();
        }

        public void addExplainAnalyzeResult(ExplainAnalyzeResult that) {
            if (explainAnalyzeResult == null) {
                explainAnalyzeResult = new ExplainAnalyzeResult();
            }
            explainAnalyzeResult.merge(that);
        }

        public void addExplainQueryProcess(String appendValue) {
            if (explainAnalyzeResult == null) {
                explainAnalyzeResult = new ExplainAnalyzeResult();
            }
            explainAnalyzeResult.addQueryProcess(appendValue);
        }

        public void addExplainAnalyzeResult(String module, Map<String, String> result) {
            if (explainAnalyzeResult == null) {
                explainAnalyzeResult = new ExplainAnalyzeResult();
            }
            explainAnalyzeResult.addResult(module, result);
        }

        public ExplainAnalyzeResult getExplainAnalyzeResult() {
            return explainAnalyzeResult;
        }

        public SelectContext getContext() {
            return context;
        }

        public void setContext(SelectContext context) {
            this.context = context;
        }

        public int getEstimatedSize() {
            // Computed once and then cached: attribute size, 4 bytes for the row count, each row's
            // size, the context size and 1 byte. Rows added later are not reflected, and the
            // context must be non-null.
            if (this.estimatedSize == 0) {
                estimatedSize += getAttrEstimatedSize();
                estimatedSize += 4; // number of rows, int

                if (rows != null && !rows.isEmpty()) {
                    for (Row r : rows) {
                        estimatedSize += r.getEstimatedSize();
                    }
                }
                estimatedSize += context.getEstimatedSize();
                estimatedSize += 1;
            }

            return this.estimatedSize;
        }

        public boolean isPartialResultDone() {
            // Done means no errors were recorded and, for a multi-get, every status flag is true.
            if (errors != null && errors.size() != 0) {
                return false;
            }
            if (context.isMultiGetQuery()) {
                for (boolean isSucess : context.getMultiGetStatus()) {
                    if (!isSucess)
                        return false;
                }
            }
            return true;
        }

        public boolean hasErrors() {
            return errors != null && errors.size() > 0;
        }

        public List<Throwable> getErrors() {
            return errors;
        }

        public void addError(Throwable error) {
            if (errors == null) {
                errors = new ArrayList<>();
            }
            errors.add(error);
        }

        public void addErrors(List<Throwable> errors) {
            if (this.errors == null) {
                this.errors = new ArrayList<>();
            }
            this.errors.addAll(errors);
        }

        @Override
        public void writeTo(DataOutput out) throws IOException {
            // explain analyze
            if (explainAnalyzeResult != null) {
                // The explain result is stored as an attribute before super.writeTo so it travels
                // with the other attributes.
                setAttribute("explainAnalyzeResult", explainAnalyzeResult.explainAnalyzeResultToBytes());
            }
            // others
            super.writeTo(out);
            // Layout: row count and rows, the context, an error flag, then each error's class name
            // and stringified trace.
            if (rows != null && !rows.isEmpty()) {
                WritableUtils.writeVInt(out, rows.size());
                for (Row oneRow : rows) {
                    oneRow.writeTo(out);
                }
            } else {
                WritableUtils.writeVInt(out, 0);
            }
            context.writeTo(out);
            if (errors != null && errors.size() > 0) {
                out.writeBoolean(true);
                WritableUtils.writeVInt(out, errors.size());
                for (Throwable t : errors) {
                    WritableUtils.writeString(out, t.getClass().getName());
                    WritableUtils.writeString(out, StringUtils.stringifyException(t));
                }
            } else {
                out.writeBoolean(false);
            }
        }

        @Override
        public void readFrom(DataInput in) throws IOException {
            super.readFrom(in);
            // Rows are always set to a non-null list, even when the count is 0.
            int rowCount = WritableUtils.readVInt(in);
            rows = new LinkedList<>();
            for (int i = 0; i < rowCount; i++) {
                Row r = new Row();
                r.readFrom(in);
                rows.add(r);
            }
            context = new SelectContext();
            context.readFrom(in);
            boolean hasError = in.readBoolean();
            if (hasError) {
                errors = new ArrayList<>();
                int num = WritableUtils.readVInt(in);
                for (int i = 0; i < num; i++) {
                    String klass = WritableUtils.readString(in);
                    String desc = WritableUtils.readString(in);
                    // Each error is rebuilt from its class name and text and then unwrapped into a
                    // local exception.
                    errors.add(new LDRemoteException(klass, desc).unwrapRemoteException());
                }
            }
            // explain analyze
            byte[] bytes = getAttribute("explainAnalyzeResult");
            if (bytes != null) {
                explainAnalyzeResult = new ExplainAnalyzeResult();
                explainAnalyzeResult.explainAnalyzeResultFromBytes(bytes);
            }
        }
    }

    public static PartialResult mergePartialResult(PartialResult old, PartialResult current) {
        assert current != null;
        if (old == null) {
            return current;
        }
        // The old page's row list is mutated and reused as the merged list. Example: 3 old rows
        // plus 2 current rows give 5 rows with the current context, the latest resume position.
        old.getRows().addAll(current.getRows());

        LinkedList<Row> rows = old.getRows();
        // Sizes are summed from each side's cached or freshly computed estimate, and the sum is
        // passed in so the merged result does not recompute it.
        int  size = old.getEstimatedSize() + current.getEstimatedSize();
        ExplainAnalyzeResult analyzeResult = null;
        if (current.getExplainAnalyzeResult() != null) {
            ExplainAnalyzeResult cur = current.getExplainAnalyzeResult();
            // Explain data from the current page is merged into the old page's result, which the
            // merged PartialResult then shares.
            old.addExplainAnalyzeResult(cur);
            analyzeResult = old.explainAnalyzeResult;
        }
        return new PartialResult(rows, current.getContext(), analyzeResult, size);
    }

}
