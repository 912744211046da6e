package com.alibaba.lindorm.search.common.util;

/**
 * How the collections of a time-routed alias are suffixed: by the start date
 * ({@code yyyy-MM-dd[_HH[_mm[_ss]]]}) or by the start time in epoch milliseconds.
 */
public enum TimeRoutedCollectionSuffix {
    DATE,
    MS
}
