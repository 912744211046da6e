package com.alibaba.lindorm.client.core.tableservice.entity;

/**
 * Lifecycle operations for an entity. The constant name is written on the wire, so renaming a
 * constant changes the request format.
 */
public enum AlterEntityOperation {
    // activate an entity(create or recreate):
    // 1. entity is inactive: create the entity
    // 2. entity is offline: reuse by activating
    // 3. entity is archived: recreate the entity
    ACTIVATE,
    // activate an offline entity for reuse, the entity becomes active, data is immediately writable
    REUSE,
    // archive an active entity
    ARCHIVE,
    // go online together with all associated indices
    ONLINE,
    // offline together with all associated indices
    OFFLINE,
}
