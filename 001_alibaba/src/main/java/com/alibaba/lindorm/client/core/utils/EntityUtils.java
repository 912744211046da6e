/*
 * Name-building and validation helpers for entity metadata. Physical names join the table name,
 * meta version and entity name with underscores, while the first entity of a table keeps the bare
 * table name. The validate and check methods throw IllegalRequestException to reject a bad name, a
 * duplicate name, too many entities or an existing BUILDING entity. incMetaVersion bumps the
 * version stored in an EntityMeta.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.meta.Entity;
import com.alibaba.lindorm.client.core.meta.EntityMeta;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.schema.EntityState;
import com.alibaba.lindorm.client.schema.LindormEntityDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * create physical name as <table>_<meta-version>_<entity-name>
 *
 */
public class EntityUtils {
    public static final String ENTITY_NAME_SEPARATOR = "_";
    /**
     * For example, table t1, version 3 and entity e give t1_3_e; a null argument is concatenated
     * as the text null.
     */
    public static String getEntityPhysicalName(String tableName, long metaVersion, String entityName) {
        return tableName + ENTITY_NAME_SEPARATOR + metaVersion + ENTITY_NAME_SEPARATOR + entityName;
    }

    // ================================================
    // for create entity
    // ================================================

    public static void validateEntityDescriptorForCreate(LindormEntityDescriptor desc)
            throws IllegalRequestException {
        SchemaUtils.validateTableName(desc.getTableName());
        String entityName = desc.getEntityName();
        // The empty check runs first so that a missing name gets a message naming the table; after
        // that the entity name must satisfy the same rule as table names.
        if(entityName == null || entityName.isEmpty()) {
            throw new IllegalRequestException("Entity name must not be null or empty for table [" + desc.getTableName() + "]");
        }
        SchemaUtils.validateTableName(desc.getEntityName());
    }

    /**
     * Builds an ACTIVE entity that stands for the table itself. Its name and physical name are the
     * table name, its parent is the source's namespace and table, and it copies the source's
     * create timestamp and starts at meta version 0.
     */
    public static Entity createFirstEntity(Entity e) {
        Entity.EntityBuilder builder = new Entity.EntityBuilder();
        builder.setParent(e.getNamespace(), e.getTableName())
                .setEntityName(e.getTableName())
                .setEntityPhysicalName(e.getTableName()) // does not add prefix for first parent entity
                .setState(EntityState.ACTIVE)
                .setComment("1st")
                .setCreateTimestamp(e.getCreateTimestamp())
                .setMetaVersion(0L);
        return builder.build();
    }

    public static void checkDuplicateEntityName(Entity e, EntityMeta meta) throws IllegalRequestException {
        // entity name cannot duplicate with exist entity
        Entity duplicate = meta.getEntities().get(e.getEntityName());
        if(duplicate != null) {
            throw new IllegalRequestException("Entity name [" + e.getEntityName() + "] already exists for table [" +
                    e.getNamespace() + "." + e.getTableName() + "]. Please choose another name.");
        }
    }

    public static void checkEntityNumber(EntityMeta oldMeta, int maxEntityAllowed) throws IllegalRequestException {
        int entitySize = oldMeta.getEntities().size();
        // Rejects once the current count reaches the limit, so with maxEntityAllowed=5 and five
        // entities already present the new one is refused; entities in every state are counted.
        if(entitySize >= maxEntityAllowed) {
            throw new IllegalRequestException("Cannot create new entity for table ["
                    + oldMeta.getFullTableName() + "] as there are too many entities, maxAllowed=" + maxEntityAllowed);
        }
    }

    public static void checkBuildingEntity(EntityMeta oldMeta) throws IllegalRequestException {
        List<Entity> buildingEntities = oldMeta.getEntitiesByState(EntityState.BUILDING);
        // A null list is treated the same as an empty one.
        if(buildingEntities != null && !buildingEntities.isEmpty()) {
            // if there is one or more BUILDING entity, cannot create new entity since mislead to many building relation.
            throw new IllegalRequestException("Only one BUILDING entity allowed, but found " + getEntityNameList(buildingEntities)
                    +", you can call CreateEntityOptions#setOnlyOneBuildingEntity(false) to disable this check.");
        }
    }

    /**
     * Keeps the input order; the error message in checkBuildingEntity uses this list.
     */
    public static List<String> getEntityNameList(List<Entity> entities) {
        List<String> ret = new ArrayList<String>(entities.size());
        for(Entity e : entities) {
            ret.add(e.getEntityName());
        }
        return ret;
    }

    public static void incMetaVersion(EntityMeta meta) {
        // For example, version 7 becomes 8, and physical names built afterwards with the new
        // version differ from the earlier ones.
        meta.setMetaVersion( meta.getMetaVersion() + 1 );
    }

    /**
     * The private constructor prevents instances; every member is static.
     */
    private EntityUtils() {

    }
}
