package com.alibaba.lindorm.client.core.utils;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Access to sun.misc.Unsafe for compare-and-swap on fields.
 */
public class UnsafeUtil {

    public static final Unsafe unsafe;

    static {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            unsafe = (Unsafe) f.get(null);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The offset of the named declared field, for the compare-and-swap calls.
     */
    public static long fieldOffset(Class<?> clazz, String fieldName) {
        try {
            return unsafe.objectFieldOffset(clazz.getDeclaredField(fieldName));
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }
}
