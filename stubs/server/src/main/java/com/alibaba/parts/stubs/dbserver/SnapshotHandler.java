package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.schema.LindormSnapshotDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Snapshots of tables: the stand-in records each snapshot (its table, name, zone and type) and a
 * copy of the table's meta and cells when it is taken, so it is done at once. Restoring puts the
 * copy back as the table's meta and cells (re-creating the table when it is gone), in whatever
 * state the table is; cloning creates a new table with that meta and those cells. Snapshot names
 * are one name space across the namespaces, as in HBase; the recorded descriptor names its table
 * by its full name ("ns.table").
 */
public class SnapshotHandler {
    private final Store store;
    /** snapshot name to its descriptor, in name order */
    private final Map<String, LindormSnapshotDescriptor> snapshots = new TreeMap<String, LindormSnapshotDescriptor>();
    /** snapshot name to the copy of its table */
    private final Map<String, Copy> copies = new TreeMap<String, Copy>();

    /** a table as the snapshot saw it: namespace, meta (serialized, so later changes miss it), cells */
    private static final class Copy {
        final String namespace;
        final byte[] meta;
        final NavigableMap<byte[], NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>> rows =
            new TreeMap<byte[], NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>>(
                Bytes.BYTES_COMPARATOR);

        Copy(StoredTable table) throws IOException {
            this.namespace = table.namespace;
            this.meta = SchemaUtils.tableMetaToBytes(table.meta);
            copyCells(table.rows, rows);
        }
    }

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
            copies.put(taken.getSnapshotName(), new Copy(table));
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
            copies.remove(snapshotName);
        }
    }

    /** deletes the snapshots of the table whose names match the regex (all of them when it is empty) */
    public void deleteTableSnapshots(String namespace, String entityName, String regex) throws IOException {
        synchronized (store) {
            store.namespace(namespace);
            String fullName = Store.ns(namespace) + "." + entityName;
            Pattern pattern = regex == null || regex.isEmpty() ? null : Pattern.compile(regex);
            for (Iterator<LindormSnapshotDescriptor> it = snapshots.values().iterator(); it.hasNext();) {
                LindormSnapshotDescriptor snapshot = it.next();
                if (snapshot.getTableName().equals(fullName)
                    && (pattern == null || pattern.matcher(snapshot.getSnapshotName()).matches())) {
                    it.remove();
                    copies.remove(snapshot.getSnapshotName());
                }
            }
        }
    }

    /**
     * Puts the snapshot's meta (one version up, so clients fetch it again) and cells back into the
     * table it was taken of; a table deleted since is created again.
     */
    public void restoreSnapshot(String namespace, String snapshotName) throws IOException {
        synchronized (store) {
            store.namespace(namespace);
            Copy copy = copy(snapshotName);
            TableMeta meta = SchemaUtils.tableMetaFromBytes(copy.meta);
            StoredTable table = store.findTable(copy.namespace, meta.getTableName());
            if (table == null) {
                table = store.addTable(copy.namespace, meta);
            } else {
                meta.setMetaVersion(Math.max(meta.getMetaVersion(), table.meta.getMetaVersion()) + 1);
                table.meta = meta;
                table.rows.clear();
            }
            copyCells(copy.rows, table.rows);
        }
    }

    /** creates the target table with the snapshot's meta (under the new name) and cells */
    public void cloneSnapshot(String namespace, String snapshotName, String targetNamespace, String targetEntityName)
                                                                                                    throws IOException {
        synchronized (store) {
            store.namespace(namespace);
            Copy copy = copy(snapshotName);
            if (targetEntityName == null || targetEntityName.isEmpty()) {
                throw new IllegalRequestException("A clone needs a table name");
            }
            LindormTableDescriptor descriptor = TableMeta.buildLindormTableDescriptor(
                SchemaUtils.tableMetaFromBytes(copy.meta));
            descriptor.setName(targetEntityName);
            StoredTable table = store.addTable(targetNamespace, new TableMeta(Store.ns(targetNamespace), descriptor));
            copyCells(copy.rows, table.rows);
        }
    }

    private Copy copy(String snapshotName) throws IOException {
        Copy copy = snapshotName == null ? null : copies.get(snapshotName);
        if (copy == null) {
            throw new DoNotRetryIOException("Snapshot " + snapshotName + " does not exist");
        }
        return copy;
    }

    /** copies every map level of the cells (values are never changed in place, so they are shared) */
    private static void copyCells(
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>> from,
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>> to) {
        for (Map.Entry<byte[], NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>> row
            : from.entrySet()) {
            NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> fams =
                new TreeMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>(Bytes.BYTES_COMPARATOR);
            for (Map.Entry<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> f : row.getValue().entrySet()) {
                NavigableMap<byte[], NavigableMap<Long, byte[]>> quals =
                    new TreeMap<byte[], NavigableMap<Long, byte[]>>(Bytes.BYTES_COMPARATOR);
                for (Map.Entry<byte[], NavigableMap<Long, byte[]>> q : f.getValue().entrySet()) {
                    NavigableMap<Long, byte[]> versions = new TreeMap<Long, byte[]>(Collections.reverseOrder());
                    versions.putAll(q.getValue());
                    quals.put(q.getKey(), versions);
                }
                fams.put(f.getKey(), quals);
            }
            to.put(row.getKey(), fams);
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
