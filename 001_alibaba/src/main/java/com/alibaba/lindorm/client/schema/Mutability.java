/*
 * Enumerates the row mutability modes a table can have and groups them with static predicates;
 * every predicate returns false for null.
 */
package com.alibaba.lindorm.client.schema;

public enum Mutability {
    // All rows are immutable and not queryable by timestamp.
    IMMUTABLE,

    // All rows are immutable and are queryable by timestamp.
    IMMUTABLE_ROWS,

    // Rows are stored by timestamp but only the latest value will be returned, except for futures.
    MUTABLE_LATEST,

    // Rows are stored by timestamp and all available rows will be returned.
    @Deprecated
    MUTABLE_ALL,

    // Rows are stored by timestamp and will utilize common underinline column design
    // under dynamic column table schema
    MUTABLE_UDT;

    public static Mutability getMutability(String mutability) {
        // Null passes through as null; other text must match a constant name exactly, or valueOf
        // throws IllegalArgumentException.
        return null == mutability ? null : Mutability.valueOf(mutability);
    }

    public static boolean isImmutableRow(Mutability mutability) {
        return mutability == IMMUTABLE ||
               mutability == IMMUTABLE_ROWS;
    }

    public static boolean isMutable(Mutability mutability) {
        // Each constant falls in exactly one of isImmutableRow and isMutable; MUTABLE_ALL counts
        // as mutable and also as UDT-capable below.
        return mutability == MUTABLE_LATEST ||
               mutability == MUTABLE_ALL ||
                mutability == MUTABLE_UDT;
    }

    public static boolean isUDTMutateSupported(Mutability mutability) {
        return mutability == MUTABLE_UDT ||
               mutability == MUTABLE_ALL;
    }
}
