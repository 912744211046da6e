/*
 * Wraps Log4j loggers in an adapter for the package's Logger interface. Each logging call may add
 * a bracketed code prefix, fill {} placeholders through format, and hand a trailing Throwable
 * argument to Log4j as the exception. The activation methods build one appender, remove the
 * logger's earlier appenders, attach the new one and record the product name. The product name is
 * kept in the wrapper, so activateConsoleAppender picks up the pattern of the product set by an
 * earlier activation. activateAsync wraps whatever appenders are attached at that moment, so it
 * must run after the appender is activated.
 */
package com.alibaba.hbase.com.taobao.middleware.logger;

import com.alibaba.hbase.com.taobao.middleware.logger.support.ILoggerFactory;
import com.alibaba.hbase.com.taobao.middleware.logger.support.LoggerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.AsyncAppender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Hands out loggers backed by Log4j 1.2. A product's log files go to
 * ${user.home}/logs/PRODUCT/FILE, laid out with the pattern LoggerHelper keeps for the product.
 * In the activate calls the first argument names the product, the second the file, and the third
 * the file's encoding.
 */
public class LoggerFactory {

    /**
     * Each call builds a new wrapper. Log4j returns the same logger for the same name, so wrappers
     * for one name share appenders and level. The product name is not shared, because it lives in
     * each wrapper.
     */
    private static final ILoggerFactory FACTORY = new ILoggerFactory() {
        @Override
        public Logger getLogger(Class<?> clazz) {
            return new Log4jLogger(org.apache.log4j.Logger.getLogger(clazz));
        }

        @Override
        public Logger getLogger(String name) {
            return new Log4jLogger(org.apache.log4j.Logger.getLogger(name));
        }
    };

    /**
     * Only the static methods are meant to be used, so no instances are created.
     */
    private LoggerFactory() {
    }

    public static Logger getLogger(String name) {
        return FACTORY.getLogger(name);
    }

    public static Logger getLogger(Class<?> clazz) {
        return FACTORY.getLogger(clazz);
    }

    /**
     * Replaces each {} of the pattern in turn with the next argument.
     */
    static String format(String pattern, Object... args) {
        // A null pattern comes back as null. With no arguments the text is returned untouched, so
        // any {} in it stays literal.
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        // The extra 16 characters per argument only size the buffer; the builder grows if needed.
        StringBuilder sb = new StringBuilder(pattern.length() + 16 * args.length);
        int start = 0;
        for (Object arg : args) {
            // For "a={} b={}" with (1, 2): idx 2 appends "a=1" and start becomes 4; idx 8 appends
            // " b=2" and start becomes 10. The empty tail gives "a=1 b=2". Extra arguments are
            // ignored, and unfilled placeholders stay literal: "x={} y={}" with (5) gives "x=5
            // y={}".
            int idx = pattern.indexOf("{}", start);
            if (idx < 0) {
                break;
            }
            sb.append(pattern, start, idx).append(arg);
            start = idx + 2;
        }
        sb.append(pattern, start, pattern.length());
        return sb.toString();
    }

    private static final class Log4jLogger implements Logger {
        private final org.apache.log4j.Logger delegate;
        /**
         * Volatile so that a product set by an activation on one thread is seen by others. It is
         * null until the first activation.
         */
        private volatile String               productName;

        Log4jLogger(org.apache.log4j.Logger delegate) {
            this.delegate = delegate;
        }

        /**
         * Code "E1" with message "x" gives "[E1] x"; a null code leaves the message as it is.
         */
        private static String withCode(String code, String msg) {
            return code == null ? msg : "[" + code + "] " + msg;
        }

        /**
         * The trailing Throwable still counts as a format argument, so if a placeholder is left
         * for it, its text also appears in the message.
         */
        private static Throwable lastThrowable(Object[] args) {
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                return (Throwable) args[args.length - 1];
            }
            return null;
        }

        @Override
        public void debug(String msg) {
            delegate.debug(msg);
        }

        @Override
        public void debug(String msg, Object... args) {
            // Checking the level first skips formatting when debug is off. The warn and error
            // methods do no such check and always format.
            if (delegate.isDebugEnabled()) {
                delegate.debug(format(msg, args), lastThrowable(args));
            }
        }

