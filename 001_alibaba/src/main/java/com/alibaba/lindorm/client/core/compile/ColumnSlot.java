/*
 * ColumnSlot holds the set of values one column may take under a compiled condition. That set is
 * one of five forms: an interval, points excluded from that interval, an IN point set, LIKE-style
 * similarity patterns, or a marker that the column does not exist. The static create methods turn
 * comparison, IN, NOT EXIST, LIKE and NOT LIKE expressions into slots, and intersect combines two
 * slots for the same column under AND. While intersecting, it prunes exclusions and IN points
 * against the range and tests patterns once only discrete values remain. toExpression rebuilds a
 * condition tree from a slot, and HBase numeric columns take a separate path through
 * HBaseNumericInterval, whose positive and negative parts are emitted as separate conditions.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.expression.ComparisonExpression;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.InExpression;
import com.alibaba.lindorm.client.core.expression.LikeExpression;
import com.alibaba.lindorm.client.core.expression.NotExistExpression;
import com.alibaba.lindorm.client.core.expression.NotLikeExpression;
import com.alibaba.lindorm.client.core.expression.SimilarityExpression;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.dml.ConditionList;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Value range of a single column condition: an interval, excluded points,
 * points of an IN expression and similarity patterns.
 */
public class ColumnSlot {

  /**
   * Column all values belong to; intersect keeps this slot's column and never compares it with the
   * other slot's column.
   */
  protected final LColumn            column;
  /**
   * Allowed range; null for a null-value slot, an IN slot or a does-not-exist slot, and
   * EMPTY_RANGE for a slot no value can satisfy.
   */
  private final Interval             interval;
  /**
   * Points removed from the interval; null rather than an empty set when there are none.
   */
  private final SortedSet<Point>     exclusions;
  private final SortedSet<Point>     inPoints; // points of an IN expression
  /**
   * Patterns that a value must all match, since matchSimilarities fails on the first pattern that
   * does not match.
   */
  private final Set<SimilarityExpression> similarities;
  /**
   * True only when built by the single-argument constructor, where every other field is left null.
   */
  private final boolean              doesNotExist;
  /**
   * Lazily computed hash; 0 means not yet computed, so a real hash of 0 is recomputed on every
   * call.
   */
  private int                        hashCode;
  /**
   * Decides whether toExpression uses the positive/negative split; only the three-argument
   * constructor sets it from the interval's class, the others leave it false unless the setter is
   * called.
   */
  private boolean                    isHBaseNumericTypeColumn = false;

  /**
   * Every create path that may carry an HBaseNumericInterval goes through this constructor so the
   * numeric flag matches the interval type.
   */
  ColumnSlot(LColumn column, Interval interval, SortedSet<Point> exclusions) {
    this(column, interval, exclusions, (Set<SimilarityExpression>) null, null);
    if (interval instanceof HBaseNumericInterval) {
      isHBaseNumericTypeColumn = true;
    }
  }

  private ColumnSlot(LColumn column, Interval interval, SortedSet<Point> exclusions, Set<SimilarityExpression> similarities) {
    this(column, interval, exclusions, similarities, null);
  }


  /**
   * Stores the given sets by reference, so later changes to them (such as collectExclusions or
   * matchSimilarities removing points) are visible through this slot.
   */
  private ColumnSlot(LColumn column, Interval interval, SortedSet<Point> exclusions,
                     Set<SimilarityExpression> similarities, SortedSet<Point> inPoints) {
    this.column = column;
    this.interval = interval;
    this.exclusions = exclusions;
    this.doesNotExist = false;
    this.similarities = similarities;
    this.inPoints = inPoints;
  }

  /**
   * Create key slot that points to a non-existent KV column
   */
  private ColumnSlot(LColumn column) {
    this.column = column;
    this.interval = null;
    this.exclusions = null;
    this.doesNotExist = true;
    this.similarities = null;
    this.inPoints = null;
  }

  public static ColumnSlot create(LColumn column, Interval interval) {
    return new ColumnSlot(column, interval, null);
  }

