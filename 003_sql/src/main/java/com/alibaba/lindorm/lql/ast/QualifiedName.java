package com.alibaba.lindorm.lql.ast;

import java.util.Collections;
import java.util.List;

/**
 * A dotted name such as "ns.table"; the parts keep the case they were written in.
 */
public class QualifiedName {
    private final List<String> originalParts;

    public QualifiedName(List<String> originalParts) {
        this.originalParts = Collections.unmodifiableList(originalParts);
    }

    public List<String> getOriginalParts() {
        return originalParts;
    }

    @Override
    public String toString() {
        return String.join(".", originalParts);
    }
}
