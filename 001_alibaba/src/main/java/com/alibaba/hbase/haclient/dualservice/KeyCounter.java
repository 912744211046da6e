/*
 * Tracks dual-request outcomes per key range of each table, so that switching to the standby
 * cluster can be decided per range rather than per table. Ranges are recorded lazily: the first
 * request that carries a region location creates an entry keyed by its request key. Later requests
 * are assigned to the greatest recorded key not above them, as long as they fall before that
 * region's end key. Each entry has a ResultCounter and a switch flag. All public methods
 * synchronize on the counter, so the lookup-then-insert steps in update cannot interleave.
 * reachLimit decides when to switch, while setSwitchStatus flips the flag and clears the counts.
 */
package com.alibaba.hbase.haclient.dualservice;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;

public class KeyCounter implements ExecuteCounter {
    private static final Log LOG = LogFactory.getLog(KeyCounter.class);

    /**
     * Maps a table name to a map from recorded start key to region location, sorted with
     * Bytes.BYTES_COMPARATOR so that floorKey compares array contents.
     */
    private ConcurrentHashMap<String, ConcurrentSkipListMap<byte[], HRegionLocation>> keyMap;
    /**
     * Keyed by the very array instance stored in keyMap. Lookups work because findExistKey returns
     * that stored instance, and hash maps keyed by arrays compare them by identity.
     */
    private ConcurrentHashMap<byte[], ResultCounter> keyCounts;
    private ConcurrentHashMap<byte[], Boolean> keySwitchStatus;

    private Configuration conf;
    private int activeFailLimit;
    private int standbySuccessLimit;

    public KeyCounter(Configuration conf) {
        this.conf = conf;

        this.keyCounts = new ConcurrentHashMap<byte[], ResultCounter>();
        this.keyMap = new ConcurrentHashMap<String, ConcurrentSkipListMap<byte[], HRegionLocation>>();
        this.keySwitchStatus = new ConcurrentHashMap<byte[], Boolean>();
        // With the defaults, reachLimit reports true after 11 active failures on an unswitched
        // range, or after 2 counted successes on a switched range.
        this.activeFailLimit = this.conf.getInt("key.autoswitch.active.fail.limit", 10);
        this.standbySuccessLimit = this.conf.getInt("key.autoswitch.standby.success.limit", 1);
    }

    private static byte[] findExistKey(ConcurrentSkipListMap<byte[], HRegionLocation> regionLocations,
            byte[] requestKey) {
        // An empty request key maps to the lowest recorded key; any other key maps to the greatest
        // key not above it, or to null when every key is greater. With keys b and m, request k
        // gives b and request a gives null.
        return requestKey.length == 0 ? regionLocations.firstKey() : regionLocations.floorKey(requestKey);
    }

    @Override
    synchronized public <T> void update(DualContext<T> dualContext) {
        // Only outcomes from the mode matching the range's flag are counted: DEFAULT requests on a
        // switched range and SWITCH requests on an unswitched range are ignored.
        boolean isSwitch = isSwitchStatus(dualContext);
        if (dualContext.getExecuteStrategy() == AutoSwitch.ExecuteStrategy.DEFAULT && isSwitch == true) {
            return;
        }

        if (dualContext.getExecuteStrategy() == AutoSwitch.ExecuteStrategy.SWITCH && isSwitch == false) {
            return;
        }

        // find whether contain existKey
        String tableNameAsString = TableName.valueOf(dualContext.getTableName()).getNameAsString();
        if (keyMap.containsKey(tableNameAsString)) {
            ConcurrentSkipListMap<byte[], HRegionLocation> regionLocations = keyMap.get(tableNameAsString);

            // find greatest key which <= to the request start key
            byte[] requestKey = dualContext.getKey();
            byte[] existKey = findExistKey(regionLocations, requestKey);

            // The request sorts below every recorded key: if a location is known, a new range
            // starts at the request key and counts this request; otherwise the request is dropped.
            if (existKey == null) {
                if (dualContext.getLocation() != null) {
                    regionLocations.put(requestKey, dualContext.getLocation());
                    ResultCounter newCounter = new ResultCounter(ResultCounter.CountStrategy.SUCCESSION);
                    newCounter.increment(dualContext);
                    keyCounts.put(requestKey, newCounter);
                    keySwitchStatus.put(requestKey, false);
                }
                return;
            }

            // Check whether request in the key region currently
            HRegionLocation existLocation = regionLocations.get(existKey);
            // An empty end key marks the table's last region, which has no upper bound.
            byte[] locationEndKey = existLocation.getRegion().getEndKey();
            // check end key, request key should < end key
            if (locationEndKey.length > 0 && Bytes.BYTES_COMPARATOR.compare(requestKey, locationEndKey) >= 0
                    && dualContext.getLocation() != null) {
                // A request at or past the recorded region's end key starts its own range. With b
                // recorded for region [b, m), request p gets a new entry at p, while k counts
                // against b. Without a location, such a request is counted against the floor entry
                // instead.
                regionLocations.put(requestKey, dualContext.getLocation());
                ResultCounter newCounter = new ResultCounter(ResultCounter.CountStrategy.SUCCESSION);
                newCounter.increment(dualContext);
                keyCounts.put(requestKey, newCounter);
                keySwitchStatus.put(requestKey, false);
            } else {
                keyCounts.get(existKey).increment(dualContext);
            }
        } else {
            // The first request for a table creates its sorted map; a request with no location is
            // not recorded.
            if (dualContext.getLocation() != null) {
                ConcurrentSkipListMap<byte[], HRegionLocation> regionLocations
                        = new ConcurrentSkipListMap<byte[], HRegionLocation>(Bytes.BYTES_COMPARATOR);
                regionLocations.put(dualContext.getKey(), dualContext.getLocation());
                keyMap.put(tableNameAsString, regionLocations);

                ResultCounter newCounter = new ResultCounter(ResultCounter.CountStrategy.SUCCESSION);
                newCounter.increment(dualContext);
                keyCounts.put(dualContext.getKey(), newCounter);
                keySwitchStatus.put(dualContext.getKey(), false);
            }
        }
    }