  /**
   * The caller's exclusions set is trimmed in place, and interval must be non-null whenever
   * exclusions is; e.g. interval [5,10] with exclusions {3,7} keeps only {7}.
   */
  public static ColumnSlot create(LColumn column, Interval interval, SortedSet<Point> exclusions) {
    // Remove from exclusions any values that are outside the key range
    if (exclusions != null) {
      Iterator<Point> iterator = exclusions.iterator();
      while (iterator.hasNext()) {
        if (!interval.contains(iterator.next().value)) {
          iterator.remove();
        }
      }
    }
    return new ColumnSlot(column, interval, exclusions);
  }

  /**
   * Same trimming as the three-argument create, but this path keeps similarities and does not set
   * the HBase numeric flag.
   */
  public static ColumnSlot create(LColumn column, Interval interval, SortedSet<Point> exclusions,
                                  Set<SimilarityExpression> similarities) {
    // Remove from exclusions any values that are outside the key range
    if (exclusions != null) {
      Iterator<Point> iterator = exclusions.iterator();
      while (iterator.hasNext()) {
        if (!interval.contains(iterator.next().value)) {
          iterator.remove();
        }
      }
    }
    return new ColumnSlot(column, interval, exclusions, similarities);
  }

  public static ColumnSlot create(LColumn column, ComparisonExpression expression) throws IllegalDataException, IllegalRequestException {
    // The operator is first adjusted for the column's sort order, and the adjusted operator both
    // evaluates the value and picks the interval shape.
    CompareOp op = CompilerUtils.transformCompareOp(column.getSortOrder(), expression.getOp());
    byte[] value = evaluate(column, op, expression);
    // HBase numeric types get their interval and exclusions from HBaseNumericTypeColumnSlotUtil
    // instead of createIntervalAndExclusions.
    if (DataTypeUtils.isHBaseNumericType(column.getDataType())) {
      Pair<HBaseNumericInterval, SortedSet<Point>> valuePair = HBaseNumericTypeColumnSlotUtil.createHBaseNumericalTypeInterval(column.getDataType(), value, op);
      return new ColumnSlot(column, valuePair.getFirst(), valuePair.getSecond());
    }

    Pair<Interval, SortedSet<Point>> valuePair = createIntervalAndExclusions(value, op);
    return new ColumnSlot(column, valuePair.getFirst(), valuePair.getSecond(), null);
  }

  public static ColumnSlot create(LColumn column, InExpression expression) throws LindormException {
    // Each IN value is encoded to bytes and added to a TreeSet, so duplicates collapse and the
    // points end up in bytewise order.
    SortedSet<Point> valueInterval = new TreeSet<ColumnSlot.Point>();
    for (Object val : expression.getValues()) {
      byte[] value = LDataType.toBytes(column, val, expression.getLDataType());
      Point point = new Point(value);
      valueInterval.add(point);
    }

    // A null interval with a non-null point set marks an IN slot; an empty value list still yields
    // a non-null, empty set.
    return new ColumnSlot(column, null, null, null, valueInterval);
  }

  /**
   * Maps one operator and encoded value to an interval plus optional exclusions, e.g. GREATER v
   * gives (v, unbound) and NOT_EQUAL v gives the whole range with {v} excluded. Operators not
   * listed return (null, null).
   */
  public static Pair<Interval, SortedSet<Point>> createIntervalAndExclusions(byte[] value, CompareOp op) {
    Interval interval = null;
    SortedSet<ColumnSlot.Point> exclusions = null;

    switch (op) {
      case NOT_EQUAL:
        interval = Interval.EVERYTHING_RANGE;
        exclusions = new TreeSet<ColumnSlot.Point>();
        exclusions.add(new Point(value));
        break;
      case EQUAL:
        interval = Interval.create(value, true, value, true);
        break;
      case LESS:
        interval = Interval.create(Interval.UNBOUND, false, value, false);
        break;
      case LESS_OR_EQUAL:
        interval = Interval.create(Interval.UNBOUND, false, value, true);
        break;
      case GREATER:
        interval = Interval.create(value, false, Interval.UNBOUND, false);
        break;
      case GREATER_OR_EQUAL:
        interval = Interval.create(value, true, Interval.UNBOUND, false);
        break;
      case IS:
        // IS with a null value leaves the interval null, which isNullValue and intersect read as
        // the null-value slot.
        interval = value == null ? null : Interval.create(value, true, value, true);
        break;
      case IS_NOT:
        interval = Interval.EVERYTHING_RANGE;
        // IS_NOT with a null value yields the whole range without exclusions, the shape
        // isNotNullValue recognises.
        if (value != null) {
          exclusions = new TreeSet<ColumnSlot.Point>();
          exclusions.add(new Point(value));
        }
        break;
      default:
        break;
    }

    return Pair.newPair(interval, exclusions);
  }

