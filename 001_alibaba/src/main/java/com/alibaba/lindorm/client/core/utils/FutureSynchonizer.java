/*
 * One-shot completion signal: done stores a non-null value exactly once through a
 * compare-and-swap, and waiters block until value is non-null. The first waiter to claim the
 * blocker slot parks, so done can wake it directly with unpark. A waiter that finds the slot taken
 * waits on this object's monitor instead, which done also notifies. Null means not done, so done
 * rejects null, and the no-argument done stores a private placeholder.
 */
package com.alibaba.lindorm.client.core.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;

public class FutureSynchonizer {
    /**
     * Null until done; after that it never changes, because the swap only succeeds from null.
     */
    private volatile Object    value       = null;
    /**
     * Holds the thread currently parked in await or tryWait, or null. It is claimed by
     * compare-and-swap and cleared in finally so that a later waiter can use the park path.
     */
    private volatile Thread    blocker     = null;

    public void done() {
        done(VOID_VALUE);
    }

    public void done(Object value) {
        if (value == null)
            throw new NullPointerException();

        // A second call finds value non-null, fails the swap and throws, leaving the first value
        // in place.
        if (!UnsafeUtil.unsafe.compareAndSwapObject(this, VALUE, null, value))
            throw new IllegalStateException("Should not done twice.");

        // The value is published before blocker is read, so a waiter that registers after this
        // read still finds the value on its loop check and does not park.
        Thread blockedThread = blocker;

        if (blockedThread != null) {
            LockSupport.unpark(blockedThread);
        }
        // Monitor waiters are woken whether or not a parked thread is still registered.
        synchronized (this) {
            this.notifyAll();
        }
    }

    public boolean isDone() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }

    public void await() throws InterruptedException {
        if (value != null)
            return;

        Thread cur = Thread.currentThread();
        if (UnsafeUtil.unsafe.compareAndSwapObject(this, BLOCKER, null, cur)) {
            try {
                while (value == null) {
                    LockSupport.park(this);
                    // Park may return because of an interrupt; Thread.interrupted clears the flag
                    // and it is reported as InterruptedException.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                }

            } finally {
                blocker = null;
            }
        } else {
            synchronized (this) {
                // done() publishes the value before it notifies under this monitor, so checking it
                // here misses no notification, and a spurious wakeup waits again.
                while (value == null) {
                    this.wait();
                }
            }
        }
    }

    public void await(long time, TimeUnit tu) throws InterruptedException, TimeoutException {
        tryWait(time, tu);
        // tryWait returns quietly when time runs out; this wrapper turns a still-null value into
        // TimeoutException.
        if (value == null)
            throw new TimeoutException();
    }

    public void tryWait(long time, TimeUnit tu) throws InterruptedException {
        if (value != null)
            return;

        Thread cur = Thread.currentThread();
        if (UnsafeUtil.unsafe.compareAndSwapObject(this, BLOCKER, null, cur)) {
            try {
                long resttime = tu.toNanos(time);
                boolean restTimeIsNanos = true;

                // toNanos saturates on overflow. When it gives Long.MIN_VALUE the time is
                // recomputed in milliseconds, and if that also saturates resttime becomes
                // Long.MAX_VALUE; the loop then counts in milliseconds.
                if (resttime == Long.MIN_VALUE) {
                    resttime = tu.toMillis(time);
                    if (resttime == Long.MIN_VALUE)
                        resttime = Long.MAX_VALUE;
                    restTimeIsNanos = false;
                }

                while (resttime > 0 && value == null) {
                    long start = System.nanoTime();
                    // Each park is capped at MAX_PARKTIME, one day; the loop parks again until the
                    // time is used up or the value appears.
                    LockSupport.parkNanos(this, Math.min(resttime, MAX_PARKTIME));
                    long took = System.nanoTime() - start;
                    // In millisecond mode each pass subtracts at least 1, so a park shorter than a
                    // millisecond still uses up time: 0.3 ms elapsed counts as 1.
                    resttime -= (restTimeIsNanos ? took : Math.max(1, TimeUnit.NANOSECONDS.toMillis(took)));
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                }
            } finally {
                blocker = null;
            }
        } else {
            synchronized (this) {
                // timedWait never turns a time under a millisecond into wait(0), which has no
                // timeout; the rest of the time is tracked across wakeups.
                long resttime = tu.toNanos(time);
                while (resttime > 0 && value == null) {
                    long start = System.nanoTime();
                    TimeUnit.NANOSECONDS.timedWait(this, resttime);
                    resttime -= System.nanoTime() - start;
                }
            }
        }
    }

    private static final long     BLOCKER      = UnsafeUtil.fieldOffset(FutureSynchonizer.class, "blocker");
    private static final long     VALUE        = UnsafeUtil.fieldOffset(FutureSynchonizer.class, "value");
    private static final long     MAX_PARKTIME = TimeUnit.DAYS.toNanos(1);
    private static final Object   VOID_VALUE   = new Object();
}
