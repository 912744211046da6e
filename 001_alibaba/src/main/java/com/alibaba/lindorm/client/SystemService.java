/*
 * Exposes cluster administration calls: group management, split, merge, flush and compaction,
 * leader switching, master and server discovery, zone configuration, region locations, external
 * cluster registration, query management and dynamic configuration. Each server RPC is wrapped in
 * an anonymous LServerCallable tagged with an OperationContext type. Most methods hand that
 * callable to a caller from the inherited lconnection.
 * getDDLRetryingCaller(systemOperationTimeout, doAsUser) serves cluster-wide requests, and
 * getIdcSpecifiedRetryingCaller(timeout, idc) targets one idc. The group listings,
 * moveRegionLocation, showQueryList and killQuery use withRetries, and the other RPC methods run
 * once through withoutRetries. The dynamic and feature configuration methods all route to the
 * first idc that getAllIDC reports.
 */
package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.core.LindormBasicService;
import com.alibaba.lindorm.client.core.ipc.LDServerAddress;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.LindormTableInfo;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.ipc.SyncState;
import com.alibaba.lindorm.client.core.meta.LDRegionLocation;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;
import com.alibaba.lindorm.client.schema.LindormSnapshotDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableInfoOptions;
import com.alibaba.lindorm.client.schema.traceinfo.QueryList;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * System service for lindorm
 *
 */
public class SystemService extends LindormBasicService {

    /**
     * Process-wide counter shared by every instance. The single-argument constructor uses its
     * getAndIncrement value as a name suffix, so the first such service is named "SystemService0",
     * the next "SystemService1", and so on, whichever thread builds it.
     */
    private static AtomicInteger systemServiceCount = new AtomicInteger(0);

    /**
     * System service for lindorm
     * @param config
     * @throws LindormException
     */
    public SystemService(LindormClientConfig config) throws LindormException {
        // getAndIncrement is atomic, so services built at the same time by this constructor get
        // distinct suffixes until the int counter wraps around.
        super(config, "SystemService" + systemServiceCount.getAndIncrement());
    }

    /**
     * System service for lindorm
     * @param config
     * @param serviceName
     * @throws LindormException
     */
    public SystemService(LindormClientConfig config, String serviceName) throws LindormException {
        // Passes the caller's name straight to the base class without touching the counter. Names
        // chosen here are not checked against the "SystemServiceN" sequence made by the other
        // constructor.
        super(config, serviceName);
    }