  private static byte[] evaluate(LColumn column, CompareOp op, ComparisonExpression expression)
                                                                                               throws IllegalDataException {
    // Returns null only when the right-hand side is null, the column is a primary key that does
    // not store nulls, and the operator is a null-value operator; otherwise the right-hand side is
    // encoded for the column.
    if ((expression.getValue() == null) && column.isPrimaryKey() && !column.isStoreNull() && CompareOp.isNullValueOp(op)) {
      return null;
    }
    return expression.evaluateRHS(column);
  }

  public static ColumnSlot create(LColumn column, NotExistExpression expression) {
    return new ColumnSlot(column);
  }

  public static ColumnSlot create(LColumn column, LikeExpression expression) throws LindormException {
    Set<SimilarityExpression> similarities = null;
    // With wildcards the pattern is kept as a similarity to test later; either way the prefix
    // interval narrows the range.
    if (expression.containsWildcards()) {
      similarities = new HashSet<SimilarityExpression>();
      similarities.add(expression);
    }

    return new ColumnSlot(column, expression.getPrefix(column), null, similarities);
  }

  /**
   * Without wildcards the pattern's literal value becomes an exclusion;
   * otherwise the pattern is kept as a similarity over the whole range.
   */
  public static ColumnSlot create(LColumn column, NotLikeExpression expression) throws LindormException {
    Set<SimilarityExpression> similarities = null;
    if (expression.containsWildcards()) {
      similarities = new HashSet<SimilarityExpression>();
      similarities.add(expression);
    }

    // Without wildcards the prefix's lower bound is the literal value, which becomes the single
    // excluded point over the whole range.
    Interval prefix = expression.getPrefix(column);
    if (similarities == null) {
      SortedSet<ColumnSlot.Point> exclusions = new TreeSet<ColumnSlot.Point>();
      exclusions.add(new ColumnSlot.Point(prefix.getLower()));
      return new ColumnSlot(column, Interval.EVERYTHING_RANGE, exclusions, null);
    } else {
      return new ColumnSlot(column, Interval.EVERYTHING_RANGE, null, similarities);
    }
  }

  public SortedSet<Point> getInPoints() {
    return inPoints;
  }

  private boolean isMultiValue() {
    return inPoints != null;
  }

