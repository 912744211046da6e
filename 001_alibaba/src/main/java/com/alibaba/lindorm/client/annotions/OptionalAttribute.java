package com.alibaba.lindorm.client.annotions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public long field that travels as the attribute of the given name, so that a peer which
 * does not know the field ignores it (see CompatibleVersionedObjectWithAttributes).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface OptionalAttribute {

    String attributeName();
}
