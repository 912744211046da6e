/*
 * Describes a row TTL rule: the column that supplies each row's time, whether expired data is
 * hidden on read, and which row time type applies. toString and fromString convert between the
 * object and a pipe-separated text form such as "COLUMN=c|TYPE=LATEST", leaving defaults out on
 * output. validateRowTTLSchema walks a table's metadata and checks the table-level rule against
 * the one family it can apply to. It also checks each family-level rule against its own family,
 * and verify requires that a matching non-key column, when found, is INT.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.meta.FamilyAttributes;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.Arrays;

public class RowTTLSchema implements Comparable<RowTTLSchema> {

    /**
     * A regular expression because String.split takes one, and a bare | would match the empty
     * string.
     */
    public static final String DELIMETER = "\\|";

    public enum RowTimeType {

        OLDEST("OLDEST"),

        LATEST("LATEST"),

        TTLCOLUMN("TTLCOLUMN");

        final String name;

        RowTimeType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Matches names exactly and case-sensitively. fromString below uses valueOf instead, which
         * gives the same constant for these names but throws IllegalArgumentException rather than
         * UnsupportedOperationException.
         */
        public static RowTimeType fromString(String typeString) {
            for (RowTimeType type : RowTimeType.values()) {
                if (type.getName().equals(typeString)) {
                    return type;
                }
            }
            throw new UnsupportedOperationException("Unknown Row TTL type" + typeString);
        }
    }

    /**
     * These defaults are exactly what toString leaves out, expire on read and TTLCOLUMN type, so a
     * default schema prints only its column.
     */
    public RowTTLSchema() {
        this.expireKvsOnRead = true;
        this.type = RowTimeType.TTLCOLUMN;
    }

    public RowTTLSchema(byte[] column, boolean expireKvsOnRead, RowTimeType type) {
        this.column = column;
        this.expireKvsOnRead = expireKvsOnRead;
        this.type = type;
    }

    /**
     * Row TTL column name
     */
    private byte[]                 column;

    private boolean expireKvsOnRead = true;

    private RowTimeType type;

    /**
     * Not part of equals, hashCode, compareTo or toString.
     */
    private LColumn lcolumn;

    public void setColumn(byte[] column) {
        this.column = column;
    }

    public byte[] getColumn() {
        return column;
    }

    public void setType(RowTimeType type) {
        this.type = type;
    }

    public RowTimeType getType() {
        return type;
    }

    public void setExpireKvsOnRead(boolean expireKvsOnRead) {
        this.expireKvsOnRead = expireKvsOnRead;
    }

    public boolean isExpireKvsOnRead() {
        return expireKvsOnRead;
    }

    public LColumn getLcolumn() {
        return lcolumn;
    }

    public void setLcolumn(LColumn lcolumn) {
        this.lcolumn = lcolumn;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof RowTTLSchema)) {
            return false;
        }

        return this.compareTo((RowTTLSchema) obj) == 0;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Built from the same three fields compareTo uses, so equal schemas hash alike.
        hash = 31 * hash + (expireKvsOnRead ? 0 : 1);
        hash = 31 * hash + (column == null ? 0 : Arrays.hashCode(column));
        hash = 31 * hash + (type == null ? 0 : type.hashCode());
        return hash;
    }

    @Override
    public int compareTo(RowTTLSchema o) {
        int result = Bytes.compareTo(column, o.column);

        if (result == 0) {
            // After the column bytes, the flag and the type each yield only 0 or 1, and the type
            // is compared by name.
            result = (expireKvsOnRead == o.expireKvsOnRead ? 0 : 1);
        }
        if (result == 0) {
            result = (type.getName().equals(o.getType().getName()) ? 0 : 1);
        }
        return result;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("COLUMN");
        sb.append("=");
        sb.append(Bytes.toString(column));

        // For column ttl, type LATEST and expire on read false, the output is
        // COLUMN=ttl|TYPE=LATEST|EXPIREONREAD=false; with both defaults it is just COLUMN=ttl.
        if (type != RowTimeType.TTLCOLUMN) {
            sb.append("|");
            sb.append("TYPE");
            sb.append("=");
            sb.append(type.toString());
        }

        if (!expireKvsOnRead) {
            sb.append("|");
            sb.append("EXPIREONREAD");
            sb.append("=");
            sb.append(Boolean.toString(expireKvsOnRead));
        }

        return sb.toString();
    }

    public static RowTTLSchema fromString(String schema) {
        String[] parts = schema.split(DELIMETER);
        // Input made only of delimiters splits to an empty array and fails here, as does anything
        // with more than three sections.
        if (parts.length < 1 || parts.length > 3) {
            throw new IllegalArgumentException("Invalid schema type " + schema +
                    ", Example" + "COLUMN=" + "column"
                    + "COLUMN=" + "column" + "|TYPE=TTLCOLUMN "
                    + "COLUMN=" + "column" + "|TYPE=TTLCOLUMN" + "|EXPIREONREAD=true ");
        }

        RowTTLSchema ttlSchema = new RowTTLSchema();
        boolean columnSet = false;

        for (String part : parts) {
            String[] configParts = part.split("=");
            // Each section must be exactly key=value, so "COLUMN=" or "COLUMN=a=b" throws; keys
            // are case-sensitive and unknown keys are passed over.
            if (configParts.length != 2) {
                throw new IllegalArgumentException("Invalid schema type " + schema +
                        ", Example" + "COLUMN=" + "column"
                        + "COLUMN=" + "column" + "|TYPE=TTLCOLUMN "
                        + "COLUMN=" + "column" + "|TYPE=TTLCOLUMN" + "|EXPIREONREAD=true ");
            }

            if (configParts[0].equals("COLUMN")) {
                columnSet = true;
                ttlSchema.setColumn(Bytes.toBytes(configParts[1]));
            }

            if (configParts[0].equals("TYPE")) {
                ttlSchema.setType(RowTimeType.valueOf(configParts[1]));
            }

            if (configParts[0].equals("EXPIREONREAD")) {
                // Boolean.valueOf returns true only for "true" ignoring case, so any other text
                // turns expire-on-read off.
                ttlSchema.setExpireKvsOnRead(Boolean.valueOf(configParts[1]));
            }
        }

        // Column name is needed
        if (!columnSet) {
            throw new IllegalArgumentException("Invalid schema type " + schema +
                    ", Example" + "COLUMN=" + "column"
                    + "COLUMN=" + "column" + "|TYPE=TTLCOLUMN "
                    + "COLUMN=" + "column" + "|TYPE=TTLCOLUMN" + "|EXPIREONREAD=true ");
        }

        return ttlSchema;
    }

    public static void validateRowTTLSchema(TableMeta tableMeta) throws LindormException {
        FamilyAttributes attributes = tableMeta.getFamilyAttributes();
        RowTTLSchema ttlSchema = attributes.getRowTTLSchema();
        if (ttlSchema != null) {
            // A table-level rule is refused when there are several families. It is also refused
            // when the only family is not the default one while SchemaUtils.hasDefaultFamilyByMeta
            // reports default-family columns among the non-key columns.
            if (tableMeta.getFamilies().size() > 1 || (tableMeta.getFamilies().size() == 1
                    && !SchemaUtils.isDefaultFamily(tableMeta.getFamilies().get(0).getName())
                    && SchemaUtils.hasDefaultFamilyByMeta(tableMeta.getNonPkColumns()))) {
                throw new LindormException("Default ROW TTL Schema can only be set on Single family table");
            } else if (tableMeta.getFamilies().isEmpty()) {
                // With no declared families, the rule applies to the default family.
                verify(tableMeta, SchemaUtils.DEFAULT_FAMILY_NAME_BYTES, ttlSchema);
            } else {
                verify(tableMeta, tableMeta.getFamilies().get(0).getName(), ttlSchema);
            }

        }

        // Family-level rules are checked on their own, in addition to the table-level one.
        for (ColumnFamilyDescriptor descriptor : tableMeta.getFamilies()) {
            FamilyAttributes colAttributes = descriptor.getFamilyAttributes();
            ttlSchema = colAttributes.getRowTTLSchema();
            if (ttlSchema != null) {
                verify(tableMeta, descriptor.getName(), ttlSchema);
            }
        }
    }

    private static void verify(TableMeta meta, byte[] familyName, RowTTLSchema ttlSchema) throws LindormException {

        if (ttlSchema.getColumn() == null) {
            throw new LindormException("Must explicitly specify column name for ROWTTL");
        }

        // A column without a family name counts as belonging to the default family, so it matches
        // only when familyName is the default family name.
        for (LColumn lcolumn : meta.getNonPkColumns()) {
            if (lcolumn.getFamilyName() == null) {
                if (Bytes.equals(lcolumn.getColumnName(), ttlSchema.getColumn())) {
                    if (Bytes.equals(SchemaUtils.DEFAULT_FAMILY_NAME_BYTES, familyName)) {
                        if (lcolumn.getDataType().getClientType() != DataType.INT) {
                            throw new LindormException("Row TTL column must be Int type");
                        }
                        // The first matching column ends the search; if none matches, verify
                        // returns without error.
                        break;
                    }
                }
            } else {
                if (Bytes.equals(lcolumn.getColumnName(), ttlSchema.getColumn())) {
                    if (Bytes.equals(lcolumn.getFamilyName(), familyName)) {
                        if (lcolumn.getDataType().getClientType() != DataType.INT) {
                            throw new LindormException("Row TTL column must be Int type");
                        }
                        break;
                    }
                }
            }

        }

    }
}
