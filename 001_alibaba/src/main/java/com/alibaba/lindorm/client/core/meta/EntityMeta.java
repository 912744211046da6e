/*
 * Groups all entities of one table under its full table name, keyed by entity name, and records
 * which entity is active and a meta version. getActiveEntity resolves the active name through the
 * map, and getEntitiesByState filters the same map. writeTo and readFrom serialize the version,
 * the two names and a counted list of entities, each in Entity's own format, and deepCopy clones
 * by running that round trip. Equality and hashing depend on the full table name alone.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.schema.EntityState;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Meta for all instances of a specified fullTableName. It offers the
 * activeEntity for client to write data.
 */
public class EntityMeta extends VersionedObjectWithAttributes {

    public static final long      ENTITY_VERSION_INIT          = 0L;

    public static final long      ENTITY_VERSION_NOT_SET       = -1L;

    /**
     * Starts at ENTITY_VERSION_INIT (0), whereas a fresh Entity's version starts at -1.
     */
    private long                  metaVersion                  = ENTITY_VERSION_INIT;

    private String                fullTableName;

    private String                activeEntityName;

    /**
     * Keyed by entity name; the constructor stores the caller's map reference, and getEntities
     * returns the same live map.
     */
    private Map<String, Entity> entities;

    /**
     * entities stays null until readFrom runs, so getActiveEntity, getEntitiesByState, writeTo and
     * toString throw NullPointerException before that.
     */
    public EntityMeta() {
        super();
    }

    public EntityMeta(String fullTableName, String activeEntityName, Map<String, Entity> entities) {
        this.fullTableName = fullTableName;
        this.activeEntityName = activeEntityName;
        this.entities = entities;
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////// getter and setter ////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public String getFullTableName() {
        return fullTableName;
    }

    public Entity getActiveEntity() {
        // Returns null when the active name is null or is not a key in the map.
        return entities.get(activeEntityName);
    }

    public String getActiveEntityName() {
        return activeEntityName;
    }

    public void setActiveEntityName(String activeEntityName) {
        this.activeEntityName = activeEntityName;
    }

    public Map<String, Entity> getEntities() {
        return entities;
    }

    public List<Entity> getEntitiesByState(EntityState state) {
        // A new list on each call, in map iteration order; it is empty when nothing matches.
        List<Entity> ret = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e.getState() == state) {
                ret.add(e);
            }
        }
        return ret;
    }

    public long getMetaVersion() {
        return metaVersion;
    }

    public void setMetaVersion(long metaVersion) {
        this.metaVersion = metaVersion;
    }

    ///////////////////////////////////////////////////////////
    ////////////////////// write and read meta ////////////////////////
    ///////////////////////////////////////////////////////////
    @Override
    public void writeTo(DataOutput out) throws IOException {
        setupAttributes();

        super.writeTo(out);

        // Field order must match readFrom.
        WritableUtils.writeVLong(out, metaVersion);
        WritableUtils.writeString(out, fullTableName);
        WritableUtils.writeString(out, activeEntityName);
        // entities
        WritableUtils.writeVInt(out, entities.size());
        // Map keys are not written; readFrom rebuilds them from each entity's own name, so an
        // entity stored under a different key comes back keyed by its name, and two entities with
        // the same name collapse into one.
        for (Entity e : entities.values()) {
            e.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);

        metaVersion = WritableUtils.readVLong(in);
        fullTableName = WritableUtils.readString(in);
        activeEntityName = WritableUtils.readString(in);
        // entities
        int numEntities = WritableUtils.readVInt(in);
        // A fresh map replaces whatever this instance held before.
        entities = new HashMap<String, Entity>();
        for (int i = 0; i < numEntities; i++) {
            Entity e = new Entity();
            e.readFrom(in);
            entities.put(e.getEntityName(), e);
        }

        initFromAttributes();
    }

    private void setupAttributes() throws IOException {
    }

    private void initFromAttributes() throws IOException {
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////// base override ///////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public int hashCode() {
        return fullTableName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EntityMeta)) {
            return false;
        }

        EntityMeta other = (EntityMeta) obj;
        // Only the full table name is compared; versions, the active name and entities are
        // ignored.
        return fullTableName.equals(other.fullTableName);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("[");
        str.append(fullTableName);
        str.append("] metaVersion:[");
        str.append(metaVersion);
        str.append("] active:[");
        str.append(activeEntityName);
        str.append("] all:");
        str.append(entities.size());
        str.append("@");
        for (Entity e : entities.values()) {
            str.append(e.toString());
            str.append(", ");
        }
        if (!entities.isEmpty()) {
            // Removes the trailing ", ", so two entities print as "2@Entity:[...], Entity:[...]".
            str.setLength(str.length() - 2);
        }
        return str.toString();
    }

    public EntityMeta deepCopy() throws IOException {
        byte[] bytes = WritableUtils.getBytes(this);
        EntityMeta cloned = new EntityMeta();
        WritableUtils.getWritable(bytes, cloned);
        return cloned;
    }

}
