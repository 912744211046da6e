package com.alibaba.lindorm.client.dml;

/**
 * Query hints: force the use of an index, or keep the query off the indexes. The detail given
 * with a hint names the index. The id travels on the wire as one byte.
 */
public enum Hint {
    // use the index named in the detail
    USE_INDEX(1),
    // do not use any secondary index
    NO_INDEX(2),
    // use the search index
    USE_SEARCH_INDEX(3),
    // do not use the search index
    NO_SEARCH_INDEX(4);

    private final int id;

    Hint(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static Hint fromId(byte id) {
        for (Hint hint : values()) {
            if (hint.id == id) {
                return hint;
            }
        }
        throw new IllegalArgumentException("Unknown hint id: " + id);
    }
}