  /**
   * Intersects two slots for the same column. Does-not-exist and null-value slots only combine
   * with their own kind. Otherwise, depending on whether each side is an IN set or a range, it
   * intersects points, intersects intervals, or filters IN points by the range. Exclusions and
   * similarities are then applied to the result. A single surviving point is turned into an
   * equality interval.
   */
  public ColumnSlot intersect(ColumnSlot otherColumnSlot) throws LindormException {
    // Two does-not-exist slots stay does-not-exist; one on its own against any other slot gives an
    // empty range.
    if (doesNotExist || otherColumnSlot.doesNotExist) {
      return doesNotExist && otherColumnSlot.doesNotExist ? new ColumnSlot(column) : new ColumnSlot(column, Interval.EMPTY_RANGE,
        null);
    }

    // null value slots only intersect with each other
    if (isNullValue() || otherColumnSlot.isNullValue()) {
      return isNullValue() && otherColumnSlot.isNullValue() ? new ColumnSlot(column) : new ColumnSlot(column, Interval.EMPTY_RANGE,
        null);
    }

    Interval result = null;
    SortedSet<Point> allInPoints = null;
    // Similarities are unioned into a fresh set, so neither operand's own set is changed.
    Set<SimilarityExpression> similarities = hasSimilarities() ? new HashSet<SimilarityExpression>(this.similarities) : null;
    if (otherColumnSlot.hasSimilarities()) {
      if (similarities == null) {
        similarities = new HashSet<SimilarityExpression>(otherColumnSlot.similarities);
      } else {
        similarities.addAll(otherColumnSlot.similarities);
      }
    }

    // IN against IN keeps common points, e.g. {1,2,3} and {2,5} leave {2}, which then becomes the
    // single-value interval [2,2].
    if (isMultiValue() && otherColumnSlot.isMultiValue()) {
      // in-in
      SortedSet<Point> resultInPoints = new TreeSet<Point>();
      for (Point res : inPoints) {
        if (otherColumnSlot.inPoints.contains(res)) {
          resultInPoints.add(res);
        }
      }

      if (resultInPoints.isEmpty()) {
        return new ColumnSlot(column, Interval.EMPTY_RANGE, null);
      } else if (resultInPoints.size() == 1) {
        result = Interval.create(resultInPoints.first().value); // convert in to =
        resultInPoints = null;
      }

      // Non-null only when two or more points survive, in which case result stays null.
      allInPoints = resultInPoints;
    } else if (!isMultiValue() && !otherColumnSlot.isMultiValue()) {
      // range-range
      result = interval.intersect(otherColumnSlot.interval, column);
    } else {
      // retrieve the in set of one slot and the range of the other
      SortedSet<Point> inPoints = isMultiValue() ? this.inPoints : otherColumnSlot.inPoints;
      // In the mixed case one side supplies points and the other its interval, e.g. {1,5,9}
      // against [4, unbound) keeps {5,9} as IN, while against [8, unbound) only 9 survives and
      // becomes = 9.
      Interval interval = isMultiValue() ? otherColumnSlot.interval : this.interval;

      // collect values of in set based on range
      Pair<Boolean, SortedSet<Point>> intersectResult = collectInPointsWithInterval(interval, inPoints);
      // collectInPointsWithInterval only reports false when no point lies inside the range, so the
      // empty case is decided here.
      if (!intersectResult.getFirst()) {
        return new ColumnSlot(column, Interval.EMPTY_RANGE, null);
      } else if (intersectResult.getSecond().size() == 1) {
        result = Interval.create(intersectResult.getSecond().first().value); // convert single in to = 
      } else {
        allInPoints = intersectResult.getSecond();
      }
    }

    // Intersect exclusions and similarity test
    SortedSet<Point> allExclusions = new TreeSet<Point>();
    // Both slots' exclusions are merged. A false result means an exclusion hit a single-value
    // interval, e.g. = 7 with != 7, so the result is empty, using the empty constant of this
    // slot's interval class.
    if (!collectExclusions(allExclusions, result, allInPoints, exclusions) || !collectExclusions(allExclusions, result, allInPoints, otherColumnSlot.exclusions)) {
      if (this.interval instanceof HBaseNumericInterval) {
        return new ColumnSlot(column, HBaseNumericInterval.EMPTY_RANGE, null);
      } else {
        return new ColumnSlot(column, Interval.EMPTY_RANGE, null);
      }
    }

    // if all is point or single-value range, will test similarities
    if (similarities != null && (allInPoints != null || result.isSingleValue())) {
      // Once only discrete values remain, the patterns are checked directly: a single value must
      // match every pattern, and IN points that fail are removed. After that the patterns are
      // dropped because they have been applied.
      if (!matchSimilarities(result, allInPoints, similarities)) {
        return new ColumnSlot(column, Interval.EMPTY_RANGE, null, null);
      } else {
        similarities = null;
      }
    }
    // Reached when exclusions or pattern filtering removed every IN point.
    if (result == null && allInPoints != null && allInPoints.isEmpty()) {
      return new ColumnSlot(column, Interval.EMPTY_RANGE, null);
    }
    // Empty exclusion or point sets are stored as null. Similarities are only kept alongside a
    // non-null, non-empty interval.
    return new ColumnSlot(column, result, allExclusions.size() > 0 ? allExclusions : null, ((result != null) && !result.equals(Interval.EMPTY_RANGE)) ? similarities : null,
      ((allInPoints != null) && !allInPoints.isEmpty()) ? allInPoints : null);
  }

  /**
   * For a single value this returns the match result; for IN points it removes non-matching points
   * in place and always returns true, leaving the empty-set check to the caller.
   */
  private boolean matchSimilarities(Interval singleValue, SortedSet<Point> inPoints, Set<SimilarityExpression> similarities)
                                                                                                                            throws LindormException {
    if (singleValue != null) {
      return matchSimilarities(similarities, column, singleValue.getLower());
    }

    // drop the in points that do not match
    Iterator<Point> iterator = inPoints.iterator();
    while (iterator.hasNext()) {
      if (!matchSimilarities(similarities, column, iterator.next().getValue())) {
        iterator.remove();
      }
    }
    return true;
  }

