/*
 * Holds the metadata of one entity: namespace, table, entity name, physical name, state, comment,
 * creation timestamp and meta version. It converts to and from LindormEntityDescriptor and to and
 * from a binary form. writeTo and readFrom handle the fields in one fixed order after the
 * superclass's data, and deepCopy clones by running that round trip. Instances come from the
 * constructors, the descriptor factory, or EntityBuilder, which sets fields directly on a single
 * instance.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.schema.EntityState;
import com.alibaba.lindorm.client.schema.LindormEntityDescriptor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

/**
 * Meta entity for an instance. Each Entity has an unique physical name and
 * belongs to a fullTableName.
 */
public class Entity extends VersionedObjectWithAttributes {

    private String      namespace;

    private String      tableName;

    private String      entityName;

    private String      physicalName;

    ///////////////////////////////// other fields //////////////////////////
    private String      comment         = null;

    /**
     * New entities start in BUILDING unless a state is given.
     */
    private EntityState state           = EntityState.BUILDING;

    /**
     * Long.MAX_VALUE marks a creation time that has not been set.
     */
    private long        createTimestamp = Long.MAX_VALUE;

    /**
     * -1 marks a meta version that has not been set.
     */
    private long        metaVersion     = -1;

    /**
     * Leaves every name null; readFrom, deepCopy or the builder fill them in afterwards.
     */
    public Entity() {
        super();
    }

    /**
     * metaVersion is not a parameter, so it stays -1 until it is set separately.
     */
    public Entity(String namespace, String tableName, String entityName, String physicalName, EntityState state,
                  String comment, long createTimestamp) {
        this.namespace = namespace;
        this.tableName = tableName;
        this.entityName = entityName;
        this.physicalName = physicalName;
        this.state = state;
        this.comment = comment;
        this.createTimestamp = createTimestamp;
    }

    public static Entity createFromEntityDescriptor(String namespace, LindormEntityDescriptor desc) {
        // A descriptor without a state defaults to BUILDING.
        EntityState state = desc.getState() != null ? desc.getState() : EntityState.BUILDING;
        long createTs = desc.getCreateTimestamp() != Long.MAX_VALUE ? desc.getCreateTimestamp() : Long.MAX_VALUE;
        Entity e = new Entity(namespace, desc.getTableName(), desc.getEntityName(), desc.getPhysicalName(), state,
            desc.getComment(), createTs);
        // Copied after construction because the constructor has no version parameter.
        e.setMetaVersion(desc.getMetaVersion());
        return e;
    }

    public LindormEntityDescriptor buildEntityDescriptor() {
        // The namespace is not carried into the descriptor, so createFromEntityDescriptor needs it
        // passed back in separately.
        LindormEntityDescriptor desc = new LindormEntityDescriptor(tableName, entityName, comment);
        desc.setState(state);
        desc.setPhysicalName(physicalName);
        desc.setMetaVersion(metaVersion);
        desc.setCreateTimestamp(createTimestamp);
        return desc;
    }

    @Override
    public String toString() {
        // The comment is left out here and appears only in toStringWithComments.
        return "Entity:[" + physicalName + "@" + state + "@" + metaVersion + "@" + createTimestamp + "]";
    }

    public String toStringWithComments() {
        return toString() + ":#[" + comment + "]";
    }

    public String getNamespace() {
        return namespace;
    }

    public String getTableName() {
        return tableName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getPhysicalName() {
        return physicalName;
    }

    public void setPhysicalName(String physicalName) {
        this.physicalName = physicalName;
    }

    public EntityState getState() {
        return state;
    }

    public void setState(EntityState state) {
        this.state = state;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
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
    public void writeTo(DataOutput out) throws IOException {
        setupAttributes();

        // Superclass data comes first; the field order below must match readFrom exactly.
        super.writeTo(out);

        WritableUtils.writeString(out, namespace);
        WritableUtils.writeString(out, tableName);
        WritableUtils.writeString(out, entityName);
        WritableUtils.writeString(out, physicalName);

        WritableUtils.writeString(out, comment);
        // The state is written by enum name and read back through EntityState.parse.
        WritableUtils.writeString(out, state.name());
        WritableUtils.writeVLong(out, createTimestamp);
        WritableUtils.writeVLong(out, metaVersion);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);

        namespace = WritableUtils.readString(in);
        tableName = WritableUtils.readString(in);
        entityName = WritableUtils.readString(in);
        physicalName = WritableUtils.readString(in);

        comment = WritableUtils.readString(in);
        state = EntityState.parse(WritableUtils.readString(in));
        createTimestamp = WritableUtils.readVLong(in);
        metaVersion = WritableUtils.readVLong(in);

        initFromAttributes();
    }

    private void setupAttributes() throws IOException {
    }

    private void initFromAttributes() throws IOException {
    }

    public Entity deepCopy() throws IOException {
        // The clone holds exactly what the binary form carries, built through writeTo and
        // readFrom.
        byte[] bytes = WritableUtils.getBytes(this);
        Entity cloned = new Entity();
        WritableUtils.getWritable(bytes, cloned);
        return cloned;
    }

    @Override
    public int hashCode() {
        // Built from the same names that equals compares.
        return Objects.hash(namespace, tableName, entityName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Entity)) {
            return false;
        }
        Entity other = (Entity) obj;
        // Equality uses only namespace, table and entity name; physical name, state, comment and
        // versions are ignored, and a null name on this side throws NullPointerException.
        if (!namespace.equals(other.namespace)) {
            return false;
        }
        if (!tableName.equals(other.tableName)) {
            return false;
        }
        if (!entityName.equals(other.entityName)) {
            return false;
        }
        return true;
    }

    public static class EntityBuilder {

        /**
         * Every setter mutates this one instance and build returns it as is, so setter calls made
         * after build also change the returned Entity.
         */
        Entity e = new Entity();

        public EntityBuilder setParent(String namespace, String tableName) {
            e.namespace = namespace;
            e.tableName = tableName;
            return this;
        }

        public EntityBuilder setEntityName(String entityName) {
            e.entityName = entityName;
            return this;
        }

        public EntityBuilder setEntityPhysicalName(String entityPhysicalName) {
            e.physicalName = entityPhysicalName;
            return this;
        }

        public EntityBuilder setState(EntityState state) {
            e.state = state;
            return this;
        }

        public EntityBuilder setComment(String comment) {
            e.comment = comment;
            return this;
        }

        public EntityBuilder setMetaVersion(long metaVersion) {
            e.metaVersion = metaVersion;
            return this;
        }

        public EntityBuilder setCreateTimestamp(long createTimestamp) {
            e.createTimestamp = createTimestamp;
            return this;
        }

        public Entity build() {
            return e;
        }

    }

}
