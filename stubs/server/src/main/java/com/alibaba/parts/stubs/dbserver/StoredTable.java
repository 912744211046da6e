package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.tableservice.DmlOperation;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * One table: its meta as the client sent it, its state, and its cells: row, family, qualifier,
 * then versions newest first. The table service's rows are kept as cells too, one per column, under
 * the row key the primary key encodes to.
 */
class StoredTable {
    final String namespace;
    TableMeta meta;
    TableState state = TableState.TABLE_ENABLED;
    final NavigableMap<byte[], NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>> rows =
        new TreeMap<byte[], NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>>(Bytes.BYTES_COMPARATOR);

    StoredTable(String namespace, TableMeta meta) {
        this.namespace = namespace;
        this.meta = meta;
    }

    /**
     * Puts this table's meta on the result when the client holds none, an older one, or asks for it
     * (DmlOperation.TABLE_META_ATTR, SchemaUtils.REQUIRE_TABLE_META_ATTR): the client caches it.
     */
    <T extends VersionedObjectWithAttributes> T withMeta(DmlOperation op, T result) throws IOException {
        if (op.getClientMetaVersion() < meta.getMetaVersion() || op.getClientMetaVersion() < 0
            || op.hasAttribute(SchemaUtils.REQUIRE_TABLE_META_ATTR)) {
            result.setAttribute(DmlOperation.TABLE_META_ATTR, SchemaUtils.tableMetaToBytes(meta));
        }
        return result;
    }

    String name() {
        return meta.getTableName();
    }

    String fullName() {
        return namespace + "." + name();
    }

    List<ColumnFamilyDescriptor> families() {
        List<ColumnFamilyDescriptor> families = meta.getFamilies();
        return families == null ? Collections.<ColumnFamilyDescriptor>emptyList() : families;
    }

    ColumnFamilyDescriptor family(byte[] name) {
        for (ColumnFamilyDescriptor f : families()) {
            if (Bytes.equals(f.getName(), name)) {
                return f;
            }
        }
        return null;
    }

    int maxVersions(byte[] family) {
        ColumnFamilyDescriptor f = family(family);
        return f == null || f.getMaxVersions() <= 0 ? 1 : f.getMaxVersions();
    }

    NavigableMap<Long, byte[]> versions(byte[] row, byte[] family, byte[] qualifier, boolean create) {
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> fams = rows.get(row);
        if (fams == null) {
            if (!create) {
                return null;
            }
            fams = new TreeMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>(Bytes.BYTES_COMPARATOR);
            rows.put(row, fams);
        }
        NavigableMap<byte[], NavigableMap<Long, byte[]>> quals = fams.get(family);
        if (quals == null) {
            if (!create) {
                return null;
            }
            quals = new TreeMap<byte[], NavigableMap<Long, byte[]>>(Bytes.BYTES_COMPARATOR);
            fams.put(family, quals);
        }
        NavigableMap<Long, byte[]> versions = quals.get(qualifier);
        if (versions == null) {
            if (!create) {
                return null;
            }
            versions = new TreeMap<Long, byte[]>(Collections.reverseOrder());
            quals.put(qualifier, versions);
        }
        return versions;
    }

    void putCell(byte[] row, byte[] family, byte[] qualifier, long ts, byte[] value) {
        NavigableMap<Long, byte[]> versions = versions(row, family, qualifier, true);
        versions.put(ts, value);
        int max = maxVersions(family);
        while (versions.size() > max) {
            versions.pollLastEntry();
        }
    }

    /** drops empty qualifiers, families and the row itself */
    void compact(byte[] row) {
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> fams = rows.get(row);
        if (fams == null) {
            return;
        }
        for (NavigableMap<byte[], NavigableMap<Long, byte[]>> quals : fams.values()) {
            quals.values().removeIf(Map::isEmpty);
        }
        fams.values().removeIf(Map::isEmpty);
        if (fams.isEmpty()) {
            rows.remove(row);
        }
    }

    /** every cell of a row, family and qualifier ascending, versions newest first */
    List<Cell> cells(byte[] row) {
        List<Cell> cells = new ArrayList<Cell>();
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> fams = rows.get(row);
        if (fams == null) {
            return cells;
        }
        for (Map.Entry<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> f : fams.entrySet()) {
            for (Map.Entry<byte[], NavigableMap<Long, byte[]>> q : f.getValue().entrySet()) {
                for (Map.Entry<Long, byte[]> v : q.getValue().entrySet()) {
                    cells.add(new Cell(row, f.getKey(), q.getKey(), v.getKey(), v.getValue()));
                }
            }
        }
        return cells;
    }

    static final class Cell {
        final byte[] row;
        final byte[] family;
        final byte[] qualifier;
        final long ts;
        final byte[] value;

        Cell(byte[] row, byte[] family, byte[] qualifier, long ts, byte[] value) {
            this.row = row;
            this.family = family;
            this.qualifier = qualifier;
            this.ts = ts;
            this.value = value;
        }

        Cell withValue(byte[] newValue) {
            return new Cell(row, family, qualifier, ts, newValue);
        }

        boolean sameColumn(Cell other) {
            return Bytes.equals(family, other.family) && Bytes.equals(qualifier, other.qualifier);
        }
    }
}