  /**
   * Adds exclusions that fall inside a multi-value interval to allExclusions and returns false if
   * one falls inside a single-value interval. Against an IN set, excluded points are removed from
   * the set itself, so no separate exclusions are kept.
   */
  private boolean collectExclusions(SortedSet<Point> allExclusions, Interval interval, SortedSet<Point> inPoints,
                                    SortedSet<Point> exclusions) {
    if (exclusions == null) {
      return true;
    }

    // visit exclusions for interval
    if (interval != null) {
      for (Point exclusion : exclusions) {
        if (interval.contains(exclusion.value)) {
          if (interval.isSingleValue()) {
            return false;
          } else {
            allExclusions.add(exclusion);
          }
        }
      }
    }

    // visit exclusions for in set
    if (inPoints != null) {
      for (Point exclusion : exclusions) {
        if (inPoints.contains(exclusion)) {
          inPoints.remove(exclusion);
        }
      }

      // excluded points were removed from the in set directly
      allExclusions.clear();
    }
    return true;
  }

  /**
   * Returns null when there are no points, (false, null) when none lie in the interval, and (true,
   * points inside) otherwise; the input set is not modified.
   */
  private Pair<Boolean, SortedSet<Point>> collectInPointsWithInterval(Interval interval, SortedSet<Point> inPoints) {
    if (inPoints == null) {
      return null;
    }

    SortedSet<Point> result = new TreeSet<Point>();
    for (Point inItem : inPoints) {
      if (interval.contains(inItem.value)) {
        result.add(inItem);
      }
    }

    return result.isEmpty() ? new Pair<Boolean, SortedSet<Point>>(false, null) : new Pair<Boolean, SortedSet<Point>>(true,
      result);
  }

  /**
   * The bytes are decoded for the column, and only byte-array and String values can be matched;
   * any other decoded type throws.
   */
  private boolean matchSimilarities(Set<SimilarityExpression> similarities, LColumn meta, byte[] value)
                                                                                                       throws LindormException {
    Object object = LDataType.toObject(meta, value);
    if (object instanceof byte[]) {
      for (SimilarityExpression expression : similarities) {
        if (!expression.match((byte[]) object)) { // bytes sim
          return false;
        }
      }
    } else if (object instanceof String) {
      for (SimilarityExpression expression : similarities) {
        if (!expression.match((String) object)) { // string sim
          return false;
        }
      }
    } else {
      throw new LindormException("match value with invalid type, type=" + object.getClass());
    }
    return true;
  }

  /**
   * The assert only runs with assertions enabled, so callers must make sure the slot has an
   * interval.
   */
  public boolean isIntervalSingleValue() {
    assert (this.interval != null);
    return this.interval.isSingleValue();
  }

  /**
   * A does-not-exist slot is never reported empty, even though it holds no interval.
   */
  public boolean isEmpty() {
    return !doesNotExist && ((interval != null) && interval.equals(Interval.EMPTY_RANGE));
  }

  // existing column without interval, in points or similarities
  public boolean isNullValue() {
    return !doesNotExist && interval == null && inPoints == null && similarities == null;
  }

  // whole range without exclusions or similarities
  public boolean isNotNullValue() {
    // Compares against the EVERYTHING_RANGE constant of the interval's own class, so HBase numeric
    // slots are recognised too.
    if (interval instanceof HBaseNumericInterval) {
      return !doesNotExist && interval != null && interval.equals(HBaseNumericInterval.EVERYTHING_RANGE) && exclusions == null
             && similarities == null;
    } else {
      return !doesNotExist && interval != null && interval.equals(Interval.EVERYTHING_RANGE) && exclusions == null
             && similarities == null;
    }
  }

  public boolean doesNotExist() {
    return doesNotExist;
  }

  public boolean hasSimilarities() {
    return similarities != null;
  }

