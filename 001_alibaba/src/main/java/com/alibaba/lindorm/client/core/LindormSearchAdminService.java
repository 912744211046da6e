/*
 * Provides the client-side admin operations for search index schema and config: adding, deleting,
 * modifying, reloading, resetting and describing them, each scoped to the current namespace. Every
 * call first passes checkOpen, then sends one server request through the connection's DDL retrying
 * caller. The mutating operations then poll the server with blockingAndWaitForSuccess until the
 * operation reports no undone work, which makes them synchronous for the caller. The namespace
 * field is shared by all operations and can be switched with useNamespace. Describe operations
 * return the server's text at once without polling.
 */
package com.alibaba.lindorm.client.core;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.SearchAdminService;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.search.SearchFileType;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class LindormSearchAdminService extends LindormBasicService implements
        SearchAdminService {

    /**
     * Shared by every instance in the JVM, so services built without an explicit name get distinct
     * suffixes 0, 1, 2 and so on, even when constructed from several threads at once.
     */
    private static AtomicInteger searchAdminServiceCount = new AtomicInteger(0);
    /**
     * Applied only when a finite wait in seconds is passed to blockingAndWaitForSuccess.
     */
    private static final int     MILLIS_IN_SECONDS       = 1000;

    public LindormSearchAdminService(LindormClientConfig config) throws LindormException {
        // The counter is advanced before the super constructor runs, so a construction that throws
        // still consumes a number.
        super(config, "SearchAdminService" + searchAdminServiceCount.getAndIncrement());
    }

    public LindormSearchAdminService(LindormClientConfig config,
                                     String serviceName) throws LindormException {
        super(config, serviceName);
    }

    @Override
    public String getNamespace() throws LindormException {
        // Returns the namespace that every later operation on this service uses to build both its
        // request and the full index name it waits on.
        return this.namespace;
    }

    @Override
    public void useNamespace(String namespace) {
        // Changes the target of all later calls on this instance, because each callable reads the
        // outer field when it runs rather than capturing it when it is built.
        this.namespace = namespace;
    }

    @Override
    public void addSearchIndexSchema(String tableName, String indexName, String elementPath)
                                                                                            throws LindormException {
        // Delegates with a null jsonMap, which is passed through to the server call as is.
        this.addSearchIndexSchema(tableName, indexName, elementPath, null);
    }

    @Override
    public void addSearchIndexSchema(final String tableName, final String indexName,
                                     final String elementPath, final String jsonMap)
                                                                                    throws LindormException {
        // Rejects the call before any request is built if the service is not open.
        this.checkOpen();

        try {
            LServerCallable<Void> addFieldTypeCallable = new LServerCallable<Void>(
                                                                                   OperationContext.OperationType.MODIFY) {
                @Override
                public Void call() throws Exception {
                    // this.server is the anonymous callable's own field; the namespace is read
                    // from the outer service at the moment call() runs.
                    this.server.addSearchIndexSchema(LindormSearchAdminService.this.namespace, tableName, indexName, elementPath,
                        jsonMap);
                    return null;
                }
            };

            // The retrying caller is bounded by systemOperationTimeout and runs as doAsUser; it
            // only submits the change, which then completes asynchronously.
            this.lconnection.getDDLRetryingCaller(this.systemOperationTimeout, this.doAsUser)
                .withRetries(addFieldTypeCallable);

            // Integer.MAX_VALUE is taken as a millisecond budget of about 24.8 days, so in
            // practice the wait ends on success, on running out of retries or on interruption.
            blockingAndWaitForSuccess(getSearchIndexFullName(this.namespace, tableName, indexName),
                AsyncDDLType.SEARCH_INDEX_ADD_SCHEMA, Integer.MAX_VALUE);
        } catch (Exception e) {
            // Any failure, including the timeout or retry-exhausted LindormException from the
            // wait, is wrapped in a new LindormException.
            throw new LindormException(e);
        }
    }

    /**
     * Joins the three parts with dots, for example namespace "ns", table "t1", index "idx" give
     * "ns.t1.idx"; this is the key the status query uses.
     */
    public String getSearchIndexFullName(String namespace, String dataTable, String index) {
        return namespace + "." + dataTable + "." + index;
    }

    /**
     * Method for blocking and waiting for DDL operation to complete;
     * 
     * Will wait for blockTime in seconds; Integer.MAX_VALUE is used as is, in milliseconds.
     */
    private void blockingAndWaitForSuccess(String tableName, AsyncDDLType type,
                                           int blockTimeInSecond) throws LindormException {
        // The deadline and the elapsed time reported on exhaustion are both measured from this
        // moment.
        long startTime = System.currentTimeMillis();
        long blockTimeInMs = blockTimeInSecond;
        // Only finite values are converted; for example 30 seconds becomes 30000 ms, while
        // Integer.MAX_VALUE stays as 2147483647 ms.
        if (blockTimeInSecond != Integer.MAX_VALUE) {
            blockTimeInMs = blockTimeInSecond * MILLIS_IN_SECONDS;
        }
        // The loop runs at least maxRetryDDL times; with a ddlPause of 100 ms and the MAX_VALUE
        // budget it allows 21474836 polls. A zero ddlPause avoids the division and falls back to
        // maxRetryDDL.
        long retries = Math.max(this.maxRetryDDL, this.ddlPause == 0 ? 0 : (blockTimeInMs / this.ddlPause));
        long deadline = startTime + blockTimeInMs;

        for (int i = 0; i < retries; ++i) {
            long remaining = deadline - System.currentTimeMillis();
            // The deadline is checked before each sleep, so time spent in status calls also counts
            // against the budget.
            if (remaining <= 0) {
                throw new LindormException("Timed out when waiting for table: " + tableName
                                           + " to finish operation: " + type);
            }
            try {
                long sleepTime = this.ddlPause;
                // The first 61 polls (i from 0 to 60) wait ddlPause each; later ones wait ten
                // times as long, so with 100 ms the interval grows to one second after about six
                // seconds.
                if (i > 60) {
                    sleepTime = this.ddlPause * 10;
                }
                // Caps the sleep at the time left so the loop never sleeps past the deadline.
                sleepTime = sleepTime < remaining ? sleepTime : remaining;
                Thread.sleep(sleepTime);
                Pair<Integer, Integer> status = getOperationStatus(tableName, type);
                // The first value counts undone units and the second the total, as the progress
                // log shows; zero undone means the operation finished.
                if (status.getFirst().intValue() == 0) {
                    return;
                }
                LOG.info("Progess of operation for : " + type + " " + tableName + ", undone idcs : "
                         + status.getFirst() + " total idcs : " + status.getSecond());

            } catch (LindormException e) {
                // A failed status query is logged and the loop continues, so transient errors only
                // use up one retry each.
                LOG.warn("failed to get table status for " + tableName + ", operation type: "
                         + type + ", Retry count : " + i, e);
            } catch (InterruptedException e) {
                // Interruption ends the wait at once, wrapped with the index name.
                throw new LindormException("Interrupt while waiting for " + tableName
                                           + " ddl operation to finish ", e);
            }
        }
        // Reached only when every retry returned undone work or a failed status before the
        // deadline passed.
        throw new LindormException("Retry exhausted for table operation " + tableName
                                   + " Max wait time : " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Fetches one status snapshot for the full index name and operation type through the same DDL
     * retrying caller used for the change itself.
     */
    private Pair<Integer, Integer> getOperationStatus(final String collection,
                                                      final AsyncDDLType type)
                                                                              throws LindormException {
        this.checkOpen();
        try {
            // This check sits inside the try, so the LindormException it throws is caught below
            // and wrapped again.
            if (collection == null || collection.isEmpty()) {
                throw new LindormException("The name of the search index is null or emtpy.");
            }
            LServerCallable<Pair<Integer, Integer>> getOperationStatusCallable = new LServerCallable<Pair<Integer, Integer>>(
                                                                                                                              OperationContext.OperationType.CHECKSTATE) {
                @Override
                public Pair<Integer, Integer> call() throws Exception {
                    // Runs as a CHECKSTATE operation and returns the server's undone and total
                    // counts unchanged.
                    return this.server.getSearchIndexOperationStatus(collection, type);
                }
            };
            return this.lconnection.getDDLRetryingCaller(this.systemOperationTimeout,
                this.doAsUser).withRetries(getOperationStatusCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }

    }

    /**
     * Follows the same submit-then-wait sequence as addSearchIndexSchema, removing the element at
     * elementPath and waiting on the delete-schema status.
     */
    @Override
    public void deleteSearchIndexSchema(final String tableName, final String indexName,
                                        final String elementPath) throws LindormException {
        this.checkOpen();

        try {
            LServerCallable<Void> deleteFieldTypeCallable = new LServerCallable<Void>(
                                                                                      OperationContext.OperationType.MODIFY) {
                @Override
                public Void call() throws Exception {
                    this.server.deleteSearchIndexSchema(LindormSearchAdminService.this.namespace, tableName, indexName, elementPath);
                    return null;
                }
            };

            this.lconnection.getDDLRetryingCaller(this.systemOperationTimeout, this.doAsUser)
                .withRetries(deleteFieldTypeCallable);

            blockingAndWaitForSuccess(getSearchIndexFullName(this.namespace, tableName, indexName),
                AsyncDDLType.SEARCH_INDEX_DELETE_SCHEMA, Integer.MAX_VALUE);
        } catch (Exception e) {
            throw new LindormException(e);
        }
    }

    /**
     * Sends value as the replacement for the element at elementPath, then waits on the
     * modify-schema status.
     */
    @Override
    public void modifySearchIndexSchema(final String tableName, final String indexName,
                                        final String elementPath, final String value)
                                                                                     throws LindormException {
        this.checkOpen();

        try {
            LServerCallable<Void> replaceFieldTypeCallable = new LServerCallable<Void>(
                                                                                       OperationContext.OperationType.MODIFY) {
                @Override
                public Void call() throws Exception {
                    this.server.modifySearchIndexSchema(LindormSearchAdminService.this.namespace, tableName, indexName, elementPath,
                        value);
                    return null;
                }
            };

            this.lconnection.getDDLRetryingCaller(this.systemOperationTimeout, this.doAsUser)
                .withRetries(replaceFieldTypeCallable);

            blockingAndWaitForSuccess(getSearchIndexFullName(this.namespace, tableName, indexName),
                AsyncDDLType.SEARCH_INDEX_MODIFY_SCHEMA, Integer.MAX_VALUE);
        } catch (Exception e) {
            throw new LindormException(e);
        }
    }

    @Override
    public void addSearchIndexConfig(String tableName, String indexName, String elementPath)
                                                                                            throws LindormException {
        // Delegates with a null jsonMap, as the schema overload does.
        this.addSearchIndexConfig(tableName, indexName, elementPath, null);
    }

    /**
     * Same sequence as addSearchIndexSchema, but targets the index config and waits on the
     * add-config status.
     */
    @Override
    public void addSearchIndexConfig(final String tableName, final String indexName,
                                     final String elementPath, final String jsonMap)
                                                                                    throws LindormException {
        this.checkOpen();

        try {
            LServerCallable<Void> addConfigCallable = new LServerCallable<Void>(
                                                                                OperationContext.OperationType.MODIFY) {
                @Override
                public Void call() throws Exception {
                    this.server.addSearchIndexConfig(LindormSearchAdminService.this.namespace, tableName, indexName, elementPath,
                        jsonMap);
                    return null;
                }
            };

            this.lconnection.getDDLRetryingCaller(this.systemOperationTimeout, this.doAsUser)
                .withRetries(addConfigCallable);

            blockingAndWaitForSuccess(getSearchIndexFullName(this.namespace, tableName, indexName),
                AsyncDDLType.SEARCH_INDEX_ADD_CONFIG, Integer.MAX_VALUE);
        } catch (Exception e) {
            throw new LindormException(e);
        }
    }

    /**
     * Removes the config element at elementPath and waits on the delete-config status.
     */
    @Override
    public void deleteSearchIndexConfig(final String tableName, final String indexName,
                                        final String elementPath) throws LindormException {
        this.checkOpen();

        try {
            LServerCallable<Void> deleteConfigCallable = new LServerCallable<Void>(
                                                                                   OperationContext.OperationType.MODIFY) {
                @Override
                public Void call() throws Exception {
                    this.server.deleteSearchIndexConfig(LindormSearchAdminService.this.namespace, tableName, indexName, elementPath);
                    return null;
                }
            };

            this.lconnection.getDDLRetryingCaller(this.systemOperationTimeout, this.doAsUser)
                .withRetries(deleteConfigCallable);

            blockingAndWaitForSuccess(getSearchIndexFullName(this.namespace, tableName, indexName),
                AsyncDDLType.SEARCH_INDEX_DELETE_CONFIG, Integer.MAX_VALUE);
        } catch (Exception e) {
            throw new LindormException(e);
        }
    }

    /**
     * Replaces the config element at elementPath with value and waits on the modify-config status.
     */
    @Override
    public void modifySearchIndexConfig(final String tableName, final String indexName,
                                        final String elementPath, final String value)
                                                                                     throws LindormException {
        this.checkOpen();

        try {
            LServerCallable<Void> modifyConfigCallable = new LServerCallable<Void>(
                                                                                   OperationContext.OperationType.MODIFY) {
                @Override
                public Void call() throws Exception {
                    this.server.modifySearchIndexConfig(LindormSearchAdminService.this.namespace, tableName, indexName, elementPath,
                        value);
                    return null;
                }
            };

            this.lconnection.getDDLRetryingCaller(this.systemOperationTimeout, this.doAsUser)
                .withRetries(modifyConfigCallable);

            blockingAndWaitForSuccess(getSearchIndexFullName(this.namespace, tableName, indexName),
                AsyncDDLType.SEARCH_INDEX_MODIFY_CONFIG, Integer.MAX_VALUE);
        } catch (Exception e) {
            throw new LindormException(e);
        }
    }

    /**
     * Sent as a RELOAD operation rather than MODIFY, then waits on the reload status like the
     * other mutating calls.
     */
    @Override
    public void reloadSearchIndex(final String tableName, final String indexName)
                                                                                 throws LindormException {
        this.checkOpen();

        try {
            LServerCallable<Void> reloadSearchIndexCallable = new LServerCallable<Void>(
                                                                                        OperationContext.OperationType.RELOAD) {
                @Override
                public Void call() throws Exception {
                    this.server.reloadSearchIndex(LindormSearchAdminService.this.namespace, tableName, indexName);
                    return null;
                }
            };

            this.lconnection.getDDLRetryingCaller(this.systemOperationTimeout, this.doAsUser)
                .withRetries(reloadSearchIndexCallable);

            blockingAndWaitForSuccess(getSearchIndexFullName(this.namespace, tableName, indexName),
                AsyncDDLType.SEARCH_INDEX_RELOAD, Integer.MAX_VALUE);
        } catch (Exception e) {
            throw new LindormException(e);
        }
    }

    /**
     * Read-only: returns the server's text for the requested file type directly, with no status
     * polling afterwards.
     */
    @Override
    public String describeSearchIndexSchema(final String tableName, final String indexName,
                                            final SearchFileType type) throws LindormException {
        this.checkOpen();
        try {
            LServerCallable<String> callable = new LServerCallable<String>(OperationContext.OperationType.DESCRIBE) {
                @Override
                public String call() throws Exception {
                    return this.server.describeSearchIndexSchema(LindormSearchAdminService.this.namespace, tableName, indexName,
                        type);
                }
            };
            return this.lconnection.getDDLRetryingCaller(this.systemOperationTimeout, this.doAsUser)
                .withRetries(callable);
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }

    /**
     * Same as describeSearchIndexSchema but returns the config text.
     */
    @Override
    public String describeSearchIndexConfig(final String tableName, final String indexName,
                                            final SearchFileType type) throws LindormException {
        this.checkOpen();
        try {
            LServerCallable<String> callable = new LServerCallable<String>(OperationContext.OperationType.DESCRIBE) {
                @Override
                public String call() throws Exception {
                    return this.server.describeSearchIndexConfig(LindormSearchAdminService.this.namespace, tableName, indexName,
                        type);
                }
            };
            return this.lconnection.getDDLRetryingCaller(this.systemOperationTimeout, this.doAsUser)
                .withRetries(callable);
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }

    @Override
    public void resetSearchIndexSchema(final String tableName, final String indexName)
                                                                                      throws LindormException {
        this.checkOpen();
        try {
            // Sent as a RESET operation; the wait that follows uses the reset-schema status.
            LServerCallable<Void> callable = new LServerCallable<Void>(OperationContext.OperationType.RESET) {
                @Override
                public Void call() throws Exception {
                    this.server.resetSearchIndexSchema(LindormSearchAdminService.this.namespace, tableName, indexName);
                    return null;
                }
            };
            this.lconnection.getDDLRetryingCaller(this.systemOperationTimeout, this.doAsUser)
                .withRetries(callable);

            blockingAndWaitForSuccess(getSearchIndexFullName(this.namespace, tableName, indexName),
                AsyncDDLType.SEARCH_INDEX_RESET_SCHEMA, Integer.MAX_VALUE);
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }

    /**
     * Resets the index config the same way resetSearchIndexSchema resets the schema, waiting on
     * the reset-config status.
     */
    @Override
    public void resetSearchIndexConfig(final String tableName, final String indexName)
                                                                                      throws LindormException {

        this.checkOpen();
        try {
            LServerCallable<Void> callable = new LServerCallable<Void>(OperationContext.OperationType.RESET) {
                @Override
                public Void call() throws Exception {
                    this.server.resetSearchIndexConfig(LindormSearchAdminService.this.namespace, tableName, indexName);
                    return null;
                }
            };
            this.lconnection.getDDLRetryingCaller(this.systemOperationTimeout, this.doAsUser)
                .withRetries(callable);

            blockingAndWaitForSuccess(getSearchIndexFullName(this.namespace, tableName, indexName),
                AsyncDDLType.SEARCH_INDEX_RESET_CONFIG, Integer.MAX_VALUE);
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }
}
