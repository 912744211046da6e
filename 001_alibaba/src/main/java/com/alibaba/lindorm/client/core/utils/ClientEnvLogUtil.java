/*
 * Sends client loggers under the com.alibaba.lindorm prefix to their own size-rolled
 * lindorm-client.log file, with the level and async mode read from LindormClientConfig.
 * initClientLog is the entry point: it stops early when clientEnvLogEnabled or
 * lindorm.client.redirectlog is false, then sets the pattern, applies the level from
 * lindorm.client.log.level and activates the appender. The public static flags and limits are read
 * at call time, so changes made after initClientLog runs have no effect on the configured
 * appender.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.hbase.com.taobao.middleware.logger.Level;
import com.alibaba.hbase.com.taobao.middleware.logger.Logger;
import com.alibaba.hbase.com.taobao.middleware.logger.LoggerFactory;
import com.alibaba.hbase.com.taobao.middleware.logger.support.LoggerHelper;
import com.alibaba.lindorm.client.LindormClientConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientEnvLogUtil {
    private static final Log LOG                   = LogFactory.getLog(ClientEnvLogUtil.class);

    public static boolean    clientEnvLogEnabled   = true;
    public static boolean    clientLogAsyncEnabled = true;
    public static int        LOG_MAX_BACKUP_INDEX  = 4;           // files
    public static String     LOG_MAX_FILE_SIZE     = "256MB";
    public static String     LOG_PREFIX            = "com.alibaba.lindorm";

    public static void setEnabled(boolean enabled) {
        clientEnvLogEnabled = enabled;
    }

    /**
     * Case and surrounding spaces are ignored; null and unlisted names such as TRACE fall back to
     * INFO.
     */
    static Level getLogLevel(String level) {
        if (level == null) {
            return Level.INFO;
        }

        level = level.trim().toUpperCase();
        if ("ERROR".equals(level)) {
            return Level.ERROR;
        } else if ("WARN".equals(level)) {
            return Level.WARN;
        } else if ("DEBUG".equals(level)) {
            return Level.DEBUG;
        } else if ("OFF".equals(level)) {
            return Level.OFF;
        } else {
            return Level.INFO;
        }
    }

    public static void initClientLog() {
        try {
            if (!clientEnvLogEnabled) {
                LOG.info("No need to set client env log.");
                return;
            }

            LindormClientConfig config = LindormClientConfig.create();
            if (!config.getBoolean("lindorm.client.redirectlog", true)) {
                return;
            }

            // Stored in the static field because resetLogger reads it a few steps later, so this
            // assignment must come first.
            clientLogAsyncEnabled = config.getBoolean("lindorm.client.asynclog", true);
            LoggerHelper.setPattern("lindorm-client", "%d{ISO8601} [%t] %p %c: %m%n");
            Level logLevel = resetLoggerLevel(config);
            resetLogger();
            LOG.info("Successfully setting lindorm-client log properties. Log Level=" + logLevel.getName()
                     + ", isAsync " + clientLogAsyncEnabled);
        } catch (Throwable t) {
            // Any failure is only printed to standard output and not rethrown, so the caller goes
            // on with the existing logging setup.
            System.out.println("Failed loading client environment log because of " + t.getMessage());
        }
    }

    public static Level resetLoggerLevel(LindormClientConfig config) {
        // With env logging off no logger is touched and DEBUG is returned.
        if (!clientEnvLogEnabled) {
            LOG.info("No need to resetLoggerLevel since clientEnvLogEnabled=fasle");
            return Level.DEBUG;
        }

        Level logLevel = getLogLevel(config.get("lindorm.client.log.level"));
        Logger logger = LoggerFactory.getLogger(LOG_PREFIX);
        logger.setLevel(logLevel);
        LOG.info("Successfully set Log Level to " + logLevel.getName());
        return logLevel;
    }

    static void resetLogger() {
        Logger logger = LoggerFactory.getLogger(LOG_PREFIX);
        // Turning additivity off keeps these messages out of parent loggers' appenders, so they
        // land only in lindorm-client.log, written in GBK, rolled at 256MB with 4 backups by
        // default.
        logger.setAdditivity(false);
        logger.activateAppenderWithSizeRolling("lindorm-client", "lindorm-client.log", "GBK", LOG_MAX_FILE_SIZE,
            LOG_MAX_BACKUP_INDEX);
        if (clientLogAsyncEnabled) {
            // Async logging is only turned on when lindorm.client.asynclog was true or absent.
            logger.activateAsync(1024, 0);
        }
    }
}
