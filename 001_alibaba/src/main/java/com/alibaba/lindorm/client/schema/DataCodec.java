/*
 * Two codec choices exist, DEFAULT_CODEC and PHOENIX, with no other state.
 */
package com.alibaba.lindorm.client.schema;

/**
 * Serialization method used by the client to extract the data.
 */
public enum DataCodec {
    DEFAULT_CODEC,

    PHOENIX
}
