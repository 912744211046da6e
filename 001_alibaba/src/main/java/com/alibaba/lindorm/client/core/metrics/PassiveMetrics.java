/*
 * Counts calls reported through onSilenceRequest and publishes them as periodic snapshots.
 * createSnapshot drains the counters into a new PassiveMetricsSnapshot, which getSnapshot returns
 * until the next call. The enabled flag is read from the client configuration at construction and
 * on each onConfigChange; when it is off, counting stops and createSnapshot publishes null.
 */
package com.alibaba.lindorm.client.core.metrics;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.annotions.DefaultAttributes;
import com.alibaba.lindorm.client.annotions.OptionalAttribute;
import com.alibaba.lindorm.client.core.ipc.CompatibleVersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.ipc.ConfigObserver;

import java.util.concurrent.atomic.AtomicLong;

public class PassiveMetrics implements ConfigObserver {
    private boolean enabled = true;

    /**
     * Each counter field carries an attribute name and a default of 0 through its annotations.
     */
    public static class PassiveMetricsSnapshot extends CompatibleVersionedObjectWithAttributes {
        @OptionalAttribute(attributeName="SRtotal")
        @DefaultAttributes.DefaultLong(0)
        public long silenceRequestTotal;
        @OptionalAttribute(attributeName="SRsilenced")
        @DefaultAttributes.DefaultLong(0)
        public long silenceRequestSilenced;
        @OptionalAttribute(attributeName="SRthrown")
        @DefaultAttributes.DefaultLong(0)
        public long silenceRequestThrown;
        
        /**
         * Equality is identity, so two snapshots with equal counts are still unequal.
         */
        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }
    }

    /**
     * Last published snapshot: null before the first createSnapshot call and whenever metrics are
     * disabled.
     */
    private PassiveMetricsSnapshot snapshot = null;
    private AtomicLong silenceRequestTotal = new AtomicLong(0);
    private AtomicLong silenceRequestSilenced = new AtomicLong(0);
    private AtomicLong silenceRequestThrown = new AtomicLong(0);
    
    public void createSnapshot() {
        if (enabled) {
            PassiveMetricsSnapshot newSnapshot = new PassiveMetricsSnapshot();
            // getAndSet drains each counter, so each increment shows up in exactly one snapshot;
            // the three counters are read one after another, not all at once.
            newSnapshot.silenceRequestTotal = silenceRequestTotal.getAndSet(0);
            newSnapshot.silenceRequestSilenced = silenceRequestSilenced.getAndSet(0);
            newSnapshot.silenceRequestThrown = silenceRequestThrown.getAndSet(0);
            
            snapshot = newSnapshot;
        } else {
            snapshot = null;
        }
    }
    
    public PassiveMetricsSnapshot getSnapshot() {
        return snapshot;
    }
    
    public void onSilenceRequest(boolean hasError, boolean silenced) {
        if (!enabled) {
            return;
        }

        silenceRequestTotal.incrementAndGet();
        // Total counts every call, and only failed calls are split into silenced and thrown.
        if (hasError) {
            if (silenced) {
                silenceRequestSilenced.incrementAndGet();
            } else {
                silenceRequestThrown.incrementAndGet();
            }
        }
    }
    
    public PassiveMetrics(LindormClientConfig config) {
        onConfigChange(config);
    }
    

    @Override
    public void onConfigChange(LindormClientConfig config) {
        enabled = config.getBoolean("lindorm.client.metrics.enabled", true);
    }
}
