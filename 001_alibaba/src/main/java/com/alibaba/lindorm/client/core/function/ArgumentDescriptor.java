/*
 * Describes one function argument: its data type, fixed at construction, plus a nullable flag and
 * a default value that can still be changed through setters. The static of factories just forward
 * to the three constructors, so a descriptor can be built in one expression.
 */
package com.alibaba.lindorm.client.core.function;

import com.alibaba.lindorm.client.core.types.LDataType;

public class ArgumentDescriptor {

    private final LDataType type;
    /**
     * Start as false and null; the shorter constructors rely on these initial values rather than
     * setting them.
     */
    private boolean nullable = false;
    private Object defaultValue = null;

    public ArgumentDescriptor(LDataType type) {
        this.type = type;
    }

    public ArgumentDescriptor(LDataType type, boolean nullable) {
        this.type = type;
        this.nullable = nullable;
    }

    public ArgumentDescriptor(LDataType type, boolean nullable, Object defaultValue) {
        this.type = type;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
    }

    public LDataType getType() {
        return type;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public static ArgumentDescriptor of(LDataType type){
        return new ArgumentDescriptor(type);
    }

    public static ArgumentDescriptor of(LDataType type, boolean nullAble){
        return new ArgumentDescriptor(type,nullAble);
    }

    public static ArgumentDescriptor of(LDataType type, boolean nullAble, Object defaultValue){
        return new ArgumentDescriptor(type,nullAble,defaultValue);
    }

}
