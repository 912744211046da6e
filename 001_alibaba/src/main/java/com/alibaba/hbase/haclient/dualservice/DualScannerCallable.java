package com.alibaba.hbase.haclient.dualservice;

import java.util.concurrent.Callable;

import org.apache.hadoop.hbase.client.ResultScanner;

/**
 * Fetches the next row from one side's scanner and reports it, paired with that scanner, to the
 * shared DualContext under its role.
 */
public class DualScannerCallable<T> implements Callable<DualScannerResult> {
    private final DualContext<DualScannerResult> dualContext;
    private final ResultScanner scanner;
    private final DualExecutor.Role role;

    public DualScannerCallable(DualContext<DualScannerResult> dualContext, ResultScanner scanner,
                               DualExecutor.Role role) {
        this.dualContext = dualContext;
        this.scanner = scanner;
        this.role = role;
    }

    @Override
    public DualScannerResult call() throws Exception {
        return DualCallable.report(dualContext, role, () -> new DualScannerResult(scanner, scanner.next()));
    }
}
