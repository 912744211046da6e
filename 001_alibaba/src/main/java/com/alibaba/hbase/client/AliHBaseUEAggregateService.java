/*
 * Answers HBase aggregation coprocessor calls (max, min, sum, row count and average) for one table
 * by turning each request into a Lindorm aggregate query run through the TableService.
 * toLindormAggregate rebuilds the client Scan, turns its row range and supported filters into one
 * Lindorm condition, and picks the family, a single qualifier and a data type derived from the
 * interpreter class name. The inner LindormAggregate then adds one aggregate function and executes
 * it. Each call decodes the single result through a ColumnInterpreter loaded by reflection and
 * wraps it in an AggregateResponse. An IOException is set on the controller and the callback still
 * runs with a null response.
 */
package com.alibaba.hbase.client;

import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.dml.Aggregate;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.ConditionList;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

import java.io.IOException;
import java.util.List;
import java.util.NavigableSet;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.hadoop.hbase.HBaseIOException;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.coprocessor.AggregationHelper;
import org.apache.hadoop.hbase.coprocessor.ColumnInterpreter;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.ByteArrayComparable;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.InclusiveStopFilter;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.AggregateProtos;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.shaded.protobuf.ResponseConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliHBaseUEAggregateService<T, S, P extends Message, Q extends Message, R extends Message> extends AggregateProtos.AggregateService {

  private static final Logger LOG = LoggerFactory.getLogger(AliHBaseUEAggregateService.class);
  /**
   * Source of the aggregate builder; every request starts its query from this service.
   */
  private TableService tableService;
  /**
   * Table that every aggregate query reads.
   */
  private String table;

  /**
   * Name of the row key column in range conditions; it matches the primary key name built by
   * getFirstPkSchema.
   */
  private static byte[] PK_COLUMN_NAME = "ROW".getBytes();
  /**
   * Result column name read back when a count runs without a qualifier.
   */
  private static byte[] COUNT_ALL = Bytes.toBytes("COUNT(*)");

  public AliHBaseUEAggregateService(TableService tableService, String table) {
    this.tableService = tableService;
    this.table = table;
  }

  /**
   * Each RPC builds its own LindormAggregate and runs exactly one function on it, so no query
   * state carries over between calls.
   */
  @Override
  public void getMax(RpcController controller, AggregateProtos.AggregateRequest request, RpcCallback<AggregateProtos.AggregateResponse> done) {
    AggregateProtos.AggregateResponse response = null;
    try {
      LindormAggregate lindormAggregate = toLindormAggregate(request);
      ColumnValue cv = lindormAggregate.max();
      ColumnInterpreter<T,S,P,Q,R> ci = constructColumnInterpreterFromRequest(request);
      // Max and min hand the raw binary of the result straight to the interpreter, as if it were a
      // stored cell of that column.
      byte[] value = cv.getBinary();
      // Wrapping the bytes in a KeyValue with an empty row lets the interpreter decode them
      // through the same getValue path it uses for real cells.
      T max = ci.getValue(lindormAggregate.getCfName(), lindormAggregate.getColName(),
          new KeyValue(HConstants.EMPTY_BYTE_ARRAY, lindormAggregate.getCfName(), lindormAggregate.getColName(), value));
      // The interpreter's proto form of the typed value is the only part this response carries.
      response = AggregateProtos.AggregateResponse.newBuilder().addFirstPart(
          ci.getProtoForCellType(max).toByteString()).build();
    } catch (IOException e) {
      ResponseConverter.setControllerException(controller, e);
    }
    if (done != null) {
      done.run(response);
    }
  }

  @Override
  public void getMin(RpcController controller, AggregateProtos.AggregateRequest request, RpcCallback<AggregateProtos.AggregateResponse> done) {
    AggregateProtos.AggregateResponse response = null;
    try {
      LindormAggregate lindormAggregate = toLindormAggregate(request);
      ColumnValue cv = lindormAggregate.min();
      ColumnInterpreter<T,S,P,Q,R> ci = constructColumnInterpreterFromRequest(request);
      // As in getMax, the result bytes are decoded as a stored cell value of the column.
      byte[] value = cv.getBinary();
      T min = ci.getValue(lindormAggregate.getCfName(), lindormAggregate.getColName(),
          new KeyValue(HConstants.EMPTY_BYTE_ARRAY, lindormAggregate.getCfName(), lindormAggregate.getColName(), value));
      response = AggregateProtos.AggregateResponse.newBuilder().addFirstPart(
          ci.getProtoForCellType(min).toByteString()).build();
    } catch (IOException e) {
      ResponseConverter.setControllerException(controller, e);
    }
    if (done != null) {
      done.run(response);
    }
  }

  @Override
  public void getSum(RpcController controller, AggregateProtos.AggregateRequest request, RpcCallback<AggregateProtos.AggregateResponse> done) {
    AggregateProtos.AggregateResponse response = null;
    try {
      LindormAggregate lindormAggregate = toLindormAggregate(request);
      ColumnValue cv = lindormAggregate.sum();
      ColumnInterpreter<T,S,P,Q,R> ci = constructColumnInterpreterFromRequest(request);
      // Unlike max and min, the bytes come from ElementConvertor.toValueBytes, which is given both
      // the result and the interpreter, rather than from getBinary.
      byte[] value = ElementConvertor.toValueBytes(cv, ci);
      T sum = ci.getValue(lindormAggregate.getCfName(), lindormAggregate.getColName(),
          new KeyValue(HConstants.EMPTY_BYTE_ARRAY, lindormAggregate.getCfName(), lindormAggregate.getColName(), value));
      response = AggregateProtos.AggregateResponse.newBuilder().addFirstPart(
          ci.getProtoForCellType(sum).toByteString()).build();
    } catch (IOException e) {
      ResponseConverter.setControllerException(controller, e);
    }
    if (done != null) {
      done.run(response);
    }
  }

  @Override
  public void getRowNum(RpcController controller, AggregateProtos.AggregateRequest request, RpcCallback<AggregateProtos.AggregateResponse> done) {
    AggregateProtos.AggregateResponse response = null;
    try {
      LindormAggregate lindormAggregate = toLindormAggregate(request);
      ColumnValue cv = lindormAggregate.count();
      // No interpreter is loaded for a count; the long count is encoded with Bytes.toBytes and
      // sent as the first part.
      response = AggregateProtos.AggregateResponse.newBuilder().addFirstPart(ByteString.copyFrom(Bytes.toBytes(cv.getLong()))).build();
    } catch (IOException e) {
      ExceptionUtils.getFullStackTrace(e);
      ResponseConverter.setControllerException(controller, e);
    }
    if (done != null) {
      done.run(response);
    }
  }

  @Override
  public void getAvg(RpcController controller, AggregateProtos.AggregateRequest request, RpcCallback<AggregateProtos.AggregateResponse> done) {
    AggregateProtos.AggregateResponse response = null;
    try {
      LindormAggregate lindormAggregate = toLindormAggregate(request);
      ColumnValue cv = lindormAggregate.avg();
      ColumnInterpreter<T,S,P,Q,R> ci = constructColumnInterpreterFromRequest(request);
      // As with sum, the result is re-encoded by ElementConvertor before the interpreter decodes
      // it.
      byte[] value = ElementConvertor.toValueBytes(cv, ci);
      T avg = ci.getValue(lindormAggregate.getCfName(), lindormAggregate.getColName(),
          new KeyValue(HConstants.EMPTY_BYTE_ARRAY, lindormAggregate.getCfName(), lindormAggregate.getColName(), value));
      AggregateProtos.AggregateResponse.Builder pair = AggregateProtos.AggregateResponse.newBuilder();
      pair.addFirstPart(ci.getProtoForCellType(avg).toByteString());
      // HBase aggregation clients treat the first part as a sum and the second as a row count and
      // divide them. A count of 1 makes that division return the average computed here unchanged,
      // for example 2.5 / 1 = 2.5.
      pair.setSecondPart(ByteString.copyFrom(Bytes.toBytes(1L)));
      response = pair.build();
    } catch (IOException e) {
      ResponseConverter.setControllerException(controller, e);
    }
    if (done != null) {
      done.run(response);
    }
  }

  /**
   * Std and median throw instead of reporting through the controller, so the callback is never run
   * for them.
   */
  @Override
  public void getStd(RpcController controller, AggregateProtos.AggregateRequest request, RpcCallback<AggregateProtos.AggregateResponse> done) {
    throw new UnsupportedOperationException("GetStd unsupported !");
  }

  @Override
  public void getMedian(RpcController controller, AggregateProtos.AggregateRequest request, RpcCallback<AggregateProtos.AggregateResponse> done) {
    throw new UnsupportedOperationException("GetMedian unsupported !");
  }

  /**
   * Builds the query in this order: rebuild the Scan, derive and attach its condition, then
   * resolve column names and the interpreter data type.
   */
  private LindormAggregate toLindormAggregate(AggregateProtos.AggregateRequest request) throws IOException {
    ClientProtos.Scan scan = request.getScan();
    Scan scanner = ProtobufUtil.toScan(scan);
    // Null when the scan has no filter and no start or stop row, in which case the query has no
    // where clause.
    Expression condition = convertRequestToCondition(scanner);
    Aggregate aggregate =  tableService.aggregate().from(table);
    if (condition != null) {
      aggregate.where(condition);
    }
    // Filtering is switched on for every query, whether or not a condition was attached.
    aggregate.allowFiltering(true);
    if (!request.hasScan()) {
      throw new UnsupportedOperationException("Scan is null !");
    }

    // deal with the column family name
    byte[] cfName = null;
    byte[] colName = null;
    // getFamilies is null when the scan names no family, which leaves both names null; count then
    // falls back to counting all rows.
    if (scanner.getFamilies() != null) {
      if (scanner.getFamilies().length > 1) {
        // Extra families are only logged; the first one is still used.
        LOG.warn("Only support one family in sum, max, min, avg");
      }
      cfName = scanner.getFamilies()[0];
      NavigableSet<byte[]> qualifiers = scanner.getFamilyMap().get(cfName);
      if (qualifiers != null && ! qualifiers.isEmpty()) {
        // Qualifier sets are kept in byte order, so this takes the lowest qualifier; with "b" and
        // "a" requested, "a" is chosen.
        colName = qualifiers.pollFirst();
      }
    }

    // deal with the interpreter datatype
    if (!request.hasInterpreterClassName()) {
      throw new UnsupportedOperationException("Must provide interpreter class");
    }
    // The interpreter class name is mapped to the Lindorm type passed to sum and avg.
    DataType interpreterDatype = ElementConvertor.toInterpreterDataType(request.getInterpreterClassName());

    return new LindormAggregate(cfName, colName, interpreterDatype, aggregate);
  }


  /**
   * ANDs the filter's condition with the row range. A forward scan from "a" to "m" gives ROW >= a
   * AND ROW < m. A reversed scan starts at its upper bound, so it gives ROW <= start AND ROW >
   * stop.
   */
  public Expression convertRequestToCondition(Scan scan) throws HBaseIOException {
    try {
      ConditionList conditionList = ConditionFactory.and();
      // Unsupported filters or versions throw UnsupportedOperationException here, before any
      // condition is built; that exception is not wrapped in HBaseIOException.
      checkAggregateSupport(scan);
      if (scan.hasFilter()) {
        conditionList.add(covertFilterToCondition(scan.getFilter(), scan.isReversed()));
      }
      Condition startRow = null;
      Condition stopRow = null;
      if (scan != null) {
        if (scan.getStartRow() != null && scan.getStartRow().length > 0) {
          startRow = ConditionFactory.compare(PK_COLUMN_NAME, scan.isReversed() ?
              ConditionFactory.CompareOp.LESS_OR_EQUAL : ConditionFactory.CompareOp.GREATER_OR_EQUAL, scan.getStartRow());
        }
        if (scan.getStopRow() != null && scan.getStopRow().length > 0) {
          stopRow = ConditionFactory.compare(PK_COLUMN_NAME, scan.isReversed() ?
              ConditionFactory.CompareOp.GREATER : ConditionFactory.CompareOp.LESS, scan.getStopRow());
        }
      }

      if (startRow != null) {
        // Each bound goes into the outer list inside its own and() list.
        conditionList.add(ConditionFactory.and(startRow));
      }
      if (stopRow != null) {
        conditionList.add(ConditionFactory.and(stopRow));
      }
      List<Expression> conditions = conditionList.getConditions();
      if (conditions == null || conditions.isEmpty()) {
        return null;
      }
      // A single condition is returned unwrapped, with no list around it; an empty list yields
      // null.
      return conditions.size() > 1 ? conditionList : conditions.get(0);
    } catch (LindormException e) {
      throw new HBaseIOException(e);
    }
  }

  /**
   * Recurses through nested FilterLists down to single filters; any LindormException is rethrown
   * as HBaseIOException.
   */
  public Condition covertFilterToCondition(Filter filter, boolean reversed) throws HBaseIOException {
    try {
      if (filter instanceof FilterList) {
        return generateConditionByFilterList((FilterList) filter, reversed);
      }
      return generateConditionBySingleFilter(filter, reversed);
    } catch (LindormException e) {
      throw new HBaseIOException(e);
    }
  }

  private Condition generateConditionByFilterList(FilterList filter, boolean reversed) throws HBaseIOException, LindormException {
    // MUST_PASS_ALL maps to AND and every other operator to OR, with each child converted
    // recursively.
    ConditionList conditionList =
        (filter.getOperator() == FilterList.Operator.MUST_PASS_ALL) ? ConditionFactory.and() : ConditionFactory.or();
    List<Filter> filters = filter.getFilters();
    for (Filter subFilter : filters) {
      conditionList.add(covertFilterToCondition(subFilter, reversed));
    }
    return conditionList;
  }

  /**
   * Only these three filter types convert; any other throws. checkAggregateSupport rejects the
   * same types earlier on the request path.
   */
  public Condition generateConditionBySingleFilter(Filter filter, boolean reversed) throws HBaseIOException, LindormException {
    if (filter instanceof RowFilter) {
      return generateCondition((RowFilter) filter);
    } else if (filter instanceof InclusiveStopFilter) {
      return generateCondition((InclusiveStopFilter) filter, reversed);
    } else if (filter instanceof SingleColumnValueFilter) {
      return generateCondition((SingleColumnValueFilter) filter);
    } else {
      throw new HBaseIOException("Unsupported filter [type: " + filter.toString() + "]");
    }
  }

  /**
   * The row key is compared as the first primary key column, with the comparator's bytes as the
   * operand.
   */
  private Condition generateCondition(RowFilter filter) throws HBaseIOException, LindormException {
    LColumn column = new LColumn(getFirstPkSchema(), 0);
    return generateCondition(column, filter.getOperator(), filter.getComparator());
  }

  private Condition generateCondition(LColumn column, CompareFilter.CompareOp operator, ByteArrayComparable comparator)
      throws HBaseIOException, LindormException {
    ConditionFactory.CompareOp compareOp = transformOp(operator);
    // The operand is the comparator's raw value, so the condition compares exact bytes.
    return ConditionFactory.compare(column.getFamilyName(), column.getColumnName(), compareOp, comparator.getValue());
  }

  /**
   * The stop row is inclusive. A forward scan keeps keys up to and including it, so stop "k" keeps
   * "k" but not "l". A reversed scan keeps keys from it upward.
   */
  private Condition generateCondition(InclusiveStopFilter filter, boolean reversed) throws LindormException {
    LColumn column = new LColumn(getFirstPkSchema(), 0);
    ConditionFactory.CompareOp op = !reversed ?
        ConditionFactory.CompareOp.LESS_OR_EQUAL : ConditionFactory.CompareOp.GREATER_OR_EQUAL;
    return ConditionFactory.compare(column.getFamilyName(), column.getColumnName(), op, filter.getStopRowKey());
  }

  private Condition generateCondition(SingleColumnValueFilter filter) throws HBaseIOException, LindormException {
    ByteArrayComparable comparator = filter.getComparator();
    ConditionFactory.CompareOp compareOp = transformOp(filter.getOperator());
    // The filter's family and qualifier become the compared column, with its comparator's bytes as
    // the operand.
    return ConditionFactory.compare(filter.getFamily(), filter.getQualifier(), compareOp, comparator.getValue());
  }

  /**
   * Models the HBase row key as one VARBINARY primary key named ROW; a new schema object is built
   * on each call.
   */
  public static PrimaryKeySchema getFirstPkSchema() {
    return new PrimaryKeySchema("ROW", DataType.VARBINARY);
  }

  /**
   * Maps the six comparison operators one to one; NO_OP or any other value throws
   * IllegalArgumentException.
   */
  public static ConditionFactory.CompareOp transformOp(CompareFilter.CompareOp operator) {
    switch (operator) {
      case LESS: return ConditionFactory.CompareOp.LESS;
      case LESS_OR_EQUAL: return ConditionFactory.CompareOp.LESS_OR_EQUAL;
      case EQUAL: return ConditionFactory.CompareOp.EQUAL;
      case NOT_EQUAL: return ConditionFactory.CompareOp.NOT_EQUAL;
      case GREATER_OR_EQUAL: return ConditionFactory.CompareOp.GREATER_OR_EQUAL;
      case GREATER: return ConditionFactory.CompareOp.GREATER;
      default:
        throw new IllegalArgumentException("Invalid compare operator " + operator);
    }
  }

  /**
   * A null scan passes. A scan that keeps the default single version passes, while
   * setMaxVersions(3) is rejected.
   */
  public static void checkAggregateSupport(Scan scan) {
    if (scan == null) {
      return;
    }
    if (scan.hasFilter()) {
      if(!checkSupportedFilters(scan.getFilter())) {
        throw new UnsupportedOperationException("Filter unsupported !");
      }
    }

    if (scan.getMaxVersions() > 1) {
      throw new UnsupportedOperationException("Versions unsupported ! current : " + scan.getMaxVersions());
    }
  }

  /**
   * A null filter is unsupported, so a FilterList holding a null fails. allMatch is true on an
   * empty stream, so an empty FilterList is accepted.
   */
  public static boolean checkSupportedFilters(Filter filter) {
    if (filter == null) {
      return false;
    }

    if (filter instanceof FilterList) {
      return ((FilterList)filter).getFilters().stream().allMatch(AliHBaseUEAggregateService::checkSupportedFilters);
    } else {
      // A condition compares plain bytes, so a row or value filter is supported only with a
      // BinaryComparator; a prefix, substring or regex comparator would match other rows.
      if (filter instanceof RowFilter) {
        return ((RowFilter) filter).getComparator() instanceof BinaryComparator;
      } else if (filter instanceof InclusiveStopFilter) {
        // An inclusive stop filter carries only a row key, so it converts to a plain range bound.
        return true;
      } else if (filter instanceof SingleColumnValueFilter) {
        return ((SingleColumnValueFilter) filter).getComparator() instanceof BinaryComparator;
      } else {
        return false;
      }
    }
  }

  /**
   * Instantiates the named class with its no-argument constructor. When interpreter-specific bytes
   * are present, they are parsed as the interpreter's third type parameter (index 2, the P
   * message) and passed to initialize. Class lookup, cast and parse failures all become
   * IOException, so the RPC methods report them through the controller.
   */
  @SuppressWarnings("unchecked")
  ColumnInterpreter<T, S, P, Q, R> constructColumnInterpreterFromRequest(AggregateProtos.AggregateRequest request)
      throws IOException {
    String className = request.getInterpreterClassName();
    try {
      Class<?> cls = Class.forName(className);
      ColumnInterpreter<T, S, P, Q, R> ci = (ColumnInterpreter<T, S, P, Q, R>) cls.newInstance();
      if (request.hasInterpreterSpecificBytes()) {
        ByteString b = request.getInterpreterSpecificBytes();
        P initMsg = (P) AggregationHelper.getParsedGenericInstance(ci.getClass(), 2, b);
        ci.initialize(initMsg);
      }
      return ci;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Holds the resolved family, qualifier, data type and query builder. Each aggregate method adds
   * one function aliased by the qualifier name, executes it, and reads the result back under that
   * alias. Functions accumulate on the same builder, so an instance serves one aggregate.
   */
  class LindormAggregate {
    private byte[] cfName;
    private byte[] colName;
    private DataType interpreterDatype;
    private Aggregate aggregate;

    public LindormAggregate(byte[] cfName, byte[] colName, DataType interpreterDatype, Aggregate aggregate) {
      this.cfName = cfName;
      this.colName = colName;
      this.interpreterDatype = interpreterDatype;
      this.aggregate = aggregate;
    }

    public byte[] getCfName() {
      return cfName;
    }

    public byte[] getColName() {
      return colName;
    }

    public DataType getInterpreterDatype() {
      return interpreterDatype;
    }

    public Aggregate getAggregate() {
      return aggregate;
    }

    public ColumnValue sum() throws LindormException {
      String colStrName = Bytes.toString(colName);
      // The alias equals the column name, which is why the result is read back with colName.
      aggregate.sumAs(Bytes.toString(cfName), colStrName, colStrName, interpreterDatype);
      Row row = aggregate.execute();
      return row.getColumnValue(colName);
    }

    public ColumnValue max() throws LindormException {
      String colStrName = Bytes.toString(colName);
      // Unlike sum and avg, max and min are not given the interpreter data type.
      aggregate.maxAs(Bytes.toString(cfName), colStrName, colStrName);
      Row row = aggregate.execute();
      return row.getColumnValue(colName);
    }

    public ColumnValue min() throws LindormException {
      String colStrName = Bytes.toString(colName);
      aggregate.minAs(Bytes.toString(cfName), colStrName, colStrName);
      Row row = aggregate.execute();
      return row.getColumnValue(colName);
    }

    public ColumnValue avg() throws LindormException {
      String colStrName = Bytes.toString(colName);
      aggregate.avgAs(Bytes.toString(cfName), colStrName, colStrName, interpreterDatype);
      Row row = aggregate.execute();
      return row.getColumnValue(colName);
    }

    public ColumnValue count() throws LindormException {
      // Without a qualifier every row is counted and the result appears under COUNT(*). With a
      // qualifier the count is taken by that column and aliased by its name.
      if (colName == null) {
        aggregate.count();
      } else {
        String colStrName = Bytes.toString(colName);
        aggregate.countAs(Bytes.toString(cfName), colStrName, colStrName);
      }

      Row row = aggregate.execute();
      if (colName == null) {
        return row.getColumnValue(COUNT_ALL);
      } else {
        return row.getColumnValue(colName);
      }
    }
  }
}
