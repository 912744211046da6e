/*
 * Describes one column of an index or primary key: its column key, sort order, optional
 * primary-key option and, for function columns, the function call that produces it. The
 * convenience constructors all reach the (ColumnKey, SortOrder) form. On the way, string names
 * become bytes, a missing family is passed as null and a missing order becomes
 * SortOrder.getDefault(). The option and function start as null and are set afterwards through
 * setters or the three-argument constructor. toString prints the column key, adds the sort order
 * only when it differs from the default, and ends with the option if one is set.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.dml.ColumnKey;

public class IndexedColumnSchema {
  private ColumnKey        columnKey;
  private SortOrder        sortOrder;
  /**
   * Null means no primary-key option; only the three-argument constructor or the setters fill it.
   */
  private PrimaryKeyOption option   = null;

  private FunctionCall     function = null;

  public IndexedColumnSchema(String columnName) {
    this(null, Bytes.toBytes(columnName), SortOrder.getDefault());
  }

  /**
   * 函数列
   * @param function
   */
  public IndexedColumnSchema(FunctionCall function) {
    // A function column gets a column name built by appending the string form of the argument list
    // to the function name. That synthetic name becomes the column key seen by getColumnKey and
    // toString, while the call itself is kept in function and makes isFunctionColumn true.
    this(function.getName() + function.getArguments(), SortOrder.getDefault());
    this.function = function;
  }

  public IndexedColumnSchema(String columnName, SortOrder sortOrder) {
    this(null, Bytes.toBytes(columnName), sortOrder);
  }

  public IndexedColumnSchema(byte[] columnName) {
    this(null, columnName, SortOrder.getDefault());
  }

  public IndexedColumnSchema(byte[] columnName, SortOrder sortOrder) {
    this(null, columnName, sortOrder);
  }

  public IndexedColumnSchema(String familyName, String columnName) {
    this(familyName, columnName, SortOrder.getDefault());
  }

  public IndexedColumnSchema(String familyName, String columnName, SortOrder sortOrder) {
    this(Bytes.toBytes(familyName), Bytes.toBytes(columnName), sortOrder);
  }

  public IndexedColumnSchema(byte[] familyName, byte[] columnName) {
    this(familyName, columnName, SortOrder.getDefault());
  }

  public IndexedColumnSchema(byte[] familyName, byte[] columnName, SortOrder sortOrder) {
    this(new ColumnKey(familyName, columnName), sortOrder);
  }

  public IndexedColumnSchema(ColumnKey columnKey, SortOrder sortOrder) {
    this.columnKey = columnKey;
    this.sortOrder = sortOrder;
  }
  
  public IndexedColumnSchema(ColumnKey columnKey, SortOrder sortOrder, PrimaryKeyOption option) {
    this.columnKey = columnKey;
    this.sortOrder = sortOrder;
    this.option = option;
  }

  public ColumnKey getColumnKey() {
    return columnKey;
  }

  public SortOrder getSortOrder() {
    return sortOrder;
  }
  
  @Deprecated
  public void setHashed(boolean hashed) {
    // Passing false clears whatever option is set, not only HASHED; any other PrimaryKeyOption is
    // lost too.
    if(hashed) {
      this.option = PrimaryKeyOption.HASHED;
    } else {
      this.option = null;
    }
  }

  @Deprecated
  public boolean isHashed() {
    return this.option == PrimaryKeyOption.HASHED;
  }
  
  public void setPkOption(PrimaryKeyOption option) {
    this.option = option;
  }

  public PrimaryKeyOption getPkOption() {
    return this.option;
  }
  
  public FunctionCall getColumnFunction() {
    return function;
  }

  public boolean isFunctionColumn() {
      return function != null;
  }
  public void setColumnFunction(FunctionCall call) {
      this.function= call;
  }

  @Override
  public String toString() {
    StringBuilder str = new StringBuilder();
    // Compares by identity with the default, so a column in default order prints as just its key,
    // e.g. "cf:c" rather than "cf:c ASC".
    if (sortOrder == SortOrder.getDefault()) {
      str.append(columnKey.toString());
    } else {
      str.append(columnKey + " " + sortOrder);
    }
    str.append(option == null ? "" : " " + option.toString());
    return str.toString();
  }
}
