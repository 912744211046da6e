package com.alibaba.hbase.com.taobao.middleware.logger.json;

import java.io.IOException;
import java.io.Writer;

/**
 * Streams JSON to a writer instead of building one string first.
 */
public interface JSONStreamAware {
	
	/**
	 * write JSON string to out.
	 */
	void writeJSONString(Writer out) throws IOException;
}
