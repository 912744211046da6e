package com.alibaba.lindorm.client.core.utils;

import java.util.Random;

/**
 * What the data types' randomData draws from: the random source, how many elements a collection
 * gets, and how long a string may be.
 */
public class DataGenerator {

    private final Random random;
    private final int    count;
    private final int    maxLength;

    public DataGenerator(Random random, int count, int maxLength) {
        this.random = random;
        this.count = count;
        this.maxLength = maxLength;
    }

    public Random getRandom() {
        return random;
    }

    public int getCount() {
        return count;
    }

    public int getMaxLength() {
        return maxLength;
    }
}
