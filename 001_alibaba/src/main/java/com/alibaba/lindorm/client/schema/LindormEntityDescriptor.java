/*
 * Describes one entity of a table: fixed table and entity names, plus a mutable comment, state,
 * physical name, create timestamp, metadata version and an attached table descriptor. Equality
 * compares table and entity names only, so two descriptors with the same names but different
 * states or versions are equal.
 */
package com.alibaba.lindorm.client.schema;

public class LindormEntityDescriptor {
  private final String tableName;
  private final String entityName;
  private String comment;

  /**
   * Starts as null. LindormEntities switches on this value, so it must be set before a descriptor
   * is grouped there.
   */
  private EntityState state = null;
  private String physicalName = null;
  /**
   * Starts at Long.MAX_VALUE and metaVersion at -1 until the setters run.
   */
  private long createTimestamp = Long.MAX_VALUE;
  private long metaVersion = -1;

  private LindormTableDescriptor entityDesc = null;

  public LindormEntityDescriptor(String tableName, String entityName, String comment) {
    this.tableName = tableName;
    this.entityName = entityName;
    this.comment = comment;
  }

  public String getTableName() {
    return tableName;
  }

  public String getEntityName() {
    return entityName;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public EntityState getState() {
    return state;
  }

  public void setState(EntityState state) {
    this.state = state;
  }

  public String getPhysicalName() {
    return physicalName;
  }

  public void setPhysicalName(String physicalName) {
    this.physicalName = physicalName;
  }

  public long getCreateTimestamp() {
    return createTimestamp;
  }

  public void setCreateTimestamp(long createTimestamp) {
    this.createTimestamp = createTimestamp;
  }

  public long getMetaVersion() {
    return metaVersion;
  }

  public void setMetaVersion(long metaVersion) {
    this.metaVersion = metaVersion;
  }

  @Override
  public String toString() {
    return tableName + ":" + entityName + "@" + state;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    // instanceof also rejects null.
    if (!(obj instanceof LindormEntityDescriptor)) {
      return false;
    }
    LindormEntityDescriptor other = (LindormEntityDescriptor) obj;
    if (!tableName.equals(other.tableName)) {
      return false;
    }
    if (!entityName.equals(other.entityName)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(tableName, entityName);
  }

  public LindormTableDescriptor getEntityDesc() {
    return entityDesc;
  }

  public void setEntityDesc(LindormTableDescriptor entityDesc) {
    this.entityDesc = entityDesc;
  }

}
