/*
 * Creates ArrayList, HashMap and HashSet instances. The map and set factories share capacity,
 * which sizes the table from the expected entry count so that filling it stays within the default
 * 0.75 load factor.
 */
package com.alibaba.lindorm.client.core.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Factories of collections.
 */
public class CollectionUtils {

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }

    @SafeVarargs
    public static <E> ArrayList<E> newArrayList(E... elements) {
        // The list starts sized to exactly the number of elements passed.
        ArrayList<E> list = new ArrayList<E>(elements.length);
        Collections.addAll(list, elements);
        return list;
    }

    public static <E> ArrayList<E> newArrayListWithCapacity(int initialArraySize) {
        return new ArrayList<E>(initialArraySize);
    }

    /**
     * A map that holds expectedSize entries without growing.
     */
    public static <K, V> HashMap<K, V> newHashMapWithExpectedSize(int expectedSize) {
        return new HashMap<K, V>(capacity(expectedSize));
    }

    public static <E> HashSet<E> newHashSetWithExpectedSize(int expectedSize) {
        return new HashSet<E>(capacity(expectedSize));
    }

    /**
     * Below 3 it adds one; otherwise it uses expectedSize / 0.75 + 1. For example, 12 gives 17,
     * which HashMap rounds up to a 32-slot table with threshold 24, so 12 entries fit without a
     * resize. From 2^30 up it returns Integer.MAX_VALUE.
     */
    private static int capacity(int expectedSize) {
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < (1 << 30)) {
            return (int) ((float) expectedSize / 0.75F + 1.0F);
        }
        return Integer.MAX_VALUE;
    }
}
