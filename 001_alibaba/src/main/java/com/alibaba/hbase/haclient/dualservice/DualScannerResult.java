/*
 * Holds a ResultScanner together with a Result, so that a single return value from
 * DualExecutor.dualNext can carry both.
 */
package com.alibaba.hbase.haclient.dualservice;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;

public class DualScannerResult{
    private ResultScanner scanner;

    private Result result;

    public DualScannerResult(ResultScanner scanner, Result result) {
        this.scanner = scanner;
        this.result = result;
    }

    public ResultScanner getScanner() {
        return scanner;
    }

    public void setScanner(ResultScanner scanner) {
        this.scanner = scanner;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
