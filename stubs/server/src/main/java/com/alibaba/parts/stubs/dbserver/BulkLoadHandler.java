package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.widecolumnservice.WDelete;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.parts.stubs.dbserver.StoredTable.Cell;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileScanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;

/**
 * Bulk load of HFiles (the system service's bulkLoadLdFiles, which the HBase API's bulk load
 * reaches): each file, named by its path on the local file system under its family, is read with
 * HBase's own HFile reader and its cells go into the region of the table that starts at the given
 * key; as in HBase, a file holding a row outside that region is refused. Put cells keep their timestamps (the latest-timestamp placeholder becomes the load
 * time); delete cells (a version, a column up to a time, a family up to a time) are applied after
 * all puts of the request, so they mask older cells of this load as well as earlier ones. The
 * files are read, not moved.
 */
public class BulkLoadHandler {
    private final Store store;

    BulkLoadHandler(Store store) {
        this.store = store;
    }

    public boolean bulkLoadLDFiles(String idcName, String namespace, String tableName, byte[] startKey,
                                   List<Pair<byte[], String>> familyPaths) throws IOException {
        if (idcName != null && !idcName.isEmpty() && !SystemHandler.IDC.equals(idcName)) {
            throw new DoNotRetryIOException("Zone " + idcName + " does not exist; the stand-in is zone "
                                            + SystemHandler.IDC);
        }
        synchronized (store) {
            StoredTable table = store.enabledTable(namespace, tableName);
            byte[] start = startKey == null ? Bytes.EMPTY_BYTE_ARRAY : startKey;
            StoredTable.Region region = null;
            for (StoredTable.Region r : table.regions()) {
                if (Bytes.equals(r.startKey, start)) {
                    region = r;
                }
            }
            if (region == null) {
                throw new DoNotRetryIOException("No region of " + table.fullName() + " starts at "
                                                + Bytes.toStringBinary(start));
            }
            for (Pair<byte[], String> familyPath : familyPaths) {
                WideColumnHandler.checkFamily(table, familyPath.getFirst());
            }
            // read every file before changing the table, so a bad file changes nothing
            long now = System.currentTimeMillis();
            List<Cell> puts = new ArrayList<Cell>();
            List<WDelete> deletes = new ArrayList<WDelete>();
            Configuration conf = HBaseConfiguration.create();
            for (Pair<byte[], String> familyPath : familyPaths) {
                read(conf, region, familyPath.getFirst(), familyPath.getSecond(), now, puts, deletes);
            }
            for (Cell c : puts) {
                table.putCell(c.row, c.family, c.qualifier, c.ts, c.value);
            }
            for (WDelete d : deletes) {
                // a row or family with no cells is left alone
                NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> fams = table.rows.get(d.getRowKey());
                if (fams != null && fams.containsKey(d.getFamilyMap().keySet().iterator().next())) {
                    WideColumnHandler.delete(table, d, now);
                    table.compact(d.getRowKey());
                }
            }
            return true;
        }
    }

    private static void read(Configuration conf, StoredTable.Region region, byte[] family, String file, long now,
                             List<Cell> puts, List<WDelete> deletes) throws IOException {
        Path path = new Path(file);
        FileSystem fs = path.getFileSystem(conf);
        try (HFile.Reader reader = HFile.createReader(fs, path, conf)) {
            HFileScanner scanner = reader.getScanner(false, false);
            if (!scanner.seekTo()) {
                return;
            }
            do {
                org.apache.hadoop.hbase.Cell cell = scanner.getCell();
                if (!CellUtil.matchingFamily(cell, family)) {
                    throw new DoNotRetryIOException("HFile " + file + " holds a cell of family "
                                                    + Bytes.toString(CellUtil.cloneFamily(cell)) + ", not of "
                                                    + Bytes.toString(family));
                }
                if (!region.containsRow(CellUtil.cloneRow(cell))) {
                    throw new DoNotRetryIOException("HFile " + file + " does not fit inside " + region.describe());
                }
                if (CellUtil.isDelete(cell)) {
                    deletes.add(toDelete(cell, now));
                } else {
                    long ts = cell.getTimestamp() == HConstants.LATEST_TIMESTAMP ? now : cell.getTimestamp();
                    puts.add(new Cell(CellUtil.cloneRow(cell), family, CellUtil.cloneQualifier(cell), ts,
                        CellUtil.cloneValue(cell)));
                }
            } while (scanner.next());
        }
    }

    /** one delete cell as the wide-column delete of its kind */
    private static WDelete toDelete(org.apache.hadoop.hbase.Cell d, long now) throws IOException {
        byte[] family = CellUtil.cloneFamily(d);
        long ts = d.getTimestamp() == HConstants.LATEST_TIMESTAMP ? now : d.getTimestamp();
        WDelete delete = new WDelete(CellUtil.cloneRow(d));
        switch (d.getType()) {
            case DeleteFamily:
                return delete.deleteFamily(family, ts);
            case DeleteColumn:
                return delete.deleteColumns(family, CellUtil.cloneQualifier(d), ts);
            case Delete:
                return delete.deleteColumn(family, CellUtil.cloneQualifier(d), ts);
            default:
                throw new DoNotRetryIOException("delete cell type " + d.getType() + " not supported by the stand-in");
        }
    }
}
