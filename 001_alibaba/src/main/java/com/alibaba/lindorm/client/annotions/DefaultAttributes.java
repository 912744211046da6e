package com.alibaba.lindorm.client.annotions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Default values of optional attribute fields, taken when the attribute is missing on reading.
 */
public class DefaultAttributes {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DefaultLong {

        long value();
    }
}