        @Override
        public void debug(String code, String msg) {
            delegate.debug(withCode(code, msg));
        }

        @Override
        public void debug(String code, String pattern, Object... args) {
            if (delegate.isDebugEnabled()) {
                delegate.debug(withCode(code, format(pattern, args)), lastThrowable(args));
            }
        }

        @Override
        public void info(String msg) {
            delegate.info(msg);
        }

        @Override
        public void info(String msg, Object... args) {
            if (delegate.isInfoEnabled()) {
                delegate.info(format(msg, args), lastThrowable(args));
            }
        }

        @Override
        public void info(String code, String msg) {
            delegate.info(withCode(code, msg));
        }

        @Override
        public void info(String code, String pattern, Object... args) {
            if (delegate.isInfoEnabled()) {
                delegate.info(withCode(code, format(pattern, args)), lastThrowable(args));
            }
        }

        @Override
        public void warn(String msg) {
            delegate.warn(msg);
        }

        @Override
        public void warn(String msg, Throwable e) {
            delegate.warn(msg, e);
        }

        @Override
        public void warn(String msg, Object... args) {
            delegate.warn(format(msg, args), lastThrowable(args));
        }

        @Override
        public void warn(String code, String msg) {
            delegate.warn(withCode(code, msg));
        }

        @Override
        public void warn(String code, String pattern, Object... args) {
            delegate.warn(withCode(code, format(pattern, args)), lastThrowable(args));
        }

        @Override
        public void error(String msg, String errorCode) {
            delegate.error(withCode(errorCode, msg));
        }

        @Override
        public void error(String msg, String errorCode, Throwable e) {
            delegate.error(withCode(errorCode, msg), e);
        }

        @Override
        public void error(String msg, String errorCode, Object... args) {
            delegate.error(withCode(errorCode, format(msg, args)), lastThrowable(args));
        }

        @Override
        public void error(String error, String code, String msg) {
            // The error tag is added with no space and is not null-checked. Error "DB", code "E2"
            // and message "down" give "[DB][E2] down"; a null error gives "[null]".
            delegate.error("[" + error + "]" + withCode(code, msg));
        }

        @Override
        public void error(String error, String code, String msg, Throwable e) {
            delegate.error("[" + error + "]" + withCode(code, msg), e);
        }

        @Override
        public void error(String error, String code, String msg, Object... args) {
            delegate.error("[" + error + "]" + withCode(code, format(msg, args)), lastThrowable(args));
        }

        @Override
        public boolean isDebugEnabled() {
            return delegate.isDebugEnabled();
        }

        @Override
        public boolean isInfoEnabled() {
            return delegate.isInfoEnabled();
        }

        @Override
        public boolean isWarnEnabled() {
            // Log4j 1.2 offers isDebugEnabled and isInfoEnabled directly, but WARN and ERROR must
            // be checked through isEnabledFor.
            return delegate.isEnabledFor(org.apache.log4j.Level.WARN);
        }

        @Override
        public boolean isErrorEnabled() {
            return delegate.isEnabledFor(org.apache.log4j.Level.ERROR);
        }

        @Override
        public Object getDelegate() {
            return delegate;
        }

        // ----- activation -----

        private static String logFile(String productName, String file) {
            // With user.home "/home/u", product "p" and file "a.log", this gives
            // "/home/u/logs/p/a.log".
            File dir = new File(new File(System.getProperty("user.home"), "logs"), productName);
            return new File(dir, file).getPath();
        }

        /**
         * Makes the given appender the logger's only one.
         */
        private void activate(String product, Appender appender) {
            this.productName = product;
            // Log4j closes the appenders it removes here, including an asynchronous wrapper. Any
            // activation therefore ends asynchronous mode until activateAsync is called again.
            delegate.removeAllAppenders();
            delegate.addAppender(appender);
        }

        private <T extends FileAppender> T fileAppender(T appender, String product, String file, String encoding) {
            appender.setName(product + "." + file);
            appender.setFile(logFile(product, file));
            appender.setLayout(new PatternLayout(LoggerHelper.getPattern(product)));
            if (encoding != null) {
                appender.setEncoding(encoding);
            }
            // Append mode keeps the contents of an existing file instead of truncating it. Callers
            // must still call activateOptions, after all setters, so the file gets opened.
            appender.setAppend(true);
            return appender;
        }

