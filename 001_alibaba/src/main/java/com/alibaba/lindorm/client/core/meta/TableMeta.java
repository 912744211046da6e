package com.alibaba.lindorm.client.core.meta;
public class TableMeta extends com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes {
  public static class TableMetaBuilder {}
}
