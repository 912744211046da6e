/*
 * Abstract base for building a Thrift HBase service client paired with its transport; subclasses
 * implement getClient using the factory given at construction.
 */
package com.alibaba.hbase.client;

import com.alibaba.hbase.thrift2.generated.THBaseService;

import java.io.IOException;

import org.apache.hadoop.hbase.util.Pair;
import org.apache.thrift.transport.TTransport;

public abstract class ThriftClientBuilder {
    protected AliHBaseThriftImplFactory factory;

    public ThriftClientBuilder(AliHBaseThriftImplFactory factory) {
        this.factory = factory;
    }

    public abstract Pair<THBaseService.Client, TTransport> getClient() throws IOException;
}