        @Override
        public void activateConsoleAppender(String target, String encoding) {
            ConsoleAppender appender = new ConsoleAppender();
            appender.setName(delegate.getName() + ".console");
            // Uses the product recorded by the last activation, so calling this after a file
            // activation keeps that product's pattern.
            appender.setLayout(new PatternLayout(LoggerHelper.getPattern(productName)));
            if (target != null) {
                // With a null target, the ConsoleAppender default of System.out stays in force.
                appender.setTarget(target);
            }
            if (encoding != null) {
                appender.setEncoding(encoding);
            }
            appender.activateOptions();
            activate(productName, appender);
        }

        @Override
        public void activateAppender(String product, String file, String encoding) {
            FileAppender appender = fileAppender(new FileAppender(), product, file, encoding);
            appender.activateOptions();
            activate(product, appender);
        }

        @Override
        @Deprecated
        public void activateAsyncAppender(String product, String file, String encoding) {
            activateAppender(product, file, encoding);
            // The file appender must be attached before wrapping it, since activateAsync only
            // wraps appenders that are already present. A threshold of 0 makes the queue blocking.
            activateAsync(AsyncAppender.DEFAULT_BUFFER_SIZE, 0);
        }

        @Override
        @Deprecated
        public void activateAsyncAppender(String product, String file, String encoding, int queueSize,
                                          int discardingThreshold) {
            activateAppender(product, file, encoding);
            activateAsync(queueSize, discardingThreshold);
        }

        @Override
        public void activateAppenderWithTimeAndSizeRolling(String product, String file, String encoding,
                                                           String timeBasedRollingPattern) {
            DailyRollingFileAppender appender = fileAppender(new DailyRollingFileAppender(), product, file,
                encoding);
            // Only the date pattern sets when the file rolls; there is no size limit.
            appender.setDatePattern(timeBasedRollingPattern);
            appender.activateOptions();
            activate(product, appender);
        }

        /**
         * Log4j 1.2 rolls either by time or by size: with a size limit the file rolls by size.
         */
        @Override
        public void activateAppenderWithTimeAndSizeRolling(String product, String file, String encoding,
                                                           String timeBasedRollingPattern, String perMaxSize) {
            // A single backup file is kept by default.
            activateAppenderWithTimeAndSizeRolling(product, file, encoding, timeBasedRollingPattern, perMaxSize,
                1);
        }

        @Override
        public void activateAppenderWithTimeAndSizeRolling(String product, String file, String encoding,
                                                           String timeBasedRollingPattern, String perMaxSize,
                                                           int maxBackupIndex) {
            // A null size falls back to rolling by time. Otherwise the time pattern is ignored and
            // the file rolls by size only.
            if (perMaxSize == null) {
                activateAppenderWithTimeAndSizeRolling(product, file, encoding, timeBasedRollingPattern);
            } else {
                activateAppenderWithSizeRolling(product, file, encoding, perMaxSize, maxBackupIndex);
            }
        }

        @Override
        public void activateAppenderWithSizeRolling(String product, String file, String encoding, String perMaxSize,
                                                    int maxBackupIndex) {
            RollingFileAppender appender = fileAppender(new RollingFileAppender(), product, file, encoding);
            // The size string is parsed by Log4j, for example "100MB". With maxBackupIndex 3,
            // rolled copies are kept as FILE.1 to FILE.3.
            appender.setMaxFileSize(perMaxSize);
            appender.setMaxBackupIndex(maxBackupIndex);
            appender.activateOptions();
            activate(product, appender);
        }

