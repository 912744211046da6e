/*
 * Lists the configuration operations a logger offers: console, plain and rolling file appenders,
 * asynchronous output, reuse of another logger's appender, and level and additivity settings. The
 * time-and-size rolling overloads add parameters in turn, first a per-file max size and then a max
 * backup index. Logger extends this interface and this interface takes a Logger, so the two depend
 * on each other.
 */
package com.alibaba.hbase.com.taobao.middleware.logger.option;

import com.alibaba.hbase.com.taobao.middleware.logger.Level;
import com.alibaba.hbase.com.taobao.middleware.logger.Logger;

import java.util.List;

public interface ActivateOption {

    void activateConsoleAppender(String pattern, String limit);

    void activateAppender(String fileName, String filePattern, String pattern);

    /**
     * Both async-appender forms are deprecated; the activateAsync overloads take the queue size
     * and discarding threshold instead.
     */
    @Deprecated
    void activateAsyncAppender(String fileName, String filePattern, String pattern);

    @Deprecated
    void activateAsyncAppender(String appenderName, String fileName, String filePattern, int queueSize, int discardingThreshold);

    void activateAppenderWithTimeAndSizeRolling(String fileName, String filePattern, String pattern, String timeBasedRollingPattern);

    void activateAppenderWithTimeAndSizeRolling(String fileName, String filePattern, String pattern, String timeBasedRollingPattern, String perMaxSize);

    void activateAppenderWithTimeAndSizeRolling(String fileName, String filePattern, String pattern, String timeBasedRollingPattern, String perMaxSize, int maxBackupIndex);

    void activateAppenderWithSizeRolling(String fileName, String filePattern, String pattern, String perMaxSize, int maxBackupIndex);

    void activateAsync(int queueSize, int discardingThreshold);

    void activateAsync(List<Object[]> appenderRef);

    void activateAppender(Logger appender);

    void setLevel(Level level);

    Level getLevel();

    /**
     * 设置是否向上传递
     * @param additive
     */
    void setAdditivity(boolean additive);

    String getProductName();
}
