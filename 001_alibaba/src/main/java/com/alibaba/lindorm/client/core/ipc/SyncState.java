package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replica synchronisation times between IDCs: for each "source->sink" pair, the time up to which
 * the sink has caught up. After the versioned attributes: VInt count, then key string and VLong.
 */
public class SyncState extends VersionedObjectWithAttributes {
    private Map<String, Long> syncTimes = new LinkedHashMap<String, Long>();

    public SyncState() {
    }

    public Map<String, Long> getSyncTimes() {
        return syncTimes;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, syncTimes.size());
        for (Map.Entry<String, Long> entry : syncTimes.entrySet()) {
            WritableUtils.writeString(out, entry.getKey());
            WritableUtils.writeVLong(out, entry.getValue());
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        int n = WritableUtils.readVInt(in);
        this.syncTimes = new LinkedHashMap<String, Long>();
        for (int i = 0; i < n; i++) {
            String key = WritableUtils.readString(in);
            syncTimes.put(key, WritableUtils.readVLong(in));
        }
    }

    @Override
    public String toString() {
        return syncTimes.toString();
    }
}
