/*
 * Names the formats for rendering rowkey bytes, each with a lowercase label from toString and a
 * case-insensitive parser.
 */
package com.alibaba.lindorm.client.core.meta;

import java.util.Locale;

/**
 * Byte formatter for rowkey
 */
public enum ExternalIndexRowFormatterType {
    STRING("string"),
    HEX("hex");

    private String formatterType;

    ExternalIndexRowFormatterType(String formatterType) {
        this.formatterType = formatterType;
    }

    @Override
    public String toString() {
        return this.formatterType;
    }

    /**
     * Upper-cases with the root locale, so "hex" and "Hex" both give HEX. Null gives null, and any
     * other text throws IllegalArgumentException.
     */
    public static ExternalIndexRowFormatterType getRowFormatterType(String type) {
        return type == null ? null : ExternalIndexRowFormatterType.valueOf(type.toUpperCase(Locale.ROOT));
    }
}
