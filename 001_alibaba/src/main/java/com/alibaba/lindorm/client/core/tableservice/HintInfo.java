package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.core.widecolumnservice.WHintInfo;
import com.alibaba.lindorm.client.dml.Hint;

/**
 * The hint of a table query: the wide-column hint plus whether rows found through a search index
 * come back in primary-key order. That flag travels as an attribute, so the wire form is the one
 * of WHintInfo.
 */
public class HintInfo extends WHintInfo {
    private static final String SEARCH_INDEX_PK_ORDER_ATTR = "SEARCH_INDEX_PK_ORDER";

    public HintInfo() {
        super();
    }

    public HintInfo(Hint hint, String detail) {
        super(hint, detail);
    }

    public boolean hasSearchIndexPkOrder() {
        return getAttribute(SEARCH_INDEX_PK_ORDER_ATTR) != null;
    }

    public boolean getSearchIndexPkOrder() {
        byte[] bytes = getAttribute(SEARCH_INDEX_PK_ORDER_ATTR);
        return bytes != null && Bytes.toBoolean(bytes);
    }

    public void setSearchIndexPkOrder(boolean searchIndexPkOrder) {
        setAttribute(SEARCH_INDEX_PK_ORDER_ATTR, Bytes.toBytes(searchIndexPkOrder));
    }

    public static byte[] toBytes(HintInfo hint) {
        return WHintInfo.toBytes(hint);
    }

    public static HintInfo fromBytes(byte[] bytes) {
        try {
            final HintInfo ret = new HintInfo();
            WritableUtils.getWritable(bytes, ret);
            return ret;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
