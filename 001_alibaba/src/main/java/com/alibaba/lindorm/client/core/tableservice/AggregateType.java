/*
 * Gives each aggregate kind the one-byte id sent on the wire; fromId maps a read byte back to its
 * constant.
 */
package com.alibaba.lindorm.client.core.tableservice;

public enum AggregateType {

    COUNT((byte) 0),
    SUM((byte) 1),
    AVG((byte) 2),
    MIN((byte) 3),
    MAX((byte) 4),
    DISTINCT((byte) 5),
    ORDERBY((byte) 6),
    FIRST_ROW((byte) 7),

    ST_LENGTH_ROWS((byte) 20),
    ST_TRAJECTORYPROFILE((byte) 21);

    private byte id;

    AggregateType(byte id) {
        this.id = id;
    }

    public byte getId() {
        return this.id;
    }

    public static AggregateType fromId(byte id) {
        AggregateType types[] = AggregateType.values();
        AggregateType res = null;

        // Ids from 20 upward are found by a linear scan. Lower ids index the array directly: 7
        // gives FIRST_ROW, while 8 and 9 land on constants whose ids are 20 and 21 and therefore
        // throw.
        if (id >= 20) {
            for (AggregateType type : types) {
                if (id == type.getId()) {
                    res = type;
                }
            }
        } else {
            if (id < 0 || id >= types.length || types[id].getId() != id) {
                throw new IllegalArgumentException("Unknown aggregate type id " + id);
            }
            res = types[id];
        }

        assert res != null;
        return res;
    }
}
