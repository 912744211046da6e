/*
 * Implements an HBase Connection over a factory created from the configuration. The constructor
 * forces several settings into the caller's Configuration, reads the operation timeout and a
 * Phoenix flag, then creates the factory. Tables, admins, region locators and buffered mutators
 * are new wrapper objects that take this connection back; when the Phoenix flag is on, region
 * locators and table builders first pass the table name through
 * ElementConvertor.handlePhoenixSystemTable. close shuts the factory once, and abort marks the
 * connection and closes it.
 */
package com.alibaba.hbase.client;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.AliHBaseUEAdmin;
import org.apache.hadoop.hbase.client.AliHBaseUETable;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.BufferedMutatorParams;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableBuilder;
import org.apache.hadoop.hbase.security.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliHBaseUEConnection implements Connection {
    private static final Logger  LOG              = LoggerFactory.getLogger(AliHBaseUEConnection.class);
    private Configuration        conf;
    private boolean              isClosed         = false;
    private boolean              isAborted        = false;
    private boolean              inPhoenixOnLindorm = false;
    private int operationTimeout;

    private AliHBaseImplFactory  factory;

    public AliHBaseUEConnection(Configuration conf, ExecutorService pool, User user) throws IOException {
        // The Configuration is kept by reference and changed, so the three forced settings are
        // visible to the caller and anything else sharing the object.
        this.conf = conf;
        this.conf.setBoolean("hbase.regionsizecalculator.enable", false);
        this.conf.setBoolean("lindorm.client.redirectlog", false);
        this.conf.setBoolean("hbase.stopfake.hbaseclient", true);
        // Defaults to 1200000 when unset; it is only exposed through getOperationTimeout and not
        // applied by the table builder below.
        this.operationTimeout  = conf.getInt("hbase.client.operation.timeout", 1200000);
        this.inPhoenixOnLindorm = conf.getBoolean("hbase.hbaseue.phoenix.enabled", false);
        // Created after the settings above are forced, so the factory sees them.
        factory = AliHBaseImplFactory.create(conf);
    }

    public void setCULimit(int cuLimit) {
        factory.setCULimit(cuLimit);
    }

    public AliHBaseAPIProxy getAPIProxy(TableName tableName) throws IOException {
        return factory.getHBaseAPIProxyImpl(tableName);
    }

    @Override
    public Configuration getConfiguration() {
        return conf;
    }

    @Override
    public BufferedMutator getBufferedMutator(TableName tableName) throws IOException {
        return new AliHBaseUEBufferedMutator(this, tableName);
    }

    @Override
    public BufferedMutator getBufferedMutator(BufferedMutatorParams params) throws IOException {
        // Only the table name is read from the params.
        if (params.getTableName() == null) {
            throw new IllegalArgumentException("TableName cannot be null.");
        }

        return new AliHBaseUEBufferedMutator(this, params.getTableName());
    }

    @Override
    public RegionLocator getRegionLocator(TableName tableName) throws IOException {
        TableName tn = tableName;
        if(inPhoenixOnLindorm) {
            tn = ElementConvertor.handlePhoenixSystemTable(tableName);
        }
        // The table wrapper also serves as the RegionLocator.
        return new AliHBaseUETable(tn, this);
    }

    @Override
    public Admin getAdmin() throws IOException {
        return new AliHBaseUEAdmin(this);
    }

    /**
     * Synchronized with the flag check so repeated or concurrent closes shut the factory at most
     * once; if factory.close throws, isClosed stays false and a later close tries again.
     */
    @Override
    public synchronized void close() throws IOException {
        if (isClosed) {
            return;
        }

        factory.close();

        isClosed = true;
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * The name is resolved once when the builder is created; all timeout setters are ignored, and
     * build wraps IOException in RuntimeException because it cannot throw checked exceptions.
     */
    @Override
    public TableBuilder getTableBuilder(TableName tableName, ExecutorService executorService) {
        final TableName name;
        if (inPhoenixOnLindorm) {
            name = ElementConvertor.handlePhoenixSystemTable(tableName);
        } else {
            name = tableName;
        }
        return new TableBuilder() {
            @Override
            public TableBuilder setOperationTimeout(int timeout) {
                return this;
            }

            @Override
            public TableBuilder setRpcTimeout(int timeout) {
                return this;
            }

            @Override
            public TableBuilder setReadRpcTimeout(int timeout) {
                return this;
            }

            @Override
            public TableBuilder setWriteRpcTimeout(int timeout) {
                return this;
            }

            @Override
            public Table build() {
                try {
                    return new AliHBaseUETable(name, AliHBaseUEConnection.this);
                } catch (IOException ioE) {
                    throw new RuntimeException(ioE);
                }
            }
        };
    }

    @Override
    public void abort(String s, Throwable throwable) {
        // Set before closing, so isAborted reports true even when close fails; that failure is
        // only logged.
        isAborted = true;
        try {
            close();
        } catch (IOException ioE) {
            LOG.error("Error happened when aborting", ioE);
        }
    }

    @Override
    public boolean isAborted() {
        return isAborted;
    }

    /**
     * No region locations are cached by this connection, so there is nothing to clear.
     */
    @Override
    public void clearRegionLocationCache() {
    }


    public int getOperationTimeout() {
        return operationTimeout;
    }

    public AliHBaseImplFactory getFactory() {
        return factory;
    }
}
