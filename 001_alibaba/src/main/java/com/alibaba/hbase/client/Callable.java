/*
 * A task interface like java.util.concurrent.Callable whose call may throw Exception.
 */
package com.alibaba.hbase.client;

public interface Callable<T> {
    T call() throws Exception;
}