    @Override
    synchronized public <T> boolean isSwitchStatus(DualContext<T> dualContext) {
        String tableNameAsString = TableName.valueOf(dualContext.getTableName()).getNameAsString();
        // find whether contain existKey
        if (keyMap.containsKey(tableNameAsString)) {
            ConcurrentSkipListMap<byte[], HRegionLocation> regionLocations = keyMap.get(tableNameAsString);

            // find greatest key which <= to the request start key
            byte[] requestKey = dualContext.getKey();
            // As in update, an empty key maps to the lowest range.
            byte[] existKey = findExistKey(regionLocations, requestKey);

            if (existKey == null) {
                return false;
            }

            // update adds the key, counter and flag for an entry together, so any found key has a
            // flag.
            return keySwitchStatus.get(existKey).booleanValue();
        }

        return false;
    }

    @Override
    synchronized public <T> void setSwitchStatus(DualContext<T> dualContext, boolean switchStatus) {
        String tableNameAsString = TableName.valueOf(dualContext.getTableName()).getNameAsString();
        // Expects the table to have recorded ranges. Flipping the flag also clears both counts of
        // the range, so the new mode starts from zero.
        byte[] existKey = findExistKey(keyMap.get(tableNameAsString), dualContext.getKey());
        keySwitchStatus.put(existKey, switchStatus);

        reset(dualContext);
    }

    @Override
    synchronized public <T> boolean reachLimit(DualContext<T> dualContext) {
        String tableNameAsString = TableName.valueOf(dualContext.getTableName()).getNameAsString();

        // find whether contain existKey
        if (keyMap.containsKey(tableNameAsString)) {
            // find greatest key which <= to the request start key
            byte[] existKey = findExistKey(keyMap.get(tableNameAsString), dualContext.getKey());
            if (existKey == null) {
                return false;
            }

            ResultCounter resultCounter = null;
            resultCounter = keyCounts.get(existKey);
            if (resultCounter == null) {
                return false;
            }

            // Judge if active fail reach limit
            boolean result = false;
            // This reentrant call, made under the same lock, picks which count to test. An
            // unswitched range compares consecutive active failures with activeFailLimit; a
            // switched range compares the standby success count with standbySuccessLimit. Both
            // comparisons use strict greater-than.
            if (!isSwitchStatus(dualContext)) {
                result = resultCounter.getActiveFailCount() > activeFailLimit;
            } else {
                result = resultCounter.getStandbySuccessCount() > standbySuccessLimit;
            }

            if (result) {
                LOG.debug("Reach limit active fail count=" + resultCounter.getActiveFailCount()
                        + ", standby success count=" + resultCounter.getStandbySuccessCount());
            }
            return result;
        }

        return false;
    }

    @Override
    synchronized public <T> void reset(DualContext<T> dualContext) {
        String tableNameAsString = TableName.valueOf(dualContext.getTableName()).getNameAsString();
        // find whether contain existKey
        if (keyMap.containsKey(tableNameAsString)) {
            // find greatest key which <= to the request start key
            byte[] existKey = findExistKey(keyMap.get(tableNameAsString), dualContext.getKey());
            if (existKey != null) {
                // Clears only the current counts; the switch flag and the range entry stay.
                keyCounts.get(existKey).activeCountClear();
                keyCounts.get(existKey).standbyCountClear();
            }
        }
    }
}