  /**
   * Builds the column name followed by one of: not exist, an IN list, is null, = or is for a
   * single value, in () for empty, is not null, or the interval's own text.
   */
  private String toReadableString(LColumn column, Interval interval) throws IllegalDataException, IllegalRequestException {
    StringBuilder readable = new StringBuilder();
    readable.append(Bytes.toString(column.getColumnName()));
    if (doesNotExist) {
      readable.append(" not exist");
      return readable.toString();
    }

    if (inPoints != null && !inPoints.isEmpty()) {
      readable.append(" in ");
      readable.append("(");
      for (Point res : inPoints) {
        readable.append(LDataType.toObject(column, res.getValue()) + ",");
      }
      // Drops the trailing comma left after the last IN point.
      readable.setLength(readable.length() - 1);
      readable.append(")");
    }

    if (interval == null) {
      if (inPoints == null) {
        readable.append(" is null");
      }
      return readable.toString();
    }

    if (interval.isSingleValue()) {
      Object value = LDataType.toObject(column, interval.getLower());
      // A single value that decodes to null is shown as is null rather than = null.
      readable.append(value == null ? " is " : " = ");
      readable.append(value);
    } else if (interval.equals(Interval.EMPTY_RANGE)) {
      readable.append(" in ");
      readable.append("()");
    } else if (interval.equals(Interval.EVERYTHING_RANGE) && exclusions == null) {
      readable.append(" is not null");
    } else {
      readable.append(" in ");
      readable.append(interval.toString(column));
    }
    return readable.toString();
  }

  @Override
  public String toString() {
    // Exclusions and similarities are appended as extra AND terms; decoding exceptions are caught,
    // so the text may stop part way.
    StringBuilder builder = new StringBuilder();
    try {
      builder.append("(");
      builder.append(toReadableString(column, interval));
      if (exclusions != null) {
        for (Point exclusion : exclusions) {
          builder.append(" AND (");
          builder.append(Bytes.toString(column.getColumnName()));
          builder.append(" != ");
          builder.append(LDataType.toObject(column, exclusion.value));
          builder.append(")");
        }
      }
      if (similarities != null) {
        for (SimilarityExpression expression : similarities) {
          builder.append(" AND (");
          builder.append(expression.toString());
          builder.append(")");
        }
      }
      builder.append(")");
    } catch (IllegalDataException e) {
    } catch (IllegalRequestException e) {
    }
    return builder.toString();
  }

  public LColumn getColumn() {
    return column;
  }

  public Interval getInterval() {
    return interval;
  }

  public boolean isHBaseNumericTypeColumn() {
    return isHBaseNumericTypeColumn;
  }

  public void setHBaseNumericTypeColumn(boolean isHBaseNumericTypeColumn) {
    this.isHBaseNumericTypeColumn = isHBaseNumericTypeColumn;
  }

  public SortedSet<Point> getExclusions() {
    return exclusions;
  }

  public Set<SimilarityExpression> getSimilarities() {
    return similarities;
  }

  /**
   * Checks run in this order: does not exist, null, not null, IN, single value, then range. IN
   * points become an OR of equalities, and a range becomes bound comparisons plus one inequality
   * per exclusion plus each similarity, all ANDed.
   */
  public Expression toExpression() throws LindormException {
    ConditionList andExpression = ConditionFactory.and();
    if (doesNotExist) {
      andExpression.add(new NotExistExpression(column));
    } else if (isNullValue()) {
      andExpression.add(new ComparisonExpression(column, CompareOp.IS, null));
    } else if (isNotNullValue()) {
      andExpression.add(new ComparisonExpression(column, CompareOp.IS_NOT, null));
    } else if (isMultiValue()) {
      ConditionList orExpression = ConditionFactory.or();
      for (Point rhs : inPoints) {
        orExpression.add(new ComparisonExpression(column, CompareOp.EQUAL, rhs.getValue()));
      }
      andExpression.add(orExpression);
    } else if (interval.isSingleValue()) {
      byte[] singleValue = interval.getSingleValue();
      Object value = LDataType.toObject(column, singleValue);
      if (value == null) {
        andExpression.add(new ComparisonExpression(column, CompareOp.IS, null));
      } else {
        andExpression.add(new ComparisonExpression(column, CompareOp.EQUAL, singleValue));
      }
    } else {
      // The range is compared by reference with the EVERYTHING_RANGE constants, so no bound
      // comparison is added when the slot already holds that constant.
      if (isHBaseNumericTypeColumn && interval != HBaseNumericInterval.EVERYTHING_RANGE) {
        addComparisionExpressionByHBaseNumericTypeInterval(andExpression);
      } else if (!isHBaseNumericTypeColumn && interval != Interval.EVERYTHING_RANGE) {
        addComparisionExpressionByInterval(andExpression);
      }
      if (exclusions != null) {
        for (Point exclusion : exclusions) {
          // Exclusions that encode a null value use IS_NOT instead of NOT_EQUAL.
          if (SchemaUtils.isNullValueBytes(column, exclusion.getValue(), column.getSortOrder())) {
            andExpression.add(new ComparisonExpression(column, CompareOp.IS_NOT, exclusion.getValue()));
          } else {
            andExpression.add(new ComparisonExpression(column, CompareOp.NOT_EQUAL, exclusion.getValue()));
          }
        }
      }
      if (similarities != null) {
        for (SimilarityExpression expression : similarities) {
          // Each similarity is rebound to this slot's column and its compiled state reset before
          // being added to the new tree.
          expression.setColumn(column);
          expression.resetCompiledStatus();
          andExpression.add(expression);
        }
      }
    }
    // A single condition is returned on its own rather than wrapped in an AND list.
    return andExpression.getConditions().size() > 1 ? andExpression : (Expression) andExpression.getConditions().get(0);
  }