    /**
     * Group operation addGroup
     * @param groupName
     * @throws LindormException
     */
    public void addGroup(final String groupName) throws LindormException {
        // Creating a group changes cluster state. The request is sent through withoutRetries, so a
        // failure reaches the caller after this single attempt.
        try {
            // The anonymous callable captures groupName, which is why the parameter is final, and
            // is tagged GROUP for the OperationContext. Its call() body is the only place the
            // server RPC happens.
            LServerCallable<Void> addGroupCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.GROUP) {
                @Override
                public Void call() throws Exception {
                    server.addGroup(groupName);
                    // A Void callable must return null, and the caller's result is discarded by
                    // addGroup.
                    return null;
                }
            };
            // The DDL caller binds the request to systemOperationTimeout and to the inherited
            // doAsUser identity before running it once.
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withoutRetries(addGroupCallable);
        } catch (Throwable t) {
            // A LindormException raised by the caller or the server is rethrown unchanged. Any
            // other Throwable, including runtime exceptions and errors, is wrapped, so callers
            // only have to catch LindormException.
            if (t instanceof LindormException) {
                throw (LindormException) t;
            }
            throw new LindormException(t);
        }

    }

    /**
     * Group operation removeGroup
     * @param groupName
     * @throws LindormException
     */
    public void removeGroup(final String groupName) throws LindormException {
        // Mirrors addGroup: one GROUP-tagged attempt via withoutRetries, with LindormException
        // passed through and any other Throwable wrapped.
        try {
            LServerCallable<Void> removeGroupCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.GROUP) {
                @Override
                public Void call() throws Exception {
                    server.removeGroup(groupName);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withoutRetries(removeGroupCallable);
        } catch (Throwable t) {
            // Same pass-through rule as addGroup, so a server-side LindormException keeps its
            // original type for the caller.
            if (t instanceof LindormException) {
                throw (LindormException) t;
            }
            throw new LindormException(t);
        }
    }

    /**
     * Group operation moveTable
     * @param namespace
     * @param table
     * @param targetGroup
     * @throws LindormException
     */
    public void moveTable(final String namespace, final String table, final String targetGroup)
                                                                                               throws LindormException {
        // Sends namespace, table and targetGroup as separate values rather than a joined full
        // name. Like the other group changes, the request is not retried.
        try {
            LServerCallable<Void> moveTableCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.GROUP) {
                @Override
                public Void call() throws Exception {
                    server.moveTable(namespace, table, targetGroup);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withoutRetries(moveTableCallable);
        } catch (Throwable t) {
            if (t instanceof LindormException) {
                throw (LindormException) t;
            }
            throw new LindormException(t);
        }
    }

    /**
     * Group operation listTablesOfGroup
     * @param groupName
     * @throws LindormException
     */
    public List<String> listTablesOfGroup(final String groupName) throws LindormException {
        // Unlike the mutating group calls, this read goes through withRetries. Transient failures
        // may be retried within systemOperationTimeout before an exception reaches the catch
        // block.
        try {
            LServerCallable<List<String>> listTablesOfGroupCallable = new LServerCallable<List<String>>(
                    OperationContext.OperationType.GROUP) {
                @Override
                public List<String> call() throws Exception {
                    // The server's list is returned as is, so its order and contents are whatever
                    // the server sends back.
                    return server.listTablesOfGroup(groupName);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(listTablesOfGroupCallable);
        } catch (Throwable t) {
            if (t instanceof LindormException) {
                throw (LindormException) t;
            }
            throw new LindormException(t);
        }
    }

    /**
     * Group operation listServersOfGroup
     * @param groupName
     * @throws LindormException
     */
    public List<String> listServersOfGroup(final String groupName, String idc)
                                                                              throws LindormException {
        // The idc argument only picks the caller: getIdcSpecifiedRetryingCaller routes to that idc
        // while the RPC itself receives just groupName. This path passes no doAsUser, unlike the
        // DDL caller used by the other group methods.
        try {
            LServerCallable<List<String>> listServersOfGroup = new LServerCallable<List<String>>(
                    OperationContext.OperationType.GROUP) {
                @Override
                public List<String> call() throws Exception {
                    return server.listServersOfGroup(groupName);
                }
            };
            // The idc-specific caller still gets systemOperationTimeout and retries, matching the
            // other read-only group lookups.
            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idc)
                    .withRetries(listServersOfGroup);
        } catch (Throwable t) {
            if (t instanceof LindormException) {
                throw (LindormException) t;
            }
            throw new LindormException(t);
        }
    }

    /**
     * Group operation listGroups
     * @throws LindormException
     */
    public List<String> listGroups() throws LindormException {
        // Takes no arguments and uses withRetries. The list of group names comes straight from the
        // server.
        try {
            LServerCallable<List<String>> listGroupsCallable = new LServerCallable<List<String>>(
                    OperationContext.OperationType.GROUP) {
                @Override
                public List<String> call() throws Exception {
                    return server.listGroups();
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(listGroupsCallable);
        } catch (Throwable t) {
            if (t instanceof LindormException) {
                throw (LindormException) t;
            }
            throw new LindormException(t);
        }
    }

    /**
     * Group operation isGroupExists
     * @param groupName
     * @throws LindormException
     */
    public boolean isGroupExists(final String groupName) throws LindormException {
        // Read-only existence check, retried like the other group queries.
        try {
            LServerCallable<Boolean> isGroupExistsCallable = new LServerCallable<Boolean>(
                    OperationContext.OperationType.GROUP) {
                @Override
                public Boolean call() throws Exception {
                    return server.isGroupExists(groupName);
                }
            };
            // The Boolean from the callable is unboxed to boolean here, inside the try. A null
            // result would throw NullPointerException, which the catch wraps as LindormException.
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(isGroupExistsCallable);
        } catch (Throwable t) {
            if (t instanceof LindormException) {
                throw (LindormException) t;
            }
            throw new LindormException(t);
        }
    }

    /**
     * Group operation getGroupNameOfTable
     * @param namespace
     * @param table
     * @throws LindormException
     */
    public String getGroupNameOfTable(final String namespace, final String table)
                                                                                 throws LindormException {
        // Looks up a table's group by namespace and table passed separately, retried like the
        // other read-only group calls.
        try {
            LServerCallable<String> getGroupNameOfTableCallable = new LServerCallable<String>(
                    OperationContext.OperationType.GROUP) {
                @Override
                public String call() throws Exception {
                    return server.getGroupNameOfTable(namespace, table);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(getGroupNameOfTableCallable);
        } catch (Throwable t) {
            if (t instanceof LindormException) {
                throw (LindormException) t;
            }
            throw new LindormException(t);
        }
    }

    /**
     * Split the table or region at the specified row key.
     * table name and region name can be used interchangeable.
     *
     * @param tableName can also accept a region name.
     * @param splitPoint
     * @throws java.io.IOException
     * @throws InterruptedException
     */
    @Deprecated
    public void split(final String tableName, final String splitPoint) throws IOException,
                                                                      InterruptedException {
        // The SPLIT-tagged request passes tableName through unchanged, so the server decides
        // whether it names a table or a region. It runs once through the DDL caller.
        try {
            LServerCallable<Void> splitCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.SPLIT) {
                @Override
                public Void call() throws Exception {
                    server.split(tableName, splitPoint);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(
                    splitCallable);
        } catch (Throwable t) {
            // Unlike the group methods, this catch wraps every Throwable, including an existing
            // LindormException, in a new LindormException.
            throw new LindormException(t);
        }
    }

    /**
     * Split the table given by namespace and table name.
     * @param namespace
     * @param tableName
     * @param splitPoint
     * @throws java.io.IOException
     * @throws InterruptedException
     */
    public void split(String namespace, String tableName, String splitPoint) throws IOException,
                                                                            InterruptedException {
        // Builds the full name by joining with a dot, so namespace "ns" and table "t1" become
        // "ns.t1", then delegates to the deprecated single-name split.
        String tableFullName = namespace + "." + tableName;
        split(tableFullName, splitPoint);
    }

    /**
     * Split a table or a region at the given split point in the given zone.
     */
    public void splitTableOrRegion(final String tableNameOrRegionName, final byte[] splitPoint,
                                   String idc) throws IOException, InterruptedException {
        // Same SPLIT request as split(String, String), but the split point is raw bytes handed to
        // a byte[] overload of server.split. The request is routed to the given idc through
        // getIdcSpecifiedRetryingCaller rather than the DDL caller, so doAsUser is not supplied.
        try {
            LServerCallable<Void> splitCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.SPLIT) {
                @Override
                public Void call() throws Exception {
                    server.split(tableNameOrRegionName, splitPoint);
                    return null;
                }
            };
            lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idc).withoutRetries(
                    splitCallable);
        } catch (Throwable t) {
            // Any failure, including a LindormException, comes back wrapped in a new
            // LindormException.
            throw new LindormException(t);
        }
    }

    /**
     * @param tableName
     * @param tableMinimumRegion
     * @param tableDaysThreshold
     * @param tableMinimumRegionAfterMerge
     * @param regionSizeLimit region size limit for merge
     * @param maximumRegionAction
     * @throws java.io.IOException
     */
    @Deprecated
    public void mergeTable(final String tableName, final int tableMinimumRegion,
                           final int tableDaysThreshold, final int tableMinimumRegionAfterMerge,
                           final int regionSizeLimit, final int maximumRegionAction)
                                                                                   throws IOException {
        // All six merge settings are forwarded untouched as a single MERGE-tagged request. The
        // client applies no range checks, so zero or negative thresholds reach the server as
        // given.
        try {
            LServerCallable<Void> mergeTableCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.MERGE) {
                @Override
                public Void call() throws Exception {
                    server.mergeTable(tableName, tableMinimumRegion, tableDaysThreshold,
                        tableMinimumRegionAfterMerge, regionSizeLimit, maximumRegionAction);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(
                    mergeTableCallable);
        } catch (Throwable t) {
            // Every Throwable is wrapped in a new LindormException, matching the deprecated split.
            throw new LindormException(t);
        }
    }

    /**
     * Merge the table given by namespace and table name.
     * @param namespace
     * @param tableName
     * @param tableMinimumRegion
     * @param tableDaysThreshold
     * @param tableMinimumRegionAfterMerge
     * @param regionSizeLimit
     * @param maximumRegionAction
     * @throws java.io.IOException
     */
    @Deprecated
    public void mergeTable(final String namespace, final String tableName,
                           final int tableMinimumRegion, final int tableDaysThreshold,
                           final int tableMinimumRegionAfterMerge, final int regionSizeLimit,
                           final int maximumRegionAction) throws IOException {
        // Joins namespace and table with a dot, so "ns" and "orders" become "ns.orders", before
        // delegating to the single-name overload.
        String tableFullName = namespace + "." + tableName;

        mergeTable(tableFullName, tableMinimumRegion, tableDaysThreshold,
            tableMinimumRegionAfterMerge, regionSizeLimit, maximumRegionAction);
    }

    /**
     * Merges the two regions named by their encoded names within tableName. The request goes once
     * to the given idc, and none of the names are validated on the client.
     */
    public void mergeRegions(final String tableName, final String region1EncodedName,
                             final String region2EncodedName, String idc) throws IOException {
        try {
            LServerCallable<Void> splitTableCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.MERGE) {
                @Override
                public Void call() throws Exception {
                    server.mergeRegions(tableName, region1EncodedName, region2EncodedName);
                    return null;
                }
            };
            lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idc).withoutRetries(
                    splitTableCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Flushes all written data to the on-disk structure so that it can be
     * read after a WAL recovery. blocking call
     *
     * @param tableOrRegionFullName
     */
    public void flush(final String tableOrRegionFullName, String idc) throws LindormException {
        // Blocking flush routed to the chosen idc. tableOrRegionFullName is passed through
        // unchanged, so the server receives exactly the string given.
        try {
            LServerCallable<Void> flushCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.FLUSH) {
                @Override
                public Void call() throws Exception {
                    server.flush(tableOrRegionFullName);
                    return null;
                }
            };
            lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idc).withoutRetries(
                    flushCallable);
        } catch (Throwable t) {
            // Failures of any kind, LindormException included, come back wrapped in a new
            // LindormException.
            throw new LindormException(t);
        }

    }

    /**
     * Flushes all written data to the on-disk structure so that it can be
     * read after a WAL recovery. blocking call
     * @param namespace
     * @param tableName
     */
    public void flush(final String namespace, final String tableName, String idc)
                                                                                 throws LindormException {
        // getFullname joins with a dot, so flush("ns", "t", idc) sends "ns.t" to the same idc.
        String fullTableName = getFullname(namespace, tableName);
        flush(fullTableName, idc);
    }

    /**
     * Compact a table or an individual region.
     * @param tableOrRegionFullName
     */
    // blocking
    public void compact(final String tableOrRegionFullName, String idc) throws LindormException {
        // Compaction request tagged COMPACT and sent once to the given idc, with the same
        // wrap-everything error handling as flush.
        try {
            LServerCallable<Void> compactCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.COMPACT) {
                @Override
                public Void call() throws Exception {
                    server.compact(tableOrRegionFullName);
                    return null;
                }
            };
            lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idc).withoutRetries(
                    compactCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Compact a table or an individual region.
     * @param namespace
     * @param tableName
     */
    public void compact(final String namespace, final String tableName, String idc)
                                                                                   throws LindormException {
        // Delegates with the dot-joined name, so compact("ns", "t", idc) compacts "ns.t".
        String fullTableName = getFullname(namespace, tableName);
        compact(fullTableName, idc);
    }

    /**
     * Major compact a table or an individual region.
     *
     * @param tableOrRegionFullName
     */
    public void majorCompact(final String tableOrRegionFullName, String idc)
                                                                            throws LindormException {
        // Shares the COMPACT operation type with compact; only the server method called differs.
        // Anything keyed on the OperationContext type cannot tell the two apart.
        try {
            LServerCallable<Void> compactCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.COMPACT) {
                @Override
                public Void call() throws Exception {
                    server.majorCompact(tableOrRegionFullName);
                    return null;
                }
            };
            lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idc).withoutRetries(
                    compactCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }

    }

    /**
     * Major compact a table or an individual region.
     *
     * @param namespace
     * @param tableName
     */
    public void majorCompact(final String namespace, final String tableName, String idc)
                                                                                       throws LindormException {
        // Builds "namespace.tableName" via getFullname before delegating to the single-name
        // majorCompact.
        String fullTableName = getFullname(namespace, tableName);
        majorCompact(fullTableName, idc);
    }

    /**
     * Estimate row count of certain table
     */
    public long estimateRowCount(final String tableFullName, String idc) throws LindormException {
        // Tagged SYSTEM and run once on the given idc. The result is the server's estimate for the
        // full table name.
        try {
            LServerCallable<Long> rowCountCallable = new LServerCallable<Long>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Long call() throws Exception {
                    return server.estimateRowCount(tableFullName);
                }
            };
            // The Long from the callable is unboxed to long on return, inside the try. A null
            // would throw NullPointerException and be wrapped as LindormException.
            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idc)
                    .withoutRetries(rowCountCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }

    }

    /**
     * Estimate row count of certain region
     */
    public long estimateRegionRowCount(String idc, final String encodedName)
                                                                            throws LindormException {
        // The parameter order is idc first, then the region's encoded name, the reverse of
        // estimateRowCount. Only encodedName reaches the server; idc is used for routing.
        try {
            LServerCallable<Long> rowCountCallable = new LServerCallable<Long>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Long call() throws Exception {
                    return server.estimateRegionRowCount(encodedName);
                }
            };
            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idc)
                    .withoutRetries(rowCountCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }

    }

    /**
     * Static helper that parses a signed decimal, hexadecimal or octal string into the low 64 bits
     * of its value. It uses no instance state and makes no RPC.
     */
    public static long parseUnsignedLong(String s) {
        // pos marks where the digits begin after the optional sign and radix prefix; radix starts
        // as decimal.
        int pos = 0;
        int radix = 10;
        boolean negate = false;
        // A leading minus is remembered and skipped. The sign is applied after the magnitude is
        // parsed, so "-0x10" parses 0x10 = 16 and then negates it to -16.
        if (s.startsWith("-")) {
            negate = true;
            pos = 1;
        }
        // Prefixes are checked at pos, after any sign. "0x", "0X" and "#" select base 16, and a
        // leading "0" followed by more characters selects base 8, so "017" is octal 15.
        if (s.startsWith("0x", pos) || s.startsWith("0X", pos)) {
            radix = 16;
            pos += 2;
        } else if (s.startsWith("#", pos)) {
            radix = 16;
            ++pos;
        } else if (s.startsWith("0", pos) && s.length() > (pos + 1)) {
            radix = 8;
            ++pos;
        }
        // BigInteger accepts magnitudes wider than 64 bits. An empty remainder, as from "0x", "#"
        // or "-", throws NumberFormatException, which this method does not catch.
        BigInteger bi = new BigInteger(s.substring(pos), radix);
        bi = negate ? bi.negate() : bi;
        // longValue keeps only the low 64 bits, which lets unsigned values above Long.MAX_VALUE
        // come back as their two's-complement bits. "0xFFFFFFFFFFFFFFFF" is 2^64-1 and returns -1,
        // and "18446744073709551615" returns -1 as well.
        return bi.longValue();
    }

    /**
     * Tagged SYSTEM rather than SPLIT. Namespace and table are sent separately, and the toggle
     * goes once through the DDL caller.
     */
    public void disableSplit(final String namespace, final String table) throws LindormException {
        try {
            LServerCallable<Void> disableSplitCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.disableSplit(namespace, table);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(
                    disableSplitCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Counterpart of disableSplit with identical routing and error wrapping. The client does not
     * read the current setting first, so a repeated call goes to the server unchanged.
     */
    public void enableSplit(final String namespace, final String table) throws LindormException {
        try {
            LServerCallable<Void> enableSplitCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.enableSplit(namespace, table);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(
                    enableSplitCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Merge toggle, tagged SYSTEM and sent once through the DDL caller with namespace and table
     * kept separate.
     */
    public void disableMerge(final String namespace, final String table) throws LindormException {
        try {
            LServerCallable<Void> disableMergeCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.disableMerge(namespace, table);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(
                    disableMergeCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Counterpart of disableMerge. Any Throwable, LindormException included, is wrapped in a new
     * LindormException.
     */
    public void enableMerge(final String namespace, final String table) throws LindormException {
        try {
            LServerCallable<Void> enableMergeCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.enableMerge(namespace, table);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(
                    enableMergeCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Region-level leader switch tagged LEADERSWITCH, run once through the DDL caller rather than
     * an idc-specific one.
     */
    public void switchRegionLeader(final String regionName, final String idc,
                                   final String destIdc, final boolean skipSync)
                                                                                throws LindormException {
        try {
            LServerCallable<Void> failoverCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.LEADERSWITCH) {
                @Override
                public Void call() throws Exception {
                    // Only the region name is converted, with Bytes.toBytes; idc and destIdc stay
                    // strings, and skipSync is forwarded as given.
                    server.switchRegionLeader(Bytes.toBytes(regionName), idc, destIdc, skipSync);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(
                    failoverCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Unlike switchRegionLeader, the region name is sent as a String. The answer is returned
     * without interpretation.
     */
    public String getRegionLeadingZone(final String tableName, final String idc,
                                      final String regionName) throws LindormException {
        try {
            LServerCallable<String> failoverCallable = new LServerCallable<String>(
                    OperationContext.OperationType.LEADERSWITCH) {
                @Override
                public String call() throws Exception {
                    return server.getRegionLeadingZone(tableName, idc, regionName);
                }
            };
            // A read, but still sent through withoutRetries with the DDL caller, so one failure
            // ends the call.
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(
                failoverCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Table-level leader switch from srcIdc to destIdc. Both idc names travel only in the request,
     * and routing still uses the DDL caller.
     */
    public void switchTableLeader(final String namespace, final String table, final String srcIdc,
                                  final String destIdc, final boolean skipSync)
                                                                               throws LindormException {
        try {
            LServerCallable<Void> failoverCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.LEADERSWITCH) {
                @Override
                public Void call() throws Exception {
                    server.switchTableLeader(namespace, table, srcIdc, destIdc, skipSync);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(
                    failoverCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Takes no table or region argument, so the request is scoped only by srcIdc, destIdc and
     * skipSync.
     */
    public void switchLeadingZone(final String srcIdc, final String destIdc, final boolean skipSync)
                                                                                                    throws LindormException {
        try {
            LServerCallable<Void> failoverCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.LEADERSWITCH) {
                @Override
                public Void call() throws Exception {
                    server.switchLeadingZone(srcIdc, destIdc, skipSync);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(
                    failoverCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Tagged LEADERSWITCH like the failover methods, but it only forwards namespace and tableName
     * to server.balanceTable, once, through the DDL caller.
     */
    public void balanceTable(final String namespace, final String tableName)
                                                                            throws LindormException {
        try {
            LServerCallable<Void> failoverCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.LEADERSWITCH) {
                @Override
                public Void call() throws Exception {
                    server.balanceTable(namespace, tableName);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(
                    failoverCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * The region name is converted with Bytes.toBytes, as in switchRegionLeader, and the state
     * string comes back as the server sends it.
     */
    public String getAuthState(final String regionName) throws LindormException {
        try {
            LServerCallable<String> getAuthStateCallbale = new LServerCallable<String>(
                    OperationContext.OperationType.LEADERSWITCH) {
                @Override
                public String call() throws Exception {
                    return server.getAuthState(Bytes.toBytes(regionName));
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withoutRetries(getAuthStateCallbale);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    // Master
    public LDServerAddress getActiveGlobalMaster() throws LindormException {
        // Master lookups go through the DDL caller and run once. A failure is not retried even
        // though these calls only read.
        try {
            LServerCallable<LDServerAddress> callable = new LServerCallable<LDServerAddress>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public LDServerAddress call() throws Exception {
                    return server.getActiveGlobalMaster();
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Same DDL routing and single attempt as getActiveGlobalMaster. The server's list is returned
     * as is.
     */
    public List<LDServerAddress> getBackUpGlobalMaster() throws LindormException {
        try {
            LServerCallable<List<LDServerAddress>> callable = new LServerCallable<List<LDServerAddress>>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public List<LDServerAddress> call() throws Exception {
                    return server.getBackUpGlobalMaster();
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * idc is part of the request payload only; routing still uses the DDL caller, unlike the
     * configuration lookups that route by idc.
     */
    public List<LDServerAddress> getBackUpLocalMaster(final String idc) throws LindormException {
        try {
            LServerCallable<List<LDServerAddress>> callable = new LServerCallable<List<LDServerAddress>>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public List<LDServerAddress> call() throws Exception {
                    return server.getBackUpLocalMaster(idc);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Takes no idc argument and returns the server's list of active local masters.
     */
    public List<LDServerAddress> getActiveLocalMasters() throws LindormException {
        try {
            LServerCallable<List<LDServerAddress>> callable = new LServerCallable<List<LDServerAddress>>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public List<LDServerAddress> call() throws Exception {
                    return server.getActiveLocalMasters();
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * get active LDServers of the given zone
     * @param idcName
     * @return
     * @throws LindormException
     */
    public List<LDServerAddress> getActiveLDServers(final String idcName) throws LindormException {
        // idcName selects which servers are listed. As with getBackUpLocalMaster, routing uses the
        // DDL caller, not an idc-specific one.
        try {
            LServerCallable<List<LDServerAddress>> callable = new LServerCallable<List<LDServerAddress>>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public List<LDServerAddress> call() throws Exception {
                    return server.getActiveLDServers(idcName);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * get certain zone's filesystem configuration
     * @param idcName
     * @return
     * @throws LindormException
     */
    public Map<String, String> getZoneFSConfiguration(String idcName) throws LindormException {
        // Defaults canonicalHostName to false, which makes the callable use the one-argument
        // server overload.
        return getZoneFSConfiguration(idcName, false);
    }

    /**
     * get certain zone's filesystem configuration
     * @param idcName
     * @param canonicalHostName, sockect address host name based
     * @return
     * @throws LindormException
     */
    public Map<String, String> getZoneFSConfiguration(final String idcName,
                                                      final boolean canonicalHostName)
                                                                                      throws LindormException {
        try {
            LServerCallable<Map<String, String>> callable = new LServerCallable<Map<String, String>>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Map<String, String> call() throws Exception {
                    List<Pair<String, String>> fsConfs;
                    // true selects the server overload that takes a boolean. false uses the
                    // one-argument overload rather than passing false, so the two settings reach
                    // different RPCs.
                    if (canonicalHostName) {
                        fsConfs = server.getZoneFSConfiguration(idcName, true);
                    } else {
                        fsConfs = server.getZoneFSConfiguration(idcName);
                    }

                    // The pair list is folded into a HashMap. A key repeated in the list keeps its
                    // last value, and the map does not keep the server's order. A null list would
                    // throw NullPointerException here, surfaced as LindormException.
                    Map<String, String> config = new HashMap<String, String>();
                    for (Pair<String, String> p : fsConfs) {
                        config.put(p.getFirst(), p.getSecond());
                    }

                    return config;
                }
            };
            // Routed to idcName itself, so the zone being queried is also the one contacted.
            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName)
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * get lindorm configuration
     *
     * @param idcName
     * @param canonicalHostName
     * @return
     * @throws LindormException
     */
    public Map<String, String> getZoneConfiguration(final String idcName,
                                                    final boolean canonicalHostName)
                                                                                    throws LindormException {
        // Unlike getZoneFSConfiguration, the canonicalHostName flag is passed straight to one
        // server method in both cases.
        try {
            LServerCallable<Map<String, String>> callable = new LServerCallable<Map<String, String>>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Map<String, String> call() throws Exception {
                    List<Pair<String, String>> fsConf;
                    fsConf = server.getZoneConfiguration(idcName, canonicalHostName);

                    // Same fold into a HashMap: later duplicate keys overwrite earlier ones.
                    Map<String, String> config = new HashMap<String, String>();
                    for (Pair<String, String> p : fsConf) {
                        config.put(p.getFirst(), p.getSecond());
                    }

                    return config;
                }
            };
            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName)
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * get certain zone's bulkload configuration
     * @param idcName
     * @return
     * @throws LindormException
     */
    public Map<String, String> getLTSConfiguration(final String idcName) throws LindormException {
        // Fetches the LTS configuration pairs of one idc and routes the request to that idc.
        try {
            LServerCallable<Map<String, String>> callable = new LServerCallable<Map<String, String>>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Map<String, String> call() throws Exception {
                    List<Pair<String, String>> bulkLoadConf;
                    bulkLoadConf = server.getLTSConfiguration(idcName);

                    // Same fold into a HashMap: a repeated key keeps the value from its last pair.
                    Map<String, String> config = new HashMap<String, String>();
                    for (Pair<String, String> p : bulkLoadConf) {
                        config.put(p.getFirst(), p.getSecond());
                    }

                    return config;
                }
            };
            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName)
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * get all zones
     */

    public List<String> listZones() {
        // Answers from lconnection directly, with no callable, caller or timeout, and no exception
        // wrapping.
        return lconnection.getAllIDC();
    }

    /**
     * Get all regionLocations under certain zone
     */

    public List<LDRegionLocation> getZoneTableRegionLocations(final String idcName,
                                                              final String namespace,
                                                              final String tableName)
                                                                                     throws IOException {
        // Full-table lookup in one idc using systemOperationTimeout; the key-range overloads below
        // use operationTimeout instead.
        try {
            LServerCallable<List<LDRegionLocation>> callable = new LServerCallable<List<LDRegionLocation>>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public List<LDRegionLocation> call() throws Exception {
                    return server.getZoneTableRegionLocations(idcName, namespace, tableName);
                }
            };

            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName)
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Range lookup: startKey and endKey go to the server unchanged, and no ordering check is made
     * on the client.
     */
    public List<LDRegionLocation> getZoneTableRegionLocations(final String idcName,
                                                              final String namespace,
                                                              final String tableName,
                                                              final byte[] startKey,
                                                              final byte[] endKey)
                                                                                  throws IOException {
        try {
            LServerCallable<List<LDRegionLocation>> callable = new LServerCallable<List<LDRegionLocation>>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public List<LDRegionLocation> call() throws Exception {
                    return server.getZoneTableRegionLocations(idcName, namespace, tableName,
                        startKey, endKey);
                }
            };

            // Uses the inherited operationTimeout, not systemOperationTimeout, so its time limit
            // can differ from the other system calls.
            return lconnection.getIdcSpecifiedRetryingCaller(operationTimeout, idcName)
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Used to get the regionLocation of certain row key in certain zone
     */
    public LDRegionLocation getZoneTableRegionLocation(final String idcName,
                                                       final String namespace,
                                                       final String tableName,
                                                       final byte[] routeKey, final boolean useCache)
                                                                                                     throws IOException {
        // Finds the region that holds routeKey in one idc. useCache is forwarded to the server
        // unchanged.
        try {
            LServerCallable<LDRegionLocation> callable = new LServerCallable<LDRegionLocation>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public LDRegionLocation call() throws Exception {
                    return server.getZoneTableRegionLocation(idcName, namespace, tableName,
                        routeKey, useCache);
                }
            };

            // Like the range lookups, this one uses operationTimeout and idc routing and runs
            // once.
            return lconnection.getIdcSpecifiedRetryingCaller(operationTimeout, idcName)
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Get all might regionLocations of certain row key range in certain zone
     */
    public List<LDRegionLocation> getZoneTableRegionLocations(final String idcName,
                                                              final String namespace,
                                                              final String tableName,
                                                              final byte[] startKey,
                                                              final byte[] endKey,
                                                              final boolean useCache)
                                                                                     throws IOException {
        // Same as the five-argument range lookup plus useCache; it uses the same operationTimeout
        // and idc routing.
        try {
            LServerCallable<List<LDRegionLocation>> callable = new LServerCallable<List<LDRegionLocation>>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public List<LDRegionLocation> call() throws Exception {
                    return server.getZoneTableRegionLocations(idcName, namespace, tableName,
                        startKey, endKey, useCache);
                }
            };

            return lconnection.getIdcSpecifiedRetryingCaller(operationTimeout, idcName)
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    //===========================Duplication Operation=================
    public SyncState getReplicaconsensusSyncTime() throws IOException {
        // Takes no arguments and returns the server's SyncState object. The request goes through
        // the DDL caller, not an idc.
        try {
            LServerCallable<SyncState> callable = new LServerCallable<SyncState>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public SyncState call() throws Exception {
                    return server.getReplicaconsensusSyncTime();
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Asks for the sync time between srcIdc and sinkIdc. The boxed Long is returned as is, so a
     * null from the server reaches the caller as null.
     */
    public Long getReplicaconsensusSyncTime(final String srcIdc, final String sinkIdc)
                                                                                      throws IOException {
        try {
            LServerCallable<Long> callable = new LServerCallable<Long>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Long call() throws Exception {
                    return server.getReplicaconsensusSyncTime(srcIdc, sinkIdc);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }


    /**
     * Identifies the region by its encoded name bytes, with dest as the target server address, on
     * idcName.
     */
    public void moveRegionLocation(final String idcName, final byte[] encodedName,
                                   final LDServerAddress dest) throws IOException {
        try {
            LServerCallable<Void> callable = new LServerCallable<Void>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.moveRegionLocation(idcName, encodedName, dest);
                    return null;
                }
            };

            // One of the few mutating calls sent through withRetries, so the move may be attempted
            // more than once within systemOperationTimeout.
            lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName)
                    .withRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * startKey and familyPaths are forwarded unchanged to server.bulkLoadLDFiles, and the request
     * goes once to the given idc.
     */
    public boolean bulkLoadLdFiles(final String idcName, final String namespace,
                                   final String tableName, final byte[] startKey,
                                   final List<Pair<byte[], String>> familyPaths) throws IOException {
        try {
            LServerCallable<Boolean> callable = new LServerCallable<Boolean>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Boolean call() throws Exception {
                    return server.bulkLoadLDFiles(idcName, namespace, tableName, startKey,
                        familyPaths);
                }

            };

            // The Boolean result is unboxed on return. A null would surface as a
            // NullPointerException wrapped in LindormException.
            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName)
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    //===========================conf=================
    @Deprecated
    public LindormTableInfo getLindormTableInfo(final String idcName, final String namespace,
                                                final String tableName) throws IOException {
        // Positional form that always routes to idcName. The options-based overload adds
        // validation and uses the DDL caller when no idc is set.
        try {
            LServerCallable<LindormTableInfo> callable = new LServerCallable<LindormTableInfo>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public LindormTableInfo call() throws Exception {
                    return server.getLindormTableInfo(idcName, namespace, tableName);
                }
            };
            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName)
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }

    }

    /**
     * Rejects a null or empty namespace or table name before any RPC. The options object itself is
     * read without a null check, so null options fail here with NullPointerException.
     */
    private void validateTableInfoOptions(final LindormTableInfoOptions tableInfoOptions)
                                                                                         throws LindormException {
        if (StringUtils.isNullOrEmpty(tableInfoOptions.getNamespace())) {
            throw new LindormException("Get table info failed, namespace is null");
        }
        if (StringUtils.isNullOrEmpty(tableInfoOptions.getTableName())) {
            throw new LindormException("Get table info failed, tableName is null");
        }
    }

    public LindormTableInfo getLindormTableInfo(final LindormTableInfoOptions tableInfoOptions)
                                                                                                throws TableNotFoundException,
                                                                                                LindormException {
        try {
            // Validation runs inside the try, so its LindormException is rethrown unchanged by the
            // LindormException catch below.
            validateTableInfoOptions(tableInfoOptions);
            LServerCallable<LindormTableInfo> callable = new LServerCallable<LindormTableInfo>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public LindormTableInfo call() throws Exception {
                    return server.getLindormTableInfo(tableInfoOptions);
                }
            };
            // A null or empty idcName selects the DDL caller with doAsUser; any other value routes
            // to that idc without doAsUser. Options whose idc is "" are therefore routed exactly
            // as if it were null.
            String idcName = tableInfoOptions.getIdcName();
            if (StringUtils.isNullOrEmpty(idcName)) {
                return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                        .withoutRetries(callable);
            }
            return lconnection
                    .getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName)
                    .withoutRetries(callable);

        } catch (TableNotFoundException t) {
            throw t;
        } catch (LindormException t) {
            throw t;
        } catch (Throwable e) {
            throw new LindormException(e);
        }
    }

    /**
     * ltsClusterkey and lindormSeedServer must be non-null and non-empty. lindormSourceName,
     * username and password are not checked, and the shorter overloads pass null as the source
     * name.
     */
    public void registerBDSCluster(final String lindormSourceName, final String ltsClusterkey,
                                   final String lindormSeedServer, final String username,
                                   final String password) throws IOException {
        try {
            if (null == ltsClusterkey || ltsClusterkey.isEmpty() || null == lindormSeedServer ||
                lindormSeedServer.isEmpty()) {
                // This IOException is thrown inside the try, so the catch below wraps it: callers
                // receive a LindormException, not this IOException.
                throw new IOException("Illegal arguments, ltsClusterkey:" + ltsClusterkey
                                      + ", lindormSeedServer:" + lindormSeedServer);
            }
            LServerCallable<Void> callable = new LServerCallable<Void>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.registerBDSCluster(lindormSourceName, ltsClusterkey, lindormSeedServer,
                        username, password);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(
                    callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    public void registerBDSCluster(final String bdsClusterkey, final String lindormSeedServer,
                                   final String username, final String password)
                                                                                 throws IOException {
        // Delegates with a null source name, leaving that case to the server.
        registerBDSCluster(null, bdsClusterkey, lindormSeedServer, username, password);
    }

    public void registerBDSCluster(final String bdsClusterkey, final String lindormSeedServer)
                                                                                             throws IOException {
        // Uses empty strings, not null, for username and password, plus a null source name.
        registerBDSCluster(null, bdsClusterkey, lindormSeedServer, "", "");
    }

    /**
     * No client-side checks: both strings go to the server once through the DDL caller.
     */
    public void registerSolrCluster(final String solrSourceName, final String solrConnectionStr)
                                                                                        throws IOException {
        try {
            LServerCallable<Void> callable = new LServerCallable<Void>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.registerSolrCluster(solrSourceName, solrConnectionStr);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(
                    callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    public void registerSolrCluster(final String solrSourceName) throws IOException {
        // The single argument is forwarded in the solrConnectionStr position, with a null source
        // name.
        registerSolrCluster(null, solrSourceName);
    }

    /**
     * Registers with the connection string and credentials as given. Nothing is validated on the
     * client, unlike registerBDSCluster.
     */
    public void registerESCluster(final String esSourceName, final String esConnectionStr,
                                  final String userName, final String password)
                                                                               throws IOException {
        try {
            LServerCallable<Void> callable = new LServerCallable<Void>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.registerESCluster(esSourceName, esConnectionStr, userName, password);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(
                    callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    public void registerESCluster(final String esConnectionStr, final String userName,
                                  final String password) throws IOException {
        // Delegates with a null esSourceName.
        registerESCluster(null, esConnectionStr, userName, password);
    }

    public void unregisterSolrCluster(boolean force) throws IOException {
        // Unregisters with a null source name, passing force through.
        unregisterSolrCluster(force, null);
    }

    /**
     * force and solrSourceName go to the server unchanged in one attempt through the DDL caller.
     */
    public void unregisterSolrCluster(final boolean force, final String solrSourceName)
                                                                                      throws IOException {
        try {
            LServerCallable<Void> callable = new LServerCallable<Void>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.unregisterSolrCluster(force, solrSourceName);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(
                    callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Deprecated
    public void unregisterESCluster(boolean force) throws IOException {
        // Shortcut that passes a null source name to the two-argument form.
        unregisterESCluster(force, null);
    }

    /**
     * Same single-attempt DDL routing as unregisterSolrCluster, with every Throwable wrapped.
     */
    public void unregisterESCluster(final boolean force, final String esSourceName)
                                                                                                      throws IOException {
        try {
            LServerCallable<Void> callable = new LServerCallable<Void>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.unregisterESCluster(force, esSourceName);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(
                    callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    public void unregisterBDSCluster(final boolean force) throws IOException {
        // Passes a null source name, as the other single-flag unregister shortcuts do.
        unregisterBDSCluster(force, null);
    }

    /**
     * Sends force and sourceName once through the DDL caller and wraps any failure in
     * LindormException.
     */
    public void unregisterBDSCluster(final boolean force, final String sourceName)
                                                                                  throws IOException {
        try {
            LServerCallable<Void> callable = new LServerCallable<Void>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.unregisterBDSCluster(force, sourceName);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(
                    callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /*List all snapshots of the given zone*/
    public List<LindormSnapshotDescriptor> listAllSnapshots(final String idc) throws IOException {
        // idc both routes the request and is sent in it, so the snapshots listed come from the
        // zone that is contacted.
        try {
            LServerCallable<List<LindormSnapshotDescriptor>> callable = new LServerCallable<List<LindormSnapshotDescriptor>>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public List<LindormSnapshotDescriptor> call() throws Exception {
                    return server.listAllSnapshots(idc);
                }
            };
            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idc)
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }

    }

    /*Get SQL query list from server*/
    public QueryList showQueryList() throws LindormException {
        // checkOpen is called before the try block, so whatever it throws is not wrapped. The
        // catch here covers Exception only, so Errors also propagate unwrapped.
        checkOpen();

        try {
            LServerCallable<QueryList> showCallable = new LServerCallable<QueryList>(
                    OperationContext.OperationType.SHOWQUERYLIST) {
                @Override
                public QueryList call() throws Exception {
                    return server.showQueryList();
                }
            };
            // Listing queries goes through withRetries on the DDL caller.
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                    showCallable);
        } catch (Exception e) {
            throw new LindormException(e);
        }
    }

    /*Kill certain SQL query from server*/
    public void killQuery(final String queryId) throws LindormException {
        // Also checks that the service is open before sending anything.
        checkOpen();

        try {
            LServerCallable<Void> killQueryCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.KILLQUERY) {
                @Override
                public Void call() throws Exception {
                    server.killQuery(queryId);
                    return null;
                }
            };
            // Unlike most mutating calls here, killQuery uses withRetries, so the kill request may
            // be sent more than once.
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                    killQueryCallable);
        } catch (Exception e) {
            throw new LindormException(e);
        }

    }

    /**
     * Dot-joins without validation, and a null part becomes the text "null", so (null, "t") gives
     * "null.t".
     */
    private String getFullname(String namespace, String logicName) {
        return namespace + "." + logicName;
    }

    /**
     * Reads dynamic server configuration by contacting only the first idc from getAllIDC.
     */
    public ConfigPairs listServerDynamicalConf() throws LindormException {
        try {
            List<String> allIDC = lconnection.getAllIDC();
            LServerCallable<ConfigPairs> callable = new LServerCallable<ConfigPairs>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public ConfigPairs call() throws Exception {
                    return server.listServerDynamicalConf();
                }
            };

            // An empty idc list makes get(0) throw IndexOutOfBoundsException, which the catch
            // wraps in LindormException.
            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, allIDC.get(0))
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Same first-idc routing as listServerDynamicalConf. configs is sent unchanged, and the
     * request is not retried.
     */
    public void setServerDynamicalConf(final ConfigPairs configs) throws LindormException {
        try {
            List<String> allIDC = lconnection.getAllIDC();
            LServerCallable<Void> callable = new LServerCallable<Void>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.setServerDynamicalConf(configs);
                    return null;
                }
            };
            lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, allIDC.get(0))
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    public void removeServerDynamicalConf(final String... configs) throws LindormException {
        try {
            // A null or zero-length array, as from a call with no arguments, is rejected before
            // any RPC. The IllegalArgumentException is then wrapped by the catch below.
            if (configs == null || configs.length == 0) {
                throw new IllegalArgumentException(
                    "remove Server Dynamical Configs should not be null");
            }
            // Copies the varargs into a list, failing on the first null entry. Duplicates are kept
            // as given.
            final List<String> conList = new ArrayList<String>();
            for (String field : configs) {
                if (field == null) {
                    throw new IllegalArgumentException(
                        "remove Server Dynamical Configs should not be null");
                } else {
                    conList.add(field);
                }
            }
            List<String> allIDC = lconnection.getAllIDC();
            LServerCallable<Void> callable = new LServerCallable<Void>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.removeServerDynamicalConf(conList);
                    return null;
                }
            };
            // Sent to the first idc from getAllIDC, like the other dynamic-configuration calls.
            lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, allIDC.get(0))
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Wraps the single key and value in a new ConfigPairs and sends it through setFeatureConf to
     * the first idc. configs is effectively final, which lets the anonymous callable capture it.
     */
    public void setFeaturesConf(final String key, final String value) throws LindormException {
        try {
            List<String> allIDC = lconnection.getAllIDC();
            ConfigPairs configs = new ConfigPairs();
            configs.put(key, value);

            LServerCallable<Void> callable = new LServerCallable<Void>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.setFeatureConf(configs);
                    return null;
                }
            };
            lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, allIDC.get(0))
                    .withoutRetries(callable);
            return;
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Copies the requested keys into a list. Unlike removeServerDynamicalConf, there are no null
     * or empty checks: no keys sends an empty request, and a null array fails with
     * NullPointerException, wrapped as LindormException.
     */
    public ConfigPairs showFeatureConf(final String... featureKey) throws LindormException {
        try {
            List<String> featureList = new ArrayList<String>();
            for (String field : featureKey) {
                featureList.add(field);
            }
            List<String> allIDC = lconnection.getAllIDC();
            LServerCallable<ConfigPairs> callable = new LServerCallable<ConfigPairs>(
                    OperationContext.OperationType.SYSTEM) {
                @Override
                public ConfigPairs call() throws Exception {
                    return server.showFeatureConf(featureList);
                }
            };

            // Routed to the first idc from getAllIDC and run once. The server's ConfigPairs is
            // returned as is.
            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, allIDC.get(0))
                    .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

}
