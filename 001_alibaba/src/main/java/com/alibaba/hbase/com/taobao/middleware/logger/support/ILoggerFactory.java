/*
 * Produces Logger instances, looked up either by class or by name.
 */
package com.alibaba.hbase.com.taobao.middleware.logger.support;

import com.alibaba.hbase.com.taobao.middleware.logger.Logger;

public interface ILoggerFactory {

    public abstract Logger getLogger(Class<?> clazz);

    public abstract Logger getLogger(String name);
}
