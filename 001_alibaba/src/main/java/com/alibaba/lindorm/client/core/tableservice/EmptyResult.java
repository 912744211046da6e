package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;

/**
 * Marks a result slot that holds nothing, for example a get of a row that does not exist; it
 * carries only its attributes.
 */
public class EmptyResult extends VersionedObjectWithAttributes {

    public EmptyResult() {
    }

    @Override
    public String toString() {
        return "EmptyResult";
    }
}
