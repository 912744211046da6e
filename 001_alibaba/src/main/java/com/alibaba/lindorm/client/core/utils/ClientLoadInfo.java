/*
 * Samples system-wide CPU load and load average on a background daemon thread and hands out the
 * latest values as snapshots for client-side reporting. The static initializer starts one updater
 * thread when the class loads. That thread waits for the configured interval, then asks the
 * provider to copy fresh readings into its cached fields, and callers read those fields through
 * getLoadInfo or getLoadInfoMsg. The provider binds to the platform operating-system MXBean by
 * reflection once, so if that binding fails every reading stays at 0.0. close stops the current
 * thread and start replaces it with a new one, both under the class lock.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientLoadInfo {

    private static final Log   LOG                    = LogFactory
                                                          .getLog(ClientLoadInfo.class
                                                              .getName());

    /**
     * Volatile because start swaps in a new thread object that the other methods read without
     * taking the class lock.
     */
    private static volatile InfoUpdater updater       = new InfoUpdater();
    private static final LoadInfoProvider loadInfoProvider = new LoadInfoProvider();
    /**
     * Wait time between samples in milliseconds; the running thread reads it afresh on every loop,
     * so a change applies from the next wait.
     */
    private static volatile int updaterPauseInMS      = 1000;

    static {
        updater.setDaemon(true);
        updater.start();
    }

    /**
     * Does nothing once the updater is stopped; otherwise adopts the configured interval, and the
     * early equality check skips locking when the value is unchanged.
     */
    public static void updateConfig(LindormClientConfig config) {
        if (updater.isStopped) {
            return;
        }

        int new_updaterPauseInMS = config.getInt(
            "lindorm.client.load.update.interval", LindormClientConstants.DEFAULT_CLIENT_LOAD_UPDATE_INTERVAL);
        if (new_updaterPauseInMS == updaterPauseInMS) {
            return;
        }

        // Compares again after taking the updater's lock, since another caller may have written
        // the value in the meantime.
        synchronized (updater) {
            if (new_updaterPauseInMS != updaterPauseInMS) {
                updaterPauseInMS = new_updaterPauseInMS;
            }
        }
    }

    /**
     * Builds a new thread only when the current one has been stopped, so a call while one is
     * running does nothing.
     */
    public synchronized static void start() {
        if (!updater.isStopped) {
            return;
        }
        updater = new InfoUpdater();
        updater.setDaemon(true);
        updater.start();
    }

    /**
     * Marks the thread stopped and interrupts its wait; it does not wait for the thread to exit.
     */
    public synchronized static void close() {
        if (!updater.isStopped) {
            updater.close();
        }
    }

    /**
     * Returns an empty string while stopped; otherwise it formats the cached readings. For
     * example, a CPU load of 0.12345 and a load of 1.234 give ", system=12.35%/1.23", because the
     * CPU fraction becomes a percent with two decimals and the load is rounded to two decimals.
     */
    public static String getLoadInfoMsg() {
        if (!updater.isStopped) {
            LoadInfo loadInfo = getLoadInfo();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(", system=")
                .append(Math.round(loadInfo.systemCpuLoad * 10000) / 100.0)
                .append("%/")
                .append(Math.round(loadInfo.systemLoad * 100) / 100.0);
            return stringBuilder.toString();
        } else {
            return "";
        }
    }

    /**
     * Builds a new LoadInfo from the cached values on each call, so the result does not change
     * when the updater samples again; before the first sample both values are 0.0.
     */
    public static LoadInfo getLoadInfo() {
        return loadInfoProvider.get();
    }

    /**
     * Sampling loop thread; isStopped is volatile, so a close from another thread is seen at the
     * next loop check.
     */
    private static class InfoUpdater extends Thread {
        private volatile boolean isStopped = false;
        private final Object     sleepLock = new Object();

        InfoUpdater() {
            this.setName("ClientLoadInfoUpdater");
        }

        public void close() {
            isStopped = true;
            interrupt();
        }

        @Override
        public void run() {
            LOG.info(this.getName() + " starts");
            while (!isStopped) {
                synchronized (sleepLock) {
                    try {
                        // A timed wait on a private lock; an interrupt from close ends it early
                        // and is swallowed.
                        sleepLock.wait(updaterPauseInMS);
                    } catch (InterruptedException ignored) {
                    }
                }
                
                // Runs even after an interrupt, so closing yields one last reading before the loop
                // sees isStopped and exits.
                loadInfoProvider.readFromRuntime();
            }
            LOG.info(this.getName() + " exits");
        }
    }

    public static class LoadInfo {
        /**
         * System-wide CPU load average.  The value is a double
         * in the [0.0,1.0] interval. A value of 0.0 means that all CPUs were
         * idle during the recent period of time observed, while a value
         * of 1.0 means that all CPUs were actively running 100% of the time
         * during the recent period being observed.  All values betweens 0.0
         * and 1.0 are possible depending of the activities going on in the
         * system.
         */
        public double systemCpuLoad;

        /**
         * System-wide load average.
         */
        public double systemLoad;

        public LoadInfo(double systemCpuLoad, double systemLoad) {
            this.systemCpuLoad = systemCpuLoad;
            this.systemLoad = systemLoad;
        }

        /**
         * Uses the same rounding as getLoadInfoMsg, e.g. "systemCpuLoad=12.35%, systemLoad=1.23".
         */
        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("systemCpuLoad=")
                .append(Math.round(systemCpuLoad * 10000) / 100.0)
                .append("%").append(", systemLoad=")
                .append(Math.round(systemLoad * 100) / 100.0);
            return stringBuilder.toString();
        }
    }

    /**
     * Holds the reflective binding and the last sampled values; the updater thread writes the
     * cache and callers read it through get.
     */
    private static class LoadInfoProvider {
        private final Runtime runtime;

        private double        cachedSystemCpuLoad;
        private double        cachedSystemLoad;
        
        /**
         * Pairs the MXBean object with its two looked-up methods, so each reading is one
         * reflective call.
         */
        private static class Runtime {
            private final Object runtime;
            private final Method getSystemCpuLoadMethod;
            private final Method getSystemLoadAverageMethod;

            Runtime(Object runtime, Method getSystemCpuLoadMethod, Method getSystemLoadAverageMethod) {
                this.runtime = runtime;
                this.getSystemCpuLoadMethod = getSystemCpuLoadMethod;
                this.getSystemLoadAverageMethod = getSystemLoadAverageMethod;
            }
            
            /**
             * An access or invocation failure yields 0.0 instead of throwing, so one bad sample
             * does not end the updater loop.
             */
            double getSystemCpuLoad() {
                try {
                    return (Double) getSystemCpuLoadMethod.invoke(runtime);
                } catch (IllegalAccessException e) {
                    return 0.0d;
                } catch (InvocationTargetException e) {
                    return 0.0d;
                }
            }

            double getSystemLoad() {
                try {
                    return (Double) getSystemLoadAverageMethod.invoke(runtime);
                } catch (IllegalAccessException e) {
                    return 0.0d;
                } catch (InvocationTargetException e) {
                    return 0.0d;
                }
            }
        }
        
        /**
         * Loads ManagementFactory by name, fetches its operating-system MXBean and looks both
         * methods up on the bean's concrete class; if any step throws, the error is logged and
         * runtime stays null.
         */
        LoadInfoProvider() {
            String className = "java.lang.management.ManagementFactory";
            Runtime rt = null;
            try {
                Class<?> cls =  Class.forName(className);
                Method getOperatingSystemMXBean = cls.getMethod("getOperatingSystemMXBean");
                Object runtime = getOperatingSystemMXBean.invoke(null);
                Method getSystemCpuLoadMethod = runtime.getClass().getMethod("getSystemCpuLoad");
                //set this accessible, avoiding java access check
                getSystemCpuLoadMethod.setAccessible(true);
                Method getSystemLoadAverageMethod = runtime.getClass().getMethod("getSystemLoadAverage");
                //see above
                getSystemLoadAverageMethod.setAccessible(true);
                rt = new Runtime(runtime, getSystemCpuLoadMethod, getSystemLoadAverageMethod);
            } catch (Throwable e) {
                //catch all throwables, rt will be null
                LOG.error("Failed to load "+className+", ClientLoadInfo will be ignored: "+e.getMessage());
            }
                        
            // A null runtime makes readFromRuntime a no-op, leaving the cached values at 0.0.
            runtime = rt;
        }

        public void readFromRuntime() {
            if (runtime != null) {
                cachedSystemCpuLoad = runtime.getSystemCpuLoad();
                cachedSystemLoad = runtime.getSystemLoad();
            }
        }

        public LoadInfo get() {
            return new LoadInfo(cachedSystemCpuLoad, cachedSystemLoad);
        }
    }
}
