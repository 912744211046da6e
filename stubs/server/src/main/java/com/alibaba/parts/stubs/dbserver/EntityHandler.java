package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.meta.Entity;
import com.alibaba.lindorm.client.core.meta.EntityMeta;
import com.alibaba.lindorm.client.core.tableservice.entity.LAlterEntityStateRequest;
import com.alibaba.lindorm.client.core.utils.EntityUtils;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.schema.CreateEntityOptions;
import com.alibaba.lindorm.client.schema.EntityState;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Entities of tables: the instances of one table, one of them ACTIVE (the one written to). A table
 * has none until the first createEntity; that one adds the table itself as its first entity
 * (named after the table, ACTIVE, meta version 0), then the new entity in BUILDING, named
 * physically table_version_entity, the table's entity meta one version up (as with every change).
 * The stand-in builds nothing, so an entity has finished building at once and ACTIVATE treats the
 * DEFAULT and FORCE options alike; entities hold no rows of their own (the table's rows stay with
 * the table). The state steps:
 * ACTIVATE (from BUILDING, DISABLED or ARCHIVED) and REUSE (from DISABLED or ARCHIVED) make the
 * entity the ACTIVE one and archive the one active before; ARCHIVE takes the ACTIVE one to
 * ARCHIVED; OFFLINE takes any other state to DISABLED and ONLINE brings it back to the state it
 * had (ARCHIVED if it was ACTIVE and another one is active now). The ACTIVE entity can't be
 * deleted. listEntities without a table name answers the entities of every table of the namespace.
 * A dropped table's entities go with it.
 */
public class EntityHandler {
    private final Store store;
    /** table to its entities, only for tables that have any */
    private final Map<StoredTable, TableEntities> entities = new WeakHashMap<StoredTable, TableEntities>();

    private static final class TableEntities {
        final EntityMeta meta;
        /** entity name to the state it was taken offline from */
        final Map<String, EntityState> offlineFrom = new HashMap<String, EntityState>();

        TableEntities(EntityMeta meta) {
            this.meta = meta;
        }
    }

    EntityHandler(Store store) {
        this.store = store;
    }

    public void createEntity(Entity entity, CreateEntityOptions options) throws IOException {
        synchronized (store) {
            if (entity == null || entity.getEntityName() == null || entity.getEntityName().isEmpty()) {
                throw new IllegalRequestException("An entity needs a name");
            }
            StoredTable table = store.table(entity.getNamespace(), entity.getTableName());
            if (entity.getState() != null && entity.getState() != EntityState.BUILDING) {
                throw new IllegalRequestException("A new entity starts in BUILDING, not " + entity.getState());
            }
            if (options != null) {
                options.validate();
            }
            long now = System.currentTimeMillis();
            TableEntities present = entities.get(table);
            if (present == null) {
                Entity first = EntityUtils.createFirstEntity(new Entity.EntityBuilder()
                    .setParent(table.namespace, table.name()).setCreateTimestamp(now).build());
                Map<String, Entity> byName = new LinkedHashMap<String, Entity>();
                byName.put(first.getEntityName(), first);
                present = new TableEntities(new EntityMeta(table.fullName(), first.getEntityName(), byName));
            }
            EntityMeta meta = present.meta;
            EntityUtils.checkDuplicateEntityName(entity, meta);
            if (options != null && options.isOnlyOneBuildingEntity()) {
                EntityUtils.checkBuildingEntity(meta);
            }
            EntityUtils.incMetaVersion(meta);
            long version = meta.getMetaVersion();
            meta.getEntities().put(entity.getEntityName(), new Entity.EntityBuilder()
                .setParent(table.namespace, table.name()).setEntityName(entity.getEntityName())
                .setEntityPhysicalName(EntityUtils.getEntityPhysicalName(table.name(), version, entity.getEntityName()))
                .setState(EntityState.BUILDING).setComment(entity.getComment()).setCreateTimestamp(now)
                .setMetaVersion(version).build());
            entities.put(table, present);
        }
    }

