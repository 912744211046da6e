/*
 * A WResult subtype built from a WRow that adds nothing of its own.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

public class WSilenceResult extends WResult {
    public WSilenceResult(WRow row) {
        super(row);
    }
}
