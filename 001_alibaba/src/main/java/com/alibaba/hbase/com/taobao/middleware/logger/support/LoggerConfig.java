/*
 * Holds one shared string constant for the logger support package.
 */
package com.alibaba.hbase.com.taobao.middleware.logger.support;

public class LoggerConfig {

	public final static String MORE_INFO_URL = "";

}
