package com.alibaba.hbase.com.taobao.middleware.logger.json;

/**
 * Implemented by objects that can render themselves as complete JSON text.
 */
public interface JSONAware {

	/**
	 * @return JSON text
	 */
	String toJSONString();
}