    /**
     * The table's entities, or those of every table of the namespace when no table is named (the
     * active one then left unnamed); null when there are none.
     */
    public EntityMeta listEntities(String namespace, String tableName) throws IOException {
        synchronized (store) {
            if (tableName != null && !tableName.isEmpty()) {
                TableEntities present = entities.get(store.table(namespace, tableName));
                return present == null ? null : present.meta.deepCopy();
            }
            Map<String, Entity> all = new LinkedHashMap<String, Entity>();
            for (String name : store.tableNames(namespace)) {
                TableEntities present = entities.get(store.table(namespace, name));
                if (present != null) {
                    for (Entity e : present.meta.getEntities().values()) {
                        all.put(e.getPhysicalName(), e.deepCopy());
                    }
                }
            }
            return all.isEmpty() ? null : new EntityMeta(Store.ns(namespace), null, all);
        }
    }

    public void alterEntityState(LAlterEntityStateRequest request) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(request.getNamespace(), request.getTableName());
            TableEntities present = entities.get(table);
            Entity entity = entity(table, present, request.getEntityName());
            EntityMeta meta = present.meta;
            EntityState from = entity.getState();
            switch (request.getOperation()) {
            case ACTIVATE:
                require(entity, from != EntityState.ACTIVE, request);
                activate(meta, entity);
                break;
            case REUSE:
                require(entity, from == EntityState.DISABLED || from == EntityState.ARCHIVED, request);
                activate(meta, entity);
                break;
            case ARCHIVE:
                require(entity, from == EntityState.ACTIVE, request);
                entity.setState(EntityState.ARCHIVED);
                meta.setActiveEntityName(null);
                break;
            case OFFLINE:
                require(entity, from != EntityState.DISABLED, request);
                present.offlineFrom.put(entity.getEntityName(), from);
                entity.setState(EntityState.DISABLED);
                if (from == EntityState.ACTIVE) {
                    meta.setActiveEntityName(null);
                }
                break;
            case ONLINE:
                require(entity, from == EntityState.DISABLED, request);
                EntityState back = present.offlineFrom.remove(entity.getEntityName());
                if (back == EntityState.ACTIVE && meta.getActiveEntityName() == null) {
                    activate(meta, entity);
                } else {
                    entity.setState(back == null || back == EntityState.ACTIVE ? EntityState.ARCHIVED : back);
                }
                break;
            default:
                throw new IllegalRequestException("Unknown entity operation " + request.getOperation());
            }
            EntityUtils.incMetaVersion(meta);
        }
    }

    public void deleteEntity(String namespace, String tableName, String entityName) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            TableEntities present = entities.get(table);
            Entity entity = entity(table, present, entityName);
            if (entity.getState() == EntityState.ACTIVE) {
                throw new DoNotRetryIOException("Entity " + entityName + " of table " + table.fullName()
                                                + " is ACTIVE; archive it or take it offline before deleting it");
            }
            present.meta.getEntities().remove(entityName);
            present.offlineFrom.remove(entityName);
            EntityUtils.incMetaVersion(present.meta);
            if (present.meta.getEntities().isEmpty()) {
                entities.remove(table);
            }
        }
    }

    private static Entity entity(StoredTable table, TableEntities present, String entityName) throws IOException {
        Entity entity = present == null ? null : present.meta.getEntities().get(entityName);
        if (entity == null) {
            throw new DoNotRetryIOException("Entity " + entityName + " of table " + table.fullName() + " does not exist");
        }
        return entity;
    }

    private static void require(Entity entity, boolean allowed, LAlterEntityStateRequest request) throws IOException {
        if (!allowed) {
            throw new DoNotRetryIOException("Can't " + request.getOperation() + " entity " + entity.getEntityName()
                                            + " of table " + entity.getNamespace() + "." + entity.getTableName()
                                            + " in state " + entity.getState());
        }
    }

    /** makes the entity the active one; the one active before is archived */
    private static void activate(EntityMeta meta, Entity entity) {
        Entity before = meta.getActiveEntity();
        if (before != null && before != entity) {
            before.setState(EntityState.ARCHIVED);
        }
        entity.setState(EntityState.ACTIVE);
        meta.setActiveEntityName(entity.getEntityName());
    }
}
