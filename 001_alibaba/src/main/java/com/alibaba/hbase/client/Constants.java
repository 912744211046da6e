/*
 * Holds configuration key names and their default values for client code that reads a Hadoop
 * Configuration. The class is deprecated and has no methods; each default sits just after the key
 * it belongs to.
 */
package com.alibaba.hbase.client;

/**
 * This class contains the config strings for {@link org.apache.hadoop.conf.Configuration}
 */
@Deprecated
public class Constants {
	public final static String USERNAME = "hbase.client.username";
	public final static String PASSWORD = "hbase.client.password";
	public final static String INSTANCEID = "hbase.client.instanceid";

	public static final String ALIHBASE_CLIENT_SCANNER_CACHING = "alihbase.client.scanner.caching";
	/**
	 * Used when the scanner caching key is absent from the configuration.
	 */
	public static final int ALIHBASE_CLIENT_SCANNER_CACHING_DEFAULT = 100;

	public static final String ALIHBASE_SERVER_NAME = "hbase.client.endpoint";

	// !! internal configuration items for AliHBase
	public static final int DEFAULT_THRIFT_PORT = 9190;
	public static final int DEFAULT_ALIHBASEUE_PORT = 30020;

	// 是否从公网访问云端点，默认否。
	public static final String ALIHBASE_ACCESS_FROM_INTERNET = "hbase.access.from.internet";
	public static final boolean ALIHBASE_ACCESS_FROM_INTERNET_DEFAULT = false;

	public static final String SOCKET_TIMEOUT_CONNECT = "hbase.ipc.client.socket.timeout.connect";
	/**
	 * Fallback value for the SOCKET_TIMEOUT_CONNECT key when it is unset.
	 */
	public static final int DEFAULT_SOCKET_TIMEOUT_CONNECT = 10000;

	public static final String PUBLIC_HOSTNAME_IDENTIFIER = "hbase.public.hostname.identifier";
	public static final String DEFAULT_PUBLIC_HOSTNAME_IDENTIFIER = "-proxy-hbaseue-pub";
}
