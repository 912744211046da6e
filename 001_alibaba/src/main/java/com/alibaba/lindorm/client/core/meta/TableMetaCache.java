/*
 * Keeps an in-memory map of table metas keyed by namespace and table name, and tells registered
 * handlers about each add or remove. addTable and removeTable update the map first, then queue a
 * notification task on a single daemon thread. Callers therefore never wait on handlers, and
 * handlers see events one at a time in the order they were queued. Handlers live in a
 * copy-on-write list swapped through a volatile field, so registration can run while notifications
 * iterate. A handler that throws is logged and skipped, and the remaining handlers still run.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableMetaCache implements Iterable<TableMeta> {

    private static final Log LOG = LogFactory.getLog(TableMetaCache.class);

    /**
     * Thread-safe, so lookups, updates and iteration can run from many threads without locking;
     * the key pairs namespace and table name.
     */
    private Map<TableKey, TableMeta> cache = new ConcurrentHashMap<TableKey, TableMeta>();

    /**
     * Never changed after it is published: registration builds a new list and assigns it, so
     * notifier loops still iterating an older list cannot hit a concurrent modification.
     */
    private volatile List<TableMetaChangeEventHandler> metaChangeHandlers = new ArrayList<TableMetaChangeEventHandler>(
                                                                                  1);
    private ThreadPoolExecutor notifyThreadPool;

    public TableMetaCache() {
        // One thread with an unbounded queue, so tasks are never turned away for lack of capacity
        // and run strictly one after another in submit order.
        notifyThreadPool = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new DaemonThreadFactory(
                "TableMetaChangeNotifier"));
        // Lets the single worker exit after 60 idle seconds; the next execute starts a fresh one,
        // so an idle cache holds no thread.
        notifyThreadPool.allowCoreThreadTimeOut(true);
    }

    public TableMeta getTable(String namespace, String tableName) {
        TableKey key = new TableKey(namespace, tableName);
        return cache.get(key);
    }

    public void addTable(TableMeta table) throws LindormException {
        TableKey key = new TableKey(table.getNamespace(), table.getTableName());
        // The map is updated before the task is queued, so a handler that looks the table up
        // through getTable finds this meta or a later one.
        cache.put(key, table);

        notifyMetaChanged(table);
    }

    public void removeTable(String namespace, String tableName) {
        TableKey key = new TableKey(namespace, tableName);
        cache.remove(key);

        notifyMetaRemoved(namespace, tableName);
    }

    /**
     * Returns an iterator over the cached table metas.
     *
     * @return an iterator.
     */
    @Override
    public Iterator<TableMeta> iterator() {
        // Wraps the map's weakly consistent entry iterator, so iteration never throws on
        // concurrent adds or removes but may or may not show them.
        return new Iterator<TableMeta>() {
            private Iterator<Map.Entry<TableKey, TableMeta>> iter = cache.entrySet().iterator();

            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public TableMeta next() {
                return iter.next().getValue();
            }

            @Override
            public void remove() {
                // Refused so that every removal goes through removeTable and fires its
                // notification.
                throw new UnsupportedOperationException("Iterator#remove()");
            }
        };
    }

    public synchronized void registerMetaChangeHandler(TableMetaChangeEventHandler handler)
                                                                                           throws IllegalRequestException {
        if (handler == null) {
            throw new IllegalRequestException("Table meta change event handler must not be null.");
        }

        String name = handler.getName();
        // Names must be unique. The check and the list swap both run under the object lock, so two
        // concurrent registrations of the same name cannot both pass.
        for (TableMetaChangeEventHandler h : metaChangeHandlers) {
            if (h.getName().equals(name)) {
                throw new IllegalRequestException("Detect duplicate table meta change event handler ["
                                                  + name + "].");
            }
        }

        List<TableMetaChangeEventHandler> copy = new ArrayList<TableMetaChangeEventHandler>(
            metaChangeHandlers);
        copy.add(handler);
        metaChangeHandlers = copy;
    }

    private void notifyMetaChanged(final TableMeta newMeta) {
        try {
            // With no handlers, the descriptor is not built and no task is queued.
            if (metaChangeHandlers.size() == 0) {
                return;
            }

            // Built once on the caller thread and shared by every handler in the task.
            final LindormTableDescriptor desc = TableMeta.buildLindormTableDescriptor(newMeta);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Reads the handler list when the task runs, not when it was queued, so a
                    // handler registered in between also gets this event.
                    for (TableMetaChangeEventHandler handler : metaChangeHandlers) {
                        try {
                            handler.handleMetaChanged(newMeta.getNamespace(), desc);
                        } catch (Throwable t) {
                            LOG.error("Failed notify meta change for handler " + handler.getName()
                                      + ", meta=" + newMeta.getNamespace() + "."
                                      + newMeta.getTableName(), t);
                        }
                    }
                }
            };
            notifyThreadPool.execute(r);

        } catch (Throwable t) {
            // A failure while building the descriptor or queueing the task is only logged;
            // addTable itself does not see it.
            LOG.error("Failed notify meta change " + newMeta.getNamespace() + "."
                      + newMeta.getTableName(), t);
        }
    }

    private void notifyMetaRemoved(final String namespace, final String tableName) {
        try {
            if (metaChangeHandlers.size() == 0) {
                return;
            }
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    for (TableMetaChangeEventHandler handler : metaChangeHandlers) {
                        try {
                            handler.handleMetaRemoved(namespace, tableName);
                        } catch (Throwable t) {
                            LOG.error("Failed notify meta remove for handler " + handler.getName()
                                      + ", meta=" + namespace + "." + tableName, t);
                        }
                    }
                }
            };
            notifyThreadPool.execute(r);

        } catch (Throwable t) {
            LOG.error("Failed notify meta remove for " + namespace + "." + tableName, t);
        }
    }

    private static class DaemonThreadFactory implements ThreadFactory {
        final ThreadGroup       group;
        final AtomicInteger     threadNumber = new AtomicInteger(1);
        final String            namePrefix;

        DaemonThreadFactory(String prefix) {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = prefix + "-";
        }

        public Thread newThread(Runnable r) {
            // Threads are named TableMetaChangeNotifier-1, -2 and so on; the counter keeps
            // climbing each time the pool recreates its worker after a timeout.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            // Daemon, so a pending notifier thread never keeps the JVM from exiting.
            if (!t.isDaemon()) {
                t.setDaemon(true);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }
}
