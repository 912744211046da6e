/*
 * Carries a request to change an entity's state. It names the entity by namespace, table and
 * entity name, gives the AlterEntityOperation to apply, and may carry an ActivateEntityOption.
 * writeTo and readFrom first hand off to the base class, then write or read the four strings and
 * the option in one fixed order, and both sides must keep that order in step. The no-argument
 * constructor gives readFrom an empty instance to fill.
 */
package com.alibaba.lindorm.client.core.tableservice.entity;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.schema.ActivateEntityOption;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LAlterEntityStateRequest extends VersionedObjectWithAttributes {
    private String            namespace;
    private String            tableName;
    private String            entityName;
    private AlterEntityOperation operation;
    // for activate operation only
    private ActivateEntityOption activateOption = null;

    public LAlterEntityStateRequest() {
    }

    public LAlterEntityStateRequest(String namespace, String tableName, String entityName, AlterEntityOperation operation) throws IllegalRequestException {
        this.namespace = namespace;
        this.tableName = tableName;
        this.entityName = entityName;
        this.operation = operation;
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

    public AlterEntityOperation getOperation() {
        return operation;
    }

    public ActivateEntityOption getActivateOption() {
        return activateOption;
    }

    public void setActivateOption(ActivateEntityOption activateOption) {
        this.activateOption = activateOption;
    }

    /**
     * Renders as, for example, ACTIVATE: table=ns1.orders, entity=e1, and appends the option only
     * when one is set.
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append(operation);
        str.append(": table=");
        str.append(namespace);
        str.append(".");
        str.append(tableName);
        str.append(", entity=");
        str.append(entityName);
        if (activateOption != null) {
            str.append(", activateOption=");
            str.append(activateOption);
        }
        return str.toString();
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);

        WritableUtils.writeString(out, namespace);
        WritableUtils.writeString(out, tableName);
        WritableUtils.writeString(out, entityName);
        // operation must be set before writing because name() is called on it directly. The name,
        // not the ordinal, goes on the wire, so reordering AlterEntityOperation constants does not
        // change the encoding.
        WritableUtils.writeString(out, operation.name());
        if (activateOption != null) {
            WritableUtils.writeString(out, activateOption.name());
        } else {
            // A missing option is written as a null string, and readFrom below turns that back
            // into a null option.
            WritableUtils.writeString(out, null);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);

        namespace = WritableUtils.readString(in);
        tableName = WritableUtils.readString(in);
        entityName = WritableUtils.readString(in);
        // valueOf throws IllegalArgumentException if the sender uses an operation name this side
        // does not know.
        operation = AlterEntityOperation.valueOf(WritableUtils.readString(in));
        String optionString = WritableUtils.readString(in);
        if (optionString == null) {
            activateOption = null;
        } else {
            activateOption = ActivateEntityOption.valueOf(optionString);
        }
    }
}
