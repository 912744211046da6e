package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.schema.LindormSnapshotDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Snapshots of tables: the stand-in records each snapshot (its table, name, zone and type) when it
 * is taken, so it is done at once; it keeps no copy of the rows, so it can't restore or clone one.
 * Snapshot names are one name space across the namespaces, as in HBase; the recorded descriptor
 * names its table by its full name ("ns.table").
 */
public class SnapshotHandler {
    private final Store store;
    /** snapshot name to its descriptor, in name order */
    private final Map<String, LindormSnapshotDescriptor> snapshots = new TreeMap<String, LindormSnapshotDescriptor>();

    SnapshotHandler(Store store) {
        this.store = store;
    }

    public void snapshot(String namespace, String entityName, LindormSnapshotDescriptor descriptor) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, entityName);
            if (descriptor == null || descriptor.getSnapshotName() == null || descriptor.getSnapshotName().isEmpty()) {
                throw new IllegalRequestException("A snapshot needs a name");
            }
            if (snapshots.containsKey(descriptor.getSnapshotName())) {
                throw new IllegalRequestException("Snapshot " + descriptor.getSnapshotName() + " already exists");
            }
            LindormSnapshotDescriptor taken = new LindormSnapshotDescriptor(table.fullName(),
                descriptor.getSnapshotName(), descriptor.getIdc(), descriptor.getType());
            taken.setCreatedTime(System.currentTimeMillis());
            snapshots.put(taken.getSnapshotName(), taken);
        }
    }

    /** whether the snapshot of that name was taken of the entity (in the catalog, when one is named) */
    public boolean isSnapshotDone(String namespace, String snapshotName, String snapshotCatalog, String entityName)
                                                                                                    throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, entityName);
            LindormSnapshotDescriptor snapshot = snapshots.get(snapshotName);
            if (snapshot == null || !snapshot.getTableName().equals(table.fullName())) {
                throw new DoNotRetryIOException("Snapshot " + snapshotName + " of " + table.fullName()
                                                + " does not exist");
            }
            return snapshotCatalog == null || snapshotCatalog.isEmpty() || snapshotCatalog.equals(snapshot.getIdc());
        }
    }

    public List<LindormSnapshotDescriptor> listTableSnapshots(String namespace, String entityName, String regex)
                                                                                                    throws IOException {
        synchronized (store) {
            String fullName = store.table(namespace, entityName).fullName();
            Pattern pattern = regex == null || regex.isEmpty() ? null : Pattern.compile(regex);
            List<LindormSnapshotDescriptor> out = new ArrayList<LindormSnapshotDescriptor>();
            for (LindormSnapshotDescriptor snapshot : snapshots.values()) {
                if (snapshot.getTableName().equals(fullName)
                    && (pattern == null || pattern.matcher(snapshot.getSnapshotName()).matches())) {
                    out.add(snapshot);
                }
            }
            return out;
        }
    }

    public void deleteSnapshot(String namespace, String snapshotName) throws IOException {
        synchronized (store) {
            store.namespace(namespace);
            if (snapshots.remove(snapshotName) == null) {
                throw new DoNotRetryIOException("Snapshot " + snapshotName + " does not exist");
            }
        }
    }

    /** every snapshot taken in the zone (the stand-in is one zone) */
    public List<LindormSnapshotDescriptor> listAllSnapshots(String idc) {
        synchronized (store) {
            List<LindormSnapshotDescriptor> out = new ArrayList<LindormSnapshotDescriptor>();
            for (LindormSnapshotDescriptor snapshot : snapshots.values()) {
                if (idc == null || idc.isEmpty() || snapshot.getIdc() == null || idc.equals(snapshot.getIdc())) {
                    out.add(snapshot);
                }
            }
            return out;
        }
    }
}
