/*
 * Holds how write conflicts are resolved, as a resolver type plus a big-endian flag, which default
 * to DEFAULT and true. toString writes the text form TYPE=VALUE_CMP|BIGENDIAN=true and fromString
 * parses it back.
 */
package com.alibaba.lindorm.client.schema;

public class ConflictResolverSchema {
    /**
     * A regular expression, because String.split treats its argument as a regex and a bare | would
     * match the empty string.
     */
    public static final String DELIMETER = "\\|";

    public enum ConflictResolverType {
        DEFAULT, VALUE_CMP, TAG_CMP
    }

    ConflictResolverType type;
    /**
     * True means big-endian, as isBigEndian reports.
     */
    boolean endian;

    public ConflictResolverSchema(ConflictResolverType type, boolean endian) {
        this.type = type;
        this.endian = endian;
    }

    public ConflictResolverSchema(ConflictResolverType type) {
        this.type = type;
        this.endian = true;
    }

    public ConflictResolverSchema() {
        this.type = ConflictResolverType.DEFAULT;
        this.endian = true;
    }

    public ConflictResolverType getType() {
        return type;
    }

    public boolean isBigEndian() {
        return endian;
    }

    public void setType(ConflictResolverType type) {
        this.type = type;
    }

    public void setEndian(boolean endian) {
        this.endian = endian;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TYPE=");
        sb.append(type);
        sb.append("|");
        sb.append("BIGENDIAN=");
        sb.append(endian);

        return sb.toString();
    }

    /**
     * "TYPE=TAG_CMP|BIGENDIAN=false" splits into two parts, and each part is split again on =. One
     * or two parts are allowed and each must hold exactly one =; keys must match exactly, while
     * values are trimmed. Unknown keys are skipped. An unknown type name makes valueOf throw
     * IllegalArgumentException, and any value other than true, ignoring case, sets big-endian to
     * false.
     */
    public static ConflictResolverSchema fromString(String schema) {
        String[] parts = schema.split(DELIMETER);

        if (parts.length < 1 || parts.length > 2) {
            throw new IllegalArgumentException("Invalid conflict resolver " + schema + ", Example"
                                                + "TYPE=DEFAULT "
                                                + "TYPE=VALUE_CMP|BIGENDIAN=true "
                                                + "TYPE=TAG_CMP|BIGENDIAN=false");
        }

        ConflictResolverSchema resolver = new ConflictResolverSchema();
        for (String part : parts) {
            String[] configParts = part.split("=");
            if (configParts.length != 2) {
                throw new IllegalArgumentException("Invalid conflict resolver " + schema + ", Example"
                                                    + "TYPE=DEFAULT "
                                                    + "TYPE=VALUE_CMP|BIGENDIAN=true "
                                                    + "TYPE=TAG_CMP|BIGENDIAN=false");
            }
            if (configParts[0].equals("TYPE")) {
                resolver.setType(ConflictResolverType.valueOf(configParts[1].trim()));
            }

            if (configParts[0].equals("BIGENDIAN")) {
                resolver.setEndian(Boolean.valueOf(configParts[1].trim()));
            }
        }

        return resolver;
    }

}