  /**
   * Unbound sides are skipped and a bounded interval adds two conditions, upper then lower, e.g.
   * [3,8) gives < 8 and >= 3, each adjusted for sort order.
   */
  private ConditionList addComparisionExpressionByInterval(ConditionList andExpression) throws IllegalRequestException,
                                                                                       IllegalDataException {
    if (interval.isLowerUnbound()) {
      andExpression.add(new ComparisonExpression(column, getComparisonExpressionOp(column, CompareOp.LESS,
        interval.isUpperInclusive()), interval.getUpper()));
    } else if (interval.isUpperUnbound()) {
      andExpression.add(new ComparisonExpression(column, getComparisonExpressionOp(column, CompareOp.GREATER,
        interval.isLowerInclusive()), interval.getLower()));
    } else {
      andExpression.add(new ComparisonExpression(column, getComparisonExpressionOp(column, CompareOp.LESS,
        interval.isUpperInclusive()), interval.getUpper()));
      andExpression.add(new ComparisonExpression(column, getComparisonExpressionOp(column, CompareOp.GREATER,
        interval.isLowerInclusive()), interval.getLower()));
    }
    return andExpression;
  }
  
  /**
   * Each non-empty part of the HBase numeric interval becomes one comparison or an AND of two. The
   * parts are ORed together, and the OR is unwrapped when only one part exists.
   */
  private ConditionList addComparisionExpressionByHBaseNumericTypeInterval(
      ConditionList andExpression) throws IllegalDataException, IllegalRequestException {
    ConditionList or = ConditionFactory.or();
    HBaseNumericInterval hbaseNumericInterval = (HBaseNumericInterval)interval;
    //positive part
    Interval positiveInterval = hbaseNumericInterval.getPositiveInterval();
    if (!positiveInterval.equals(Interval.EMPTY_RANGE)) {
      if (positiveInterval.isLowerUnbound()) {
        or.add(new ComparisonExpression(column, getComparisonExpressionOp(column,
          CompareOp.LESS, positiveInterval.isUpperInclusive()),
           positiveInterval.getUpper()));
      } else if (positiveInterval.isUpperUnbound()) {
        or.add(new ComparisonExpression(column, getComparisonExpressionOp(column,
            CompareOp.GREATER, positiveInterval.isLowerInclusive()),
            positiveInterval.getLower()));
      } else {
        ConditionList and = ConditionFactory.and();
        and.add(new ComparisonExpression(column, getComparisonExpressionOp(column,
            CompareOp.LESS, positiveInterval.isUpperInclusive()),
            positiveInterval.getUpper()));
        and.add(new ComparisonExpression(column, getComparisonExpressionOp(column,
            CompareOp.GREATER, positiveInterval.isLowerInclusive()),
            positiveInterval.getLower()));
        or.add(and);
      }
    }
    
    //negative part
    Interval negativeInterval = hbaseNumericInterval.getNegativeInterval();
    if (!negativeInterval.equals(Interval.EMPTY_RANGE)) {
      if (negativeInterval.isLowerUnbound()) {
        or.add(new ComparisonExpression(column, getComparisonExpressionOp(column,
          CompareOp.LESS, negativeInterval.isUpperInclusive()),
           negativeInterval.getUpper()));
      } else if (negativeInterval.isUpperUnbound()) {
        or.add(new ComparisonExpression(column, getComparisonExpressionOp(column,
            CompareOp.GREATER, negativeInterval.isLowerInclusive()),
            negativeInterval.getLower()));
      } else {
        ConditionList and = ConditionFactory.and();
        and.add(new ComparisonExpression(column, getComparisonExpressionOp(column,
            CompareOp.LESS, negativeInterval.isUpperInclusive()),
            negativeInterval.getUpper()));
        and.add(new ComparisonExpression(column, getComparisonExpressionOp(column,
            CompareOp.GREATER, negativeInterval.isLowerInclusive()),
            negativeInterval.getLower()));
        or.add(and);
      }
    }
    
    if (or.getConditions().size() == 1) {
      andExpression.add((Expression)or.getConditions().get(0));
    } else {
      andExpression.add(or);
    }      
    return andExpression;
  }

