package com.alibaba.lindorm.client.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * VMPauseGuard is a helper class to detect whether the processes has been blocked/paused by safepoint operations of VM. In
 * JVM, There are some operations that will cause all threads to reach the safepoint and wait for the VM operation to be
 * finished. It will make the application to have a unpredictable stop-the-world pause. When JVM performs garbage collection,
 * it will extend existed safepoint operations, so application will get more serious stop-the-world pause. Application
 * developers can use this helper to debug latency reason.
 *
 */
public class VMPauseGuard {

    /**
     * Application threads stopped time of all safepoints at the beginning of the guard.
     */
    private final long totalPauseTimeAtBegin;

    /**
     * Count of all safepoints at the beginning of the guard.
     */
    private final long totalPauseCountAtBegin;

    /**
     * Create a new instance of VMPauseGuard.
     */
    public VMPauseGuard() {
        // Both baselines come from one snapshot, so time and count describe the same moment.
        VMPauseStats stats = getVMPauseStats();
        totalPauseTimeAtBegin = stats.totalPauseTime;
        totalPauseCountAtBegin = stats.totalPauseCount;
    }

    /**
     * Get all application threads stopped time during this guard's lifetime.
     * 
     * @return The total pause time of current VM since guard is created.
     */
    public long pauseTime() {
        VMPauseStats stats = getVMPauseStats();
        // Clamped at zero because the provider falls back to 0 when the runtime is unavailable, so
        // a later reading can be below the starting one; the difference never goes negative.
        return Math.max(stats.totalPauseTime - totalPauseTimeAtBegin, 0);
    }

    /**
     * Get the count of all VM pauses during this guard's lifetime.
     * 
     * @return The total count of VM pauses since guard is created.
     */
    public long pauseCount() {
        VMPauseStats stats = getVMPauseStats();
        // Clamped at zero for the same reason as pauseTime: a fallback reading of 0 after a
        // nonzero start would otherwise yield a negative count.
        return Math.max(stats.totalPauseCount - totalPauseCountAtBegin, 0);
    }

    /**
     * Get VM pause stats at current moment.
     * 
     * @return The VM pause stats.
     */
    static VMPauseStats getVMPauseStats() {
        return DEFAULT.get();
    }

    /**
     * VMPauseStats contains all pause stats at current moment.
     *
     */
    public static class VMPauseStats {

        public long totalPauseTime;

        public long totalPauseCount;

        public VMPauseStats(long totalPauseTime, long totalPauseCount) {
            this.totalPauseTime = totalPauseTime;
            this.totalPauseCount = totalPauseCount;
        }
    }

    /**
     * Built during class initialization, so the reflective lookup in the provider constructor runs
     * once under the class-loading lock.
     */
    private static VMPauseStatsProvider DEFAULT = new DefaultProvider();;

    /**
     * VMPauseStatsProvider provides VM pause stats for VMPauseGuard.
     *
     */
    public interface VMPauseStatsProvider {
        VMPauseStats get();
    }

    private static class DefaultProvider implements VMPauseStatsProvider {
        private static class Runtime {
            private Object runtime;
            private Method getSafepointCountMethod;
            private Method getTotalSafepointTimeMethod;

            Runtime(Object runtime, Method getSafepointCountMethod, Method getTotalSafepointTimeMethod) {
                this.runtime = runtime;
                this.getSafepointCountMethod = getSafepointCountMethod;
                this.getTotalSafepointTimeMethod = getTotalSafepointTimeMethod;
            }

            long getTotalSafepointTime() {
                try {
                    // A failed invocation reads as 0 rather than throwing, so callers only ever
                    // see a zero or a positive difference.
                    return (Long) getTotalSafepointTimeMethod.invoke(runtime);
                } catch (IllegalAccessException e) {
                    return 0;
                } catch (InvocationTargetException e) {
                    return 0;
                }
            }

            long getSafepointCount() {
                try {
                    return (Long) getSafepointCountMethod.invoke(runtime);
                } catch (IllegalAccessException e) {
                    return 0;
                } catch (InvocationTargetException e) {
                    return 0;
                }
            }
        }

        private final Runtime runtime;

        /**
         * A value of -1 means nothing has been read yet; the first get() always refreshes because
         * any current time exceeds -1.
         */
        private long cachedTotalSafepointTime = -1;
        private long cachedSafepointCount = -1;
        private long lastUpdateTime = -1;

        DefaultProvider() {

            Runtime rt = null;

            try {
                // The default provider is created in the static initializer of VMPauseGuard, so class loading
                // makes this reflective lookup thread safe.
                String className = "sun.management.ManagementFactoryHelper";
                Class<?> cls = Class.forName(className);
                Method getHotspotRuntimeMBeanMethod = cls.getMethod("getHotspotRuntimeMBean");
                Object runtime = getHotspotRuntimeMBeanMethod.invoke(null);

                Method getSafepointCountMethod = runtime.getClass().getMethod("getSafepointCount");
                // Lets reflective invocation work on the runtime's implementation class, which may
                // not be publicly accessible.
                getSafepointCountMethod.setAccessible(true);

                Method getTotalSafepointTimeMethod = runtime.getClass().getMethod("getTotalSafepointTime");
                getTotalSafepointTimeMethod.setAccessible(true);

                rt = new Runtime(runtime, getSafepointCountMethod, getTotalSafepointTimeMethod);
            } catch (Throwable e) {
                System.err.println(
                        "Failed to load sun.management.ManagementFactoryHelper, VMPauseGuard will be ignored: "
                                + e.getMessage());
            }

            this.runtime = rt;
        }

        private void readFromHotspotRuntime() {
            if (this.runtime == null) {
                cachedSafepointCount = 0;
                cachedTotalSafepointTime = 0;
                return;
            }
            cachedSafepointCount = this.runtime.getSafepointCount();
            cachedTotalSafepointTime = this.runtime.getTotalSafepointTime();
        }

        @Override
        public VMPauseStats get() {
            long now = System.currentTimeMillis();
            // Reads the runtime at most once per millisecond; calls within the same millisecond
            // reuse the cached values. The check and the cache fields are not synchronized, so
            // concurrent callers may trigger several reads.
            if (now > lastUpdateTime) {
                readFromHotspotRuntime();
                lastUpdateTime = now;
            }
            return new VMPauseStats(cachedTotalSafepointTime, cachedSafepointCount);
        }
    }
}
