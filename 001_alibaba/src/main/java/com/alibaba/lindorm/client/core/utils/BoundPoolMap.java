/*
 * Extends PoolMap with a BoundRoundRobin pool type whose get hands out nothing until the pool
 * holds at least a shared bound size. Each put, remove, removeValue and clear recomputes that
 * bound from the number of resources pooled across all keys: below boundThreshold it is the
 * maximum pool size, and at or above it the smaller poolMinSize. Every BoundRoundRobin pool holds
 * the same AtomicInteger, so a change made through one key alters when all pools start reusing
 * resources.
 */
package com.alibaba.lindorm.client.core.utils;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * PoolMap that adds the BoundRoundRobin pool type, whose pools only hand out
 * resources once they hold at least the current bound size
 *  
 */
public class BoundPoolMap<K, V> extends PoolMap<K, V> {

    /**
     * the pool size to reach before resources are reused
     */
    private AtomicInteger boundMaxSize;

    /**
     * the min number can be used
     */
    private int           poolMinSize;

    /**
     * 
     * when the total pooled size reaches the threshold, just use the poolMinSize
     */
    private int           boundThreshold;

    public BoundPoolMap(PoolType poolType, int poolMinSize, int poolMaxSize, int boundThreshold) {
        // Both the parent's limit and the initial bound take the larger of min and max, so swapped
        // arguments still give a usable cap.
        super(poolType, Math.max(poolMinSize, poolMaxSize));
        this.boundMaxSize = new AtomicInteger(Math.max(poolMinSize, poolMaxSize));
        this.poolMinSize = poolMinSize;
        this.boundThreshold = boundThreshold;
    }

    @Override
    public V put(K key, V value) {
        V result = super.put(key, value);
        resetBoundSize();
        return result;
    }

    @Override
    public V remove(Object key) {
        V result = super.remove(key);
        resetBoundSize();
        return result;
    }

    @Override
    public boolean removeValue(K key, V value) {
        boolean result = super.removeValue(key, value);
        resetBoundSize();
        return result;
    }

    @Override
    public void clear() {
        super.clear();
        resetBoundSize();
    }

    private void resetBoundSize() {
        int totalSize = 0;
        for (Pool<V> pool : pools.values()) {
            totalSize += pool.size();
        }
        // With threshold 100, min 2 and max 8, a total of 100 pooled resources drops the bound to
        // 2, so each pool reuses once it holds 2.
        if (totalSize >= boundThreshold) {
            boundMaxSize.set(poolMinSize);
        } else {
            boundMaxSize.set(poolMaxSize);
        }
    }

    @Override
    protected Pool<V> createPool() {
        if (PoolType.BoundRoundRobin.equals(poolType)) {
            return new BoundRoundRobinPool<V>(poolMaxSize, boundMaxSize);
        } else {
            return super.createPool();
        }
    }

    class BoundRoundRobinPool<R> extends CopyOnWriteArrayList<R> implements Pool<R> {

        private static final long serialVersionUID = -2314552956607096361L;

        private int               limitSize;

        private AtomicInteger     boundMaxSize;

        private int               nextResource     = 0;

        public BoundRoundRobinPool(int limitSize, AtomicInteger boundMaxSize) {
            this.limitSize = limitSize;
            this.boundMaxSize = boundMaxSize;
        }

        @Override
        public R put(R resource) {
            // Resources past limitSize are dropped without notice, and null is always returned.
            if (size() < limitSize) {
                add(resource);
            }
            return null;
        }

        @Override
        public R get() {
            int seenSize;
            while ((seenSize = size()) != 0) {
                // Returns null while the pool is smaller than the bound, so nothing is reused
                // until the pool has grown that far.
                if (seenSize < boundMaxSize.get()) {
                    return null;
                }
                try {
                    // Round-robin pick: counter 7 over 3 resources gives index 1; if the list
                    // shrank after size() was read, the catch lets the loop retry with the new
                    // size.
                    return get(Math.abs(nextResource++) % seenSize);
                } catch (IndexOutOfBoundsException ie) {
                    // ignore 
                }
            }
            return null;
        }

        @Override
        public Collection<R> values() {
            // Returns the live list itself, not a copy.
            return this;
        }
    }
}
