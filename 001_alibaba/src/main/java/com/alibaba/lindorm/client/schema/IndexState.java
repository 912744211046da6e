/*
 * Maps a state name to its constant. Null input yields null, and an unknown name makes valueOf
 * throw.
 */
package com.alibaba.lindorm.client.schema;

public enum IndexState {
    ACTIVE, INACTIVE, DISABLED, BUILDING, UNKNOWN;
    public static IndexState getIndexState(String indexState) {
        return null == indexState ? null : IndexState.valueOf(indexState);
    }
}
