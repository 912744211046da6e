package com.alibaba.hbase.client;

import com.alibaba.hbase.thrift2.generated.THBaseService;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.thrift.TConfiguration;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Builder used for endpoints on any port other than 9190. It speaks HTTP to the endpoint's URL like
 * the HTTP builder, unless hbase.client.use.thrift is set to true: then it opens a plain socket to
 * the endpoint's host and port with the binary protocol, unframed, which is what a thrift2 server
 * serves when it is not in HTTP mode.
 */
public class AliHBaseThriftClientBuilder extends AliHBaseThriftImplFactory.HTTPThriftClientBuilder {

    public AliHBaseThriftClientBuilder(AliHBaseThriftImplFactory factory) {
        super(factory);
    }

    @Override
    public Pair<THBaseService.Client, TTransport> getClient() throws IOException {
        Configuration conf = factory.getConf();
        if (!conf.getBoolean("hbase.client.use.thrift", false)) {
            return super.getClient();
        }
        // The factory has made sure the endpoint is a URL with a port.
        URI uri = URI.create(factory.getHost());
        int socketTimeout = conf.getInt("hbase.client.operation.timeout", 1200000);
        int connectTimeout = conf.getInt(Constants.SOCKET_TIMEOUT_CONNECT, Constants.DEFAULT_SOCKET_TIMEOUT_CONNECT);
        TSocket socket = null;
        try {
            socket = new TSocket(new TConfiguration(), uri.getHost(), uri.getPort(), socketTimeout, connectTimeout);
            socket.open();
            THBaseService.Client client = new THBaseService.Client(new TBinaryProtocol(socket));
            return new Pair<THBaseService.Client, TTransport>(client, socket);
        } catch (TTransportException e) {
            if (socket != null) {
                socket.close();
            }
            throw new IOException("Failed to connect to thrift2 server " + uri.getHost() + ":" + uri.getPort(), e);
        }
    }
}
