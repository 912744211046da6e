package com.alibaba.lindorm.client.core.search;

/**
 * Vector settings of a search index: the vector column, its dimension, the distance metric (for
 * example "l2", "ip" or "cosine") and the index algorithm (for example "hnsw").
 */
public class VectorAttribute {

    private final String column;
    private final int dimension;
    private final String metric;
    private final String algorithm;

    public VectorAttribute(String column, int dimension, String metric, String algorithm) {
        this.column = column;
        this.dimension = dimension;
        this.metric = metric;
        this.algorithm = algorithm;
    }

    public String getColumn() {
        return column;
    }

    public int getDimension() {
        return dimension;
    }

    public String getMetric() {
        return metric;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String toString() {
        return "(" + column + ", dimension=" + dimension + ", metric=" + metric + ", algorithm=" + algorithm + ")";
    }
}