  /**
   * An inclusive bound turns LESS into LESS_OR_EQUAL and anything else into GREATER_OR_EQUAL, and
   * the result is then adjusted for the column's sort order.
   */
  private CompareOp getComparisonExpressionOp(LColumn column, CompareOp op, boolean isInclusive) {
    if (isInclusive) {
      op = (op == CompareOp.LESS) ? CompareOp.LESS_OR_EQUAL : CompareOp.GREATER_OR_EQUAL;
    }
    return CompilerUtils.transformCompareOp(column.getSortOrder(), op);
  }

  @Override
  public int hashCode() {
    // IN points are not mixed into the hash, so slots that differ only in IN points share a hash
    // and are told apart by equals.
    if (hashCode == 0) {
      int result = column.hashCode() * 31 + (interval == null ? 0 : interval.hashCode());
      if (exclusions != null) {
        for (Point exclusion : exclusions) {
          result = 31 * result + exclusion.hashCode();
        }
      }
      result = 31 * result + (doesNotExist ? 1 : 0);
      if (similarities != null) {
        result = result * 31 + similarities.hashCode();
      }
      hashCode = result;
    }
    return hashCode;
  }

  @Override
  public boolean equals(Object obj) {
    // Compares the column, interval, IN points, exclusions, similarities and the does-not-exist
    // flag; the numeric flag and cached hash are ignored.
    if (this == obj) return true;
    if (!(obj instanceof ColumnSlot)) return false;
    ColumnSlot other = (ColumnSlot) obj;
    if (doesNotExist != other.doesNotExist) return false;
    if (!column.equals(other.column)) return false;
    if (interval == null) {
      if (other.interval != null) return false;
    } else if (!interval.equals(other.interval)) return false;
    if (inPoints == null) {
      if (other.inPoints != null) return false;
    } else if (!inPoints.equals(other.inPoints)) return false;
    if (exclusions == null) {
      if (other.exclusions != null) return false;
    } else if (!exclusions.equals(other.exclusions)) return false;
    return similarities == null ? other.similarities == null : similarities.equals(other.similarities);
  }

  /**
   * Wraps an encoded value so it can live in sorted and hashed sets, with equality and order both
   * taken bytewise from Bytes.compareTo.
   */
  public static class Point implements Comparable<Point> {

    /**
     * Held by reference, so changing the array after insertion would change this point's order and
     * hash.
     */
    private byte[] value;
    private int    hashCode;

    public Point(byte[] value) {
      this.value = value;
    }

    public byte[] getValue() {
      return value;
    }

    @Override
    public int hashCode() {
      // Cached after the first call, but null or empty arrays keep hash 0 and take this check each
      // time.
      if (hashCode == 0 && value != null && value.length > 0) {
        hashCode = Bytes.hashCode(value, 0, value.length);
      }
      return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (!(obj instanceof Point)) return false;
      Point other = (Point) obj;
      return Bytes.compareTo(value, other.value) == 0;
    }

    @Override
    public int compareTo(Point other) {
      if (this == other) return 0;
      return Bytes.compareTo(value, other.value);
    }

    @Override
    public String toString() {
      // Printed with Bytes.toStringBinary, so bytes that are not printable still appear in a
      // readable escaped form.
      return Bytes.toStringBinary(value);
    }
  }

}
