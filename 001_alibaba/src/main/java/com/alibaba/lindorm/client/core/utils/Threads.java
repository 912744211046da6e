package com.alibaba.lindorm.client.core.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factories and a contention-free random number.
 */
public class Threads {

    private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);

    /**
     * Threads named prefix-pool{n}-t{m}, in the creating thread's group.
     */
    public static ThreadFactory getNamedThreadFactory(final String prefix) {
        SecurityManager s = System.getSecurityManager();
        final ThreadGroup threadGroup = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();

        return new ThreadFactory() {
            final AtomicInteger threadNumber = new AtomicInteger(1);
            private final int   poolNumber   = POOL_NUMBER.getAndIncrement();
            final ThreadGroup   group        = threadGroup;

            @Override
            public Thread newThread(Runnable r) {
                final String name = prefix + "-pool" + poolNumber + "-t" + threadNumber.getAndIncrement();
                return new Thread(group, r, name);
            }
        };
    }

    /**
     * Like getNamedThreadFactory, but the threads are daemons of normal priority, so they do not
     * keep the JVM alive.
     */
    public static ThreadFactory newDaemonThreadFactory(final String prefix) {
        final ThreadFactory namedFactory = getNamedThreadFactory(prefix);
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = namedFactory.newThread(r);
                if (!t.isDaemon()) {
                    t.setDaemon(true);
                }
                if (t.getPriority() != Thread.NORM_PRIORITY) {
                    t.setPriority(Thread.NORM_PRIORITY);
                }
                return t;
            }
        };
    }

    /**
     * A random int in [0, n).
     */
    public static int getFastRandom(int n) {
        return ThreadLocalRandom.current().nextInt(n);
    }
}
