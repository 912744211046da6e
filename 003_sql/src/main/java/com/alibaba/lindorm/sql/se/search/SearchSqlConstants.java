/*
 * Holds a shared string constant for the search SQL code.
 */
package com.alibaba.lindorm.sql.se.search;

public class SearchSqlConstants {

    public static final String TEST_URL = "test-url";
}
