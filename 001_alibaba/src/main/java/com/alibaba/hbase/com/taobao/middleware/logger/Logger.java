/*
 * Declares the logging calls used by this package: debug, info, warn and error, some taking a code
 * and format arguments. It also has level checks and access to the underlying logger. Because it
 * extends ActivateOption, every logger also exposes the appender, level and additivity
 * configuration methods.
 */
package com.alibaba.hbase.com.taobao.middleware.logger;

import com.alibaba.hbase.com.taobao.middleware.logger.option.ActivateOption;

public interface Logger extends ActivateOption {

    void debug(String msg);

    void debug(String msg, Object... args);

    void debug(String code, String msg);

    void debug(String code, String pattern, Object... args);

    void info(String msg);

    void info(String msg, Object... args);

    void info(String code, String msg);

    void info(String code, String pattern, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable e);

    void warn(String msg, Object... args);

    void warn(String code, String msg);

    void warn(String code, String pattern, Object... args);

    /**
     * Every error overload takes an error code string alongside the message, unlike the
     * single-message forms of the other levels.
     */
    void error(String msg, String errorCode);

    void error(String msg, String errorCode, Throwable e);

    void error(String msg, String errorCode, Object... args);

    void error(String error, String code, String msg);

    void error(String error, String code, String msg, Throwable e);

    void error(String error, String code, String msg, Object... args);

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();
    
    /**
     * Return the delegated logger (such as an {@link java.util.logging} or <a href="https://logging.apache.org/log4j/1.2/">Log4j  1.2</a> logger)
     */
    Object getDelegate();
}