        /**
         * Puts the logger's appenders behind one asynchronous appender with a queue of queueSize
         * events. With a discarding threshold of 0 no event is dropped: logging waits while the
         * queue is full; otherwise events are dropped then.
         */
        @Override
        public void activateAsync(int queueSize, int discardingThreshold) {
            // Appenders are gathered first because the logger's list is changed afterwards.
            List<Appender> appenders = new ArrayList<Appender>();
            Enumeration<?> e = delegate.getAllAppenders();
            while (e.hasMoreElements()) {
                Appender appender = (Appender) e.nextElement();
                if (appender instanceof AsyncAppender) {
                    // If an asynchronous appender is already present, the call returns without
                    // nesting another one, and the existing queue settings stay.
                    return;
                }
                appenders.add(appender);
            }
            if (appenders.isEmpty()) {
                // A logger with no appenders of its own is left unchanged.
                return;
            }
            AsyncAppender async = new AsyncAppender();
            async.setName(delegate.getName() + ".async");
            async.setBufferSize(queueSize);
            // Any threshold of zero or below makes the queue blocking. A positive value lets Log4j
            // drop events when the queue is full.
            async.setBlocking(discardingThreshold <= 0);
            for (Appender appender : appenders) {
                async.addAppender(appender);
            }
            async.activateOptions();
            // removeAllAppenders would close the appenders the asynchronous one now writes to
            for (Appender appender : appenders) {
                delegate.removeAppender(appender);
            }
            // A logger holding file appender F ends up with only the asynchronous appender, which
            // forwards to F.
            delegate.addAppender(async);
        }

        /**
         * Each entry gives a queue size and a discarding threshold (Integers); the last one is
         * applied.
         */
        @Override
        public void activateAsync(List<Object[]> appenderRef) {
            // A null list leaves the logger unchanged.
            if (appenderRef == null) {
                return;
            }
            for (Object[] ref : appenderRef) {
                // Entries that are null or hold fewer than two values are skipped. Values that are
                // not Numbers throw ClassCastException. Once the first valid entry wraps the
                // appenders, later calls find the asynchronous appender and return.
                if (ref != null && ref.length >= 2) {
                    activateAsync(((Number) ref[0]).intValue(), ((Number) ref[1]).intValue());
                }
            }
        }

        /**
         * Writes this logger's events to the other logger's appenders too.
         */
        @Override
        public void activateAppender(Logger logger) {
            Object other = logger.getDelegate();
            // If the other logger's delegate is not a Log4j logger, nothing changes.
            if (!(other instanceof org.apache.log4j.Logger)) {
                return;
            }
            Enumeration<?> e = ((org.apache.log4j.Logger) other).getAllAppenders();
            List<Appender> own = new ArrayList<Appender>();
            // The current appenders are copied before any is removed, so the enumeration is not
            // read while the list changes.
            Enumeration<?> mine = delegate.getAllAppenders();
            while (mine.hasMoreElements()) {
                own.add((Appender) mine.nextElement());
            }
            for (Appender appender : own) {
                delegate.removeAppender(appender);
                // Removed appenders are closed only when the other logger does not also hold them.
                // Shared ones stay open because the other logger still writes to them.
                if (!((org.apache.log4j.Logger) other).isAttached(appender)) {
                    appender.close();
                }
            }
            while (e.hasMoreElements()) {
                // After this, the logger's events go to the other logger's appenders in place of
                // its own, plus its ancestors' appenders when additivity is on.
                delegate.addAppender((Appender) e.nextElement());
            }
            // The product name is copied so that a later console activation uses the other
            // logger's pattern.
            this.productName = logger.getProductName();
        }

        @Override
        public void setLevel(Level level) {
            // The names of this package's levels match Log4j's level names, so toLevel converts
            // them by name.
            delegate.setLevel(org.apache.log4j.Level.toLevel(level.getName()));
        }

        @Override
        public Level getLevel() {
            // The effective level is inherited from ancestors when none is set here. Levels
            // without a match round down: FATAL maps to ERROR, while TRACE and ALL map to DEBUG.
            org.apache.log4j.Level level = delegate.getEffectiveLevel();
            if (level.toInt() >= org.apache.log4j.Level.OFF_INT) {
                return Level.OFF;
            } else if (level.toInt() >= org.apache.log4j.Level.ERROR_INT) {
                return Level.ERROR;
            } else if (level.toInt() >= org.apache.log4j.Level.WARN_INT) {
                return Level.WARN;
            } else if (level.toInt() >= org.apache.log4j.Level.INFO_INT) {
                return Level.INFO;
            }
            return Level.DEBUG;
        }

        @Override
        public void setAdditivity(boolean additive) {
            // Setting this to false stops events from also reaching the appenders of parent
            // loggers.
            delegate.setAdditivity(additive);
        }

        @Override
        public String getProductName() {
            return productName;
        }
    }
}
