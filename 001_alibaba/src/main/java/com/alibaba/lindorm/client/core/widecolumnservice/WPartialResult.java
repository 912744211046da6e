/*
 * Carries one batch of wide-column results, plus the key where the next batch starts and a skipped
 * count. Optional extras travel in the inherited attribute map rather than as fields: a resume
 * row, an encoded quota context and an encoded select context. writeTo first encodes the select
 * context into its attribute, then writes the attributes, the result count, each result, the next
 * start key and the skipped count. readFrom reads them back in that order and rebuilds the select
 * context from its attribute last.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.quota.ClientQuotaContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WPartialResult extends VersionedObjectWithAttributes {

    private static final String RESUME_ROW = "_resume_";
    private static final String SELECT_CONTEXT = "_select_context_";

    // To shorten server to client message, reuse attribute map.
    private static final String QUOTACONTEXT = "_quotacontext_";

    // A estimated result size for caching;
    // not transmittable;
    private int estimatedSize = 0;

    private List<WResult> results;

    private byte[] nextStartKey = null;
    private int skipped = 0;

    private LQueryResults.SelectContext selectContext;

    public WPartialResult() {}

    public WPartialResult(List<WResult> results, byte[] nextStartKey) {
        this.results = results;
        this.nextStartKey = nextStartKey;
    }

    public WPartialResult(List<WResult> results, byte[] nextStartKey, byte[] resumeRow) {
        this(results, nextStartKey);
        // The resume row exists only as an attribute, so it is sent with the attribute map and
        // read back by getResumeRow.
        setAttribute(RESUME_ROW, resumeRow);
    }

    public int getSkipped() {
        return skipped;
    }

    public void setSkipped(int skipped) {
        this.skipped = skipped;
    }

    public List<WResult> getResults() {
        return results;
    }

    public void setResults(List<WResult> results) {
        this.results = results;
    }

    public byte[] getNextStartKey() {
        return nextStartKey;
    }

    public void setNextStartKey(byte[] nextStartPrimaryKey) {
        this.nextStartKey = nextStartPrimaryKey;
    }

    public byte[] getResumeRow() {
        return getAttribute(RESUME_ROW);
    }

    public void setSelectContext(LQueryResults.SelectContext context) {
        // A SelectContext may only be set once.
        if (context != null && this.selectContext != null) {
            throw new RuntimeException("There is already a Select contex, old one="
                    + selectContext + ", new one= " + context);
        }
        // Passing null always succeeds and clears the context, so a caller can reset it before
        // setting another.
        this.selectContext = context;
    }

    public ClientQuotaContext getClientQuotaContext() {
        byte[] bytes = this.getAttribute(QUOTACONTEXT);

        // A missing or empty attribute yields null, and so does a decode failure, because every
        // Throwable is swallowed.
        if (bytes != null && bytes.length > 0) {
            ClientQuotaContext clientQuotaContext = new ClientQuotaContext();
            try {
                return (ClientQuotaContext) WritableUtils.getWritable(bytes, clientQuotaContext);
            } catch (Throwable t) {
                // ignore
                return null;
            }
        }
        return null;
    }

    public void setClientQuotaContext(ClientQuotaContext clientQuotaContext) {
        // A null context removes the attribute. If encoding throws, the attribute is left as it
        // was.
        if (clientQuotaContext != null) {
            try {
                byte[] bytes = WritableUtils.getBytes(clientQuotaContext);
                this.setAttribute(QUOTACONTEXT, bytes);
            } catch (Throwable t) {
                //ignore
            }
        } else {
            this.removeAttribute(QUOTACONTEXT);
        }
    }

    public LQueryResults.SelectContext getSelectContext() {
        return this.selectContext;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Must run before super.writeTo, because the select context travels inside the attribute
        // map that the superclass writes.
        setupAttributes();
        super.writeTo(out);

        // Null and empty lists both go out as a count of 0, so the reader always rebuilds an empty
        // list rather than null.
        if (results == null || results.size() == 0) {
            WritableUtils.writeVInt(out, 0);
        } else {
            WritableUtils.writeVInt(out, results.size());
            for (WResult wResult : results) {
                wResult.writeTo(out);
            }
        }

        Bytes.writeByteArray(out, nextStartKey);
        WritableUtils.writeVInt(out, skipped);
    }

    private void setupAttributes() throws IOException {
        if (selectContext != null) {
            setupSelectContextAttribute(selectContext);
        } else {
            // Removing the attribute when no context is set keeps a context left from an earlier
            // encode or read from being sent again.
            this.removeAttribute(SELECT_CONTEXT);
        }
    }

    private void setupSelectContextAttribute(LQueryResults.SelectContext context) throws IOException {
        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytesStream);
        try {
            selectContext.writeTo(out);
        } finally {
            out.close();
        }
        setAttribute(SELECT_CONTEXT, bytesStream.toByteArray());
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);

        // A fresh list is built on every read, so a reused instance keeps none of its earlier
        // results.
        results = new ArrayList<WResult>();
        int size = WritableUtils.readVInt(in);
        for (int i = 0; i < size; i++) {
            WResult result = new WResult();
            result.readFrom(in);
            results.add(result);
        }

        this.nextStartKey = Bytes.readByteArrayNullable(in);
        this.skipped = WritableUtils.readVInt(in);

        // The select context is decoded only after the whole body is consumed, from the attributes
        // that super.readFrom already read.
        initFromAttributes();
    }

    private void initFromAttributes() throws IOException {
        byte[] selectContextBytes = this.getAttribute(SELECT_CONTEXT);
        if (selectContextBytes != null) {
            readSelectContextFrom(selectContextBytes);
        }
    }

    private void readSelectContextFrom(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        selectContext = new LQueryResults.SelectContext();
        selectContext.readFrom(in);
    }

    /**
     * The size is computed once and cached, so later changes to results or keys are not reflected.
     * The total is at least 8, so the zero check only triggers on the first call. Example: two
     * results estimated at 100 and 60, attributes at 20, no select context and a 10-byte next
     * start key give 4 + 160 + 20 + 10 + 4 = 198. The two fixed 4s cover the result count and the
     * skipped count.
     */
    public long getEstimatedSize() {
        // already computed, return the cached size
        if (estimatedSize != 0) {
            return estimatedSize;
        }
        estimatedSize += 4;  // vInt
        if (results != null && !results.isEmpty()) {
            for (WResult r: results) {
                estimatedSize += r.getEstimatedSize();
            }
        }
        estimatedSize += getAttrEstimatedSize();
        if (selectContext != null) {
            estimatedSize += selectContext.getEstimatedSize();
        }
        if (nextStartKey != null) {
            estimatedSize += nextStartKey.length;
        }
        estimatedSize += 4;

        return estimatedSize;
    }
}
