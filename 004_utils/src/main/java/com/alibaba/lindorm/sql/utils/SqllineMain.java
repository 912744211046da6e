/*
 * Loads the search and table driver classes, then hands the arguments to the SQLLine console; any
 * startup exception is printed instead of rethrown.
 */
package com.alibaba.lindorm.sql.utils;

import com.alibaba.lindorm.sql.client.search.LindormSearchDriver;
import com.alibaba.lindorm.sql.client.table.LindormTableDriver;

import sqlline.SqlLine;

/**
 * The main for sqlline.
 *
 */
public class SqllineMain {

    public static void main(String[] args) throws Exception {
        try {
            // 注册 search 驱动类
            Class.forName(LindormSearchDriver.class.getName());
            // 注册 table 驱动类
            Class.forName(LindormTableDriver.class.getName());
            // Reached only if both driver classes loaded, so a failed load stops the console from
            // starting.
            SqlLine.main(args);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
