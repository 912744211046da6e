package com.alibaba.lindorm.client.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps several resources per key, up to poolMaxSize each, in a Pool of the map's type; get hands
 * out one of them, or null when a new one should be made and put.
 */
public class PoolMap<K, V> {

    public enum PoolType {
        /**
         * Up to the max size, each get returns the next resource in turn.
         */
        RoundRobin,
        /**
         * Like RoundRobin, but resources are reused only once the pool holds a bound size
         * (see BoundPoolMap).
         */
        BoundRoundRobin
    }

    protected final PoolType             poolType;

    protected final int                  poolMaxSize;

    protected final Map<K, Pool<V>>      pools = new ConcurrentHashMap<K, Pool<V>>();

    public PoolMap(PoolType poolType, int poolMaxSize) {
        this.poolType = poolType;
        this.poolMaxSize = poolMaxSize;
    }

    public V get(K key) {
        Pool<V> pool = pools.get(key);
        return pool != null ? pool.get() : null;
    }

    public V put(K key, V value) {
        Pool<V> pool = pools.get(key);
        if (pool == null) {
            Pool<V> created = createPool();
            pool = ((ConcurrentHashMap<K, Pool<V>>) pools).putIfAbsent(key, created);
            if (pool == null) {
                pool = created;
            }
        }
        return pool != null ? pool.put(value) : null;
    }

    /**
     * Drops the key's whole pool.
     */
    public V remove(Object key) {
        Pool<V> pool = pools.remove(key);
        if (pool != null) {
            pool.clear();
        }
        return null;
    }

    /**
     * Drops one resource of the key, and the key's pool once it is empty.
     */
    public boolean removeValue(K key, V value) {
        Pool<V> pool = pools.get(key);
        boolean res = false;
        if (pool != null) {
            res = pool.remove(value);
            if (res && pool.size() == 0) {
                pools.remove(key);
            }
        }
        return res;
    }

    /**
     * The resources of all keys.
     */
    public Collection<V> values() {
        Collection<V> values = new ArrayList<V>();
        for (Pool<V> pool : pools.values()) {
            Collection<V> poolValues = pool.values();
            if (poolValues != null) {
                values.addAll(poolValues);
            }
        }
        return values;
    }

    /**
     * The resources of one key.
     */
    public Collection<V> values(K key) {
        Collection<V> values = new ArrayList<V>();
        Pool<V> pool = pools.get(key);
        if (pool != null) {
            Collection<V> poolValues = pool.values();
            if (poolValues != null) {
                values.addAll(poolValues);
            }
        }
        return values;
    }

    public void clear() {
        for (Pool<V> pool : pools.values()) {
            pool.clear();
        }
        pools.clear();
    }

    protected Pool<V> createPool() {
        return new RoundRobinPool<V>(poolMaxSize);
    }

    /**
     * Hands out its resources in turn once it holds maxSize of them; until then get returns null
     * so that callers make more.
     */
    static class RoundRobinPool<R> extends CopyOnWriteArrayList<R> implements Pool<R> {
        private static final long serialVersionUID = 1L;

        private final int         maxSize;
        private int               nextResource     = 0;

        RoundRobinPool(int maxSize) {
            this.maxSize = maxSize;
        }

        @Override
        public R put(R resource) {
            if (size() < maxSize) {
                add(resource);
            }
            return null;
        }

        @Override
        public R get() {
            int seenSize;
            while ((seenSize = size()) != 0) {
                if (seenSize < maxSize) {
                    return null;
                }
                try {
                    return get(Math.abs(nextResource++) % seenSize);
                } catch (IndexOutOfBoundsException e) {
                    // removed concurrently: look again
                }
            }
            return null;
        }

        @Override
        public Collection<R> values() {
            return this;
        }
    }
}
