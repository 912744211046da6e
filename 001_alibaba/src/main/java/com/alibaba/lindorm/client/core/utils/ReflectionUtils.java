/*
 * Creates objects through each class's declared no-argument constructor. The map caches the
 * constructor, already made accessible, per class, so later calls skip the lookup.
 */
package com.alibaba.lindorm.client.core.utils;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds objects of a class through its no-argument constructor, which may be non-public.
 */
public class ReflectionUtils {

    private static final ConcurrentHashMap<Class<?>, Constructor<?>> CONSTRUCTOR_CACHE =
            new ConcurrentHashMap<Class<?>, Constructor<?>>();

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Class<T> theClass) {
        try {
            Constructor<T> meth = (Constructor<T>) CONSTRUCTOR_CACHE.get(theClass);
            if (meth == null) {
                meth = theClass.getDeclaredConstructor();
                meth.setAccessible(true);
                // Two threads that miss together may both look the constructor up and put it.
                CONSTRUCTOR_CACHE.put(theClass, meth);
            }
            return meth.newInstance();
        } catch (Exception e) {
            // A missing constructor or a constructor that throws comes out as this unchecked
            // exception, with the cause attached.
            throw new RuntimeException("Can not create an instance of " + theClass, e);
        }
    }
}
