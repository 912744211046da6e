/*
 * Serves HBase client-protocol RPCs through a Lindorm system service and an HBase-style connection
 * instead of a region server. Only batched multi calls and bulk-load calls do real work. For
 * multi, each region name is parsed into a table, each protobuf action becomes a Get or a
 * mutation, the actions of one region action run as a single table batch, and results or errors
 * are mapped back to request indexes. Bulk load validates the request, picks an IDC and hands
 * family/path pairs to the system service. The connection and system service are fixed at
 * construction and shared by every call.
 */
package com.alibaba.hbase.client;

import com.alibaba.lindorm.client.SystemService;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.CellScannable;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HBaseIOException;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.exceptions.UnknownProtocolException;
import org.apache.hadoop.hbase.ipc.HBaseRpcController;
import org.apache.hadoop.hbase.ipc.RpcCallContext;
import org.apache.hadoop.hbase.ipc.RpcServer;
import org.apache.hadoop.hbase.shaded.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.shaded.protobuf.ResponseConverter;
import org.apache.hadoop.hbase.shaded.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.util.CollectionUtils;
import org.apache.hbase.thirdparty.com.google.protobuf.RpcController;
import org.apache.hbase.thirdparty.com.google.protobuf.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliHBaseUEClientService implements ClientProtos.ClientService.BlockingInterface {

    private static final Logger LOG = LoggerFactory.getLogger(AliHBaseUEClientService.class);

    /**
     * Read from "hbase.rpc.rows.warning.threshold" (default 5000); a multi whose total action
     * count exceeds it is only logged, never refused.
     */
    private final int rowSizeWarnThreshold;

    private SystemService           systemService;

    private AliHBaseUEConnection    connection;

    /**
     * Static and mutable, so setting it affects every instance; when true, bulk load skips the
     * rule that a target IDC must be named when several exist.
     */
    public static boolean isTest = false; 
    
    /**
     * The cast requires the connection's factory to be an AliHBaseDirectImplFactory, otherwise a
     * ClassCastException is thrown; a checked IOException from getSystemService is rethrown
     * unchecked.
     */
    public AliHBaseUEClientService(AliHBaseUEConnection aliHBaseUEConnection) {
        AliHBaseDirectImplFactory factory = (AliHBaseDirectImplFactory) aliHBaseUEConnection.getFactory();
        try {
            this.connection = aliHBaseUEConnection;
            this.systemService = factory.getSystemService();
            this.rowSizeWarnThreshold = aliHBaseUEConnection.getConfiguration().getInt("hbase.rpc.rows.warning.threshold", 5000);
        } catch (IOException e) {
            throw new UnsupportedOperationException("Create systemService exception ", e);
        }
    }

    /**
     * Single get, mutate and scan always throw, so reads and writes must arrive through multi.
     */
    @Override
    public ClientProtos.GetResponse get(RpcController rpcController, ClientProtos.GetRequest getRequest) throws ServiceException {
        throw new UnsupportedOperationException("get(rpcController,getRequest) not supported");
    }

    @Override
    public ClientProtos.MutateResponse mutate(RpcController rpcController, ClientProtos.MutateRequest mutateRequest) throws ServiceException {
        throw new UnsupportedOperationException("mutate(rpcController,mutateRequest) not supported");
    }

    @Override
    public ClientProtos.ScanResponse scan(RpcController rpcController, ClientProtos.ScanRequest scanRequest) throws ServiceException {
        throw new UnsupportedOperationException("scan(rpcController,scanRequest) not supported");
    }

    @Override
    public ClientProtos.BulkLoadHFileResponse bulkLoadHFile(RpcController rpcController, ClientProtos.BulkLoadHFileRequest bulkLoadHFileRequest) throws ServiceException {
        // Validation runs before any conversion, so copyFile requests and unnamed multi-IDC setups
        // fail before the service is contacted.
        checkBulkLoadSupported(bulkLoadHFileRequest);
        List<ClientProtos.BulkLoadHFileRequest.FamilyPath> paths = bulkLoadHFileRequest.getFamilyPathList();
        List<Pair<byte[], String>> familyPaths = new ArrayList<Pair<byte[], String>>(paths.size());
        for (ClientProtos.BulkLoadHFileRequest.FamilyPath fp : paths) {
            familyPaths.add(new Pair<byte[], String>(fp.getFamily().toByteArray(), fp.getPath()));
        }
        try {
            // HBase region names split into table name, start key and id; element 0 selects the
            // table and the start key (element 1) identifies the region to the system service.
            byte[][] regionInfos = HRegionInfo.parseRegionName(bulkLoadHFileRequest.getRegion().getValue().toByteArray());
            TableName tb = TableName.valueOf(regionInfos[0]);

            // A configured IDC wins; otherwise the first reported IDC is used, which
            // checkBulkLoadSupported has already limited to a single candidate unless isTest is
            // set, and an empty list makes get(0) throw into the catch below.
            String idc = this.connection.getConfiguration().get("hbase.multi-idc.bulkload.single.idc");
            if (StringUtils.isNullOrEmpty(idc)) {
                idc = systemService.getLConnection().getAllIDC().get(0);           
            }
            
            boolean bulkloadResult = systemService.bulkLoadLdFiles(idc, tb.getNamespaceAsString(), tb.getQualifierAsString(), regionInfos[1], familyPaths);	
            // A false result is turned into an IOException so it takes the same wrap-and-log path
            // as every other failure.
            if (!bulkloadResult) {
                throw new IOException("Bulkload region fail: " + Bytes.toStringBinary(bulkLoadHFileRequest.getRegion().getValue().toByteArray()));
            }
        } catch (Exception e) {
            // Every exception, checked or runtime, is logged at info and rethrown as
            // ServiceException, so no response is built on failure.
            LOG.info("BulkLoad failed, it can be retried later ", e);
            throw new ServiceException("BulkLoad exception ", e);
        }

        // Reached only after a successful load, hence loaded is always true.
        ClientProtos.BulkLoadHFileResponse.Builder builder = ClientProtos.BulkLoadHFileResponse.newBuilder();
        builder.setLoaded(true);
        return builder.build();
    }

    /**
     * Rejects copyFile requests and, outside tests, requires "hbase.multi-idc.bulkload.single.idc"
     * when more than one IDC exists; with two IDCs and no setting it throws IllegalStateException,
     * with one IDC it passes.
     */
    private void checkBulkLoadSupported(ClientProtos.BulkLoadHFileRequest bulkLoadHFileRequest) {
        if (bulkLoadHFileRequest.getCopyFile()) {
            throw new UnsupportedOperationException("BulkLoad with copyFile = true unsupported ");
        }
        List<String> allIdcs = systemService.getLConnection().getAllIDC();
        String singleIdcName = this.connection.getConfiguration().get("hbase.multi-idc.bulkload.single.idc");
        if (StringUtils.isNullOrEmpty(singleIdcName) && allIdcs.size() > 1 && !isTest) {
            throw new IllegalStateException("BulkLoad Multiple IDCs " + "You must specify the IDC name to be imported.");
        }
    }

    /**
     * Returns a fixed token without calling the service; bulkLoadHFile here never reads a token.
     */
    @Override
    public ClientProtos.PrepareBulkLoadResponse prepareBulkLoad(RpcController rpcController, ClientProtos.PrepareBulkLoadRequest prepareBulkLoadRequest) throws ServiceException {
        ClientProtos.PrepareBulkLoadResponse.Builder builder = ClientProtos.PrepareBulkLoadResponse.newBuilder();
        builder.setBulkToken("mock_token");
        return builder.build();
    }

    /**
     * prepareBulkLoad stages nothing, so there is nothing to release.
     */
    @Override
    public ClientProtos.CleanupBulkLoadResponse cleanupBulkLoad(RpcController rpcController, ClientProtos.CleanupBulkLoadRequest cleanupBulkLoadRequest) throws ServiceException {
        return ClientProtos.CleanupBulkLoadResponse.newBuilder().build();
    }

    /**
     * Coprocessor endpoints always throw.
     */
    @Override
    public ClientProtos.CoprocessorServiceResponse execService(RpcController rpcController, ClientProtos.CoprocessorServiceRequest coprocessorServiceRequest) throws ServiceException {
        throw new UnsupportedOperationException("execService(rpcController,coprocessorServiceRequest) not supported");
    }

    @Override
    public ClientProtos.CoprocessorServiceResponse execRegionServerService(RpcController rpcController, ClientProtos.CoprocessorServiceRequest coprocessorServiceRequest) throws ServiceException {
        throw new UnsupportedOperationException("execRegionServerService(rpcController,coprocessorServiceRequest) not supported");
    }

    /**
     * Sums action counts over all region actions; the name is taken while the running sum is still
     * 0, so for counts [0, 3, 2] it is the second region's name, the first non-empty one.
     */
    private void checkBatchSizeAndLogLargeSize(ClientProtos.MultiRequest request) {
        int sum = 0;
        String firstRegionName = null;
        for (ClientProtos.RegionAction regionAction : request.getRegionActionList()) {
            if (sum == 0) {
                firstRegionName = org.apache.hadoop.hbase.util.Bytes.toStringBinary(regionAction.getRegion().getValue().toByteArray());
            }
            sum += regionAction.getActionCount();
        }
        // Example: threshold 5000 and counts 3000 + 2500 = 5500 produce one warning, and the
        // request still runs.
        if (sum > rowSizeWarnThreshold) {
            LOG.warn("Large batch operation detected (greater than " + rowSizeWarnThreshold + ") (HBASE-18023)." + " Requested Number of Rows: " + sum + " Client: " +
                    RpcServer.getRequestUserName().orElse(null) + "/" + RpcServer.getRemoteAddress().orElse(null) + " first region in multi=" + firstRegionName);
        }
    }

    @Override
    public ClientProtos.MultiResponse multi(RpcController rpcc, ClientProtos.MultiRequest request) throws ServiceException {
        checkBatchSizeAndLogLargeSize(request);
        // A null controller is tolerated; any non-HBaseRpcController type fails the cast.
        HBaseRpcController controller = (HBaseRpcController) rpcc;
        // The request's cell scanner is taken, then cleared on the controller, so the mutation
        // cells it carries are consumed here and cannot be sent back as response cells.
        CellScanner cellScanner = controller != null ? controller.cellScanner() : null;
        if (controller != null) {
            controller.setCellScanner(null);
        }
        List<CellScannable> cellsToReturn = null;

        ClientProtos.MultiResponse.Builder responseBuilder = ClientProtos.MultiResponse.newBuilder();
        // One builder is reused: it is cleared per region action and snapshotted by build() before
        // the next clear.
        ClientProtos.RegionActionResult.Builder regionActionResultBuilder = ClientProtos.RegionActionResult.newBuilder();

        // Null when not running inside an RPC server call; it is only used to count response
        // exception sizes.
        RpcCallContext context = (RpcCallContext) RpcServer.getCurrentCall().orElse(null);

        for (ClientProtos.RegionAction regionAction : request.getRegionActionList()) {
            // An atomic region action fails the whole call; region actions before it have already
            // run their batches by then.
            if (regionAction.hasAtomic() && regionAction.getAtomic()) {
                throw new UnsupportedOperationException("Atomic action unsupported ");
            }

            regionActionResultBuilder.clear();
            HBaseProtos.RegionSpecifier regionSpecifier = regionAction.getRegion();
            try {
                // Only the table is taken from the region name, so actions go to the table as a
                // whole; a malformed name fails the whole multi as ServiceException.
                byte[][] regionInfos = HRegionInfo.parseRegionName(regionSpecifier.getValue().toByteArray());
                TableName tb = TableName.valueOf(regionInfos[0]);
                cellsToReturn = doNonAtomicRegionMutation(tb, regionAction, cellScanner, regionActionResultBuilder, cellsToReturn, context);
            } catch (IOException e) {
                throw new ServiceException("Multi exception ", e);
            }

            responseBuilder.addRegionActionResult(regionActionResultBuilder.build());
        }

        if (cellsToReturn != null && !cellsToReturn.isEmpty() && controller != null) {
            controller.setCellScanner(CellUtil.createCellScanner(cellsToReturn));
        }

        return responseBuilder.build();
    }

    /**
     * Works in two phases: converts every action in request order, recording an exception entry at
     * once for any that cannot be converted, then runs the converted rows in one Table.batch and
     * appends one entry per row. Entries are therefore not in request order; clients match them by
     * index. Example: actions 0 Put, 1 old-style closest-row Get, 2 Get give rows [put, get] and
     * rowIndexes [0, 2], and the builder receives the exception for 1, then results for 0 and 2.
     */
    private List<CellScannable> doNonAtomicRegionMutation(TableName tb, ClientProtos.RegionAction actions, CellScanner cellScanner, ClientProtos.RegionActionResult.Builder builder,
                                                          List<CellScannable> cellsToReturn, RpcCallContext context) {
        ClientProtos.ResultOrException.Builder resultOrExceptionBuilder = ClientProtos.ResultOrException.newBuilder();
        List<Row> rows = new ArrayList<Row>();
        // Parallel to rows: the request index of each batched action.
        List<Integer> rowIndexes = new ArrayList<Integer>();
        for (ClientProtos.Action action : actions.getActionList()) {
            boolean hasResultOrException = false;
            resultOrExceptionBuilder.clear();
            try {
                Result r = null;
                if (action.hasGet()) {
                    ClientProtos.Get pbGet = action.getGet();
                    // UnknownProtocolException is an IOException, so this fails only this action,
                    // not the call.
                    if (pbGet.hasClosestRowBefore() && pbGet.getClosestRowBefore()) {
                        throw new UnknownProtocolException("Is this a pre-hbase-1.0.0 or asynchbase client? " + "Client is invoking getClosestRowBefore removed in hbase-2.0.0 replaced by reverse Scan.");
                    }
                    Get get = ProtobufUtil.toGet(pbGet);
                    rows.add(get);
                } else if (action.hasServiceCall()) {
                    // Not an IOException, so it escapes both this catch and multi's, failing the
                    // entire RPC.
                    throw new UnsupportedOperationException("Service call in multi unsupported !");
                } else if (action.hasMutation()) {
                    ClientProtos.MutationProto.MutationType type = action.getMutation().getMutateType();
                    switch (type) {
                        case APPEND:
                            // Mutation conversions read their cells from the shared request
                            // scanner, so actions must be converted in request order.
                            Append append = ProtobufUtil.toAppend(action.getMutation(), cellScanner);
                            rows.add(append);
                            break;
                        case INCREMENT:
                            Increment increment = ProtobufUtil.toIncrement(action.getMutation(), cellScanner);
                            rows.add(increment);
                            break;
                        case PUT:
                            Put put = ProtobufUtil.toPut(action.getMutation(), cellScanner);
                            rows.add(put);
                            break;
                        case DELETE:
                            Delete delete = ProtobufUtil.toDelete(action.getMutation(), cellScanner);
                            rows.add(delete);
                            break;
                        default:
                            throw new DoNotRetryIOException("Unsupported mutate type: " + type.name());
                    }
                } else {
                    throw new HBaseIOException("Unexpected Action type");
                }
                // Appended only after a successful conversion, which keeps rowIndexes the same
                // length as rows and aligned slot for slot.
                rowIndexes.add(action.getIndex());

            } catch (IOException ie) {
                hasResultOrException = true;
                HBaseProtos.NameBytesPair pair = ResponseConverter.buildException(ie);
                resultOrExceptionBuilder.setException(pair);
                // No call context exists outside an RPC server
                if (context != null) {
                    // Adds the serialized exception size to the current call's response-size
                    // accounting.
                    context.incrementResponseExceptionSize(pair.getSerializedSize());
                }
            }

            if (hasResultOrException) {
                // Propagate index.
                resultOrExceptionBuilder.setIndex(action.getIndex());
                builder.addResultOrException(resultOrExceptionBuilder.build());
            }
        }

        // Skips the batch when every action failed conversion or the region action was empty.
        if (!rows.isEmpty()) {
            // Table.batch fills slot i with the Result or Throwable for rows.get(i), so
            // rowIndexes.get(i) maps each slot back to its request index.
            Object[] results = new Object[rows.size()];
            try {
                connection.getTable(tb).batch(rows, results);
                for (int i = 0; i < rows.size(); i++) {
                    Object r = results[i];
                    if (r instanceof Throwable) {
                        Throwable throwable = (Throwable) r;
                        // A per-row failure is wrapped and encoded as an exception entry for that
                        // row's request index.
                        builder.addResultOrException(getResultOrException(new Exception("Action exception ", throwable), rowIndexes.get(i)));
                    } else {
                        Result result = (Result) r;
                        ClientProtos.Result pbResult = ProtobufUtil.toResult(result);
                        resultOrExceptionBuilder.clear();
                        resultOrExceptionBuilder.setResult(pbResult);
                        // The index here is the action's request index.
                        resultOrExceptionBuilder.setIndex(rowIndexes.get(i));
                        builder.addResultOrException(resultOrExceptionBuilder.build());
                    }
                }
            } catch (Exception e) {
                // When batch throws, each slot that already holds a Throwable reports its own
                // cause. A slot holding a Result reports that result; an empty slot reports the
                // batch exception.
                for (int i = 0; i < results.length; i++) {
                    Object r = results[i];
                    if (r instanceof Throwable) {
                        ((Throwable) r).printStackTrace();
                        builder.addResultOrException(getResultOrException(new Exception("Action exception ", (Throwable) r), rowIndexes.get(i)));
                    } else if (r instanceof Result) {
                        resultOrExceptionBuilder.clear();
                        resultOrExceptionBuilder.setResult(ProtobufUtil.toResult((Result) r));
                        builder.addResultOrException(getResultOrException(resultOrExceptionBuilder, rowIndexes.get(i)));
                    } else {
                        builder.addResultOrException(getResultOrException(e, rowIndexes.get(i)));
                    }
                }

            }
        }
        return cellsToReturn;
    }

    /**
     * buildActionResult encodes the exception into a builder, which the overload below stamps with
     * the index.
     */
    private static ClientProtos.ResultOrException getResultOrException(final Exception e, final int index) {
        return getResultOrException(ResponseConverter.buildActionResult(e), index);
    }

    /**
     * Mutates the given builder by setting the index before building it.
     */
    private static ClientProtos.ResultOrException getResultOrException(final ClientProtos.ResultOrException.Builder builder, final int index) {
        return builder.setIndex(index).build();
    }


}
