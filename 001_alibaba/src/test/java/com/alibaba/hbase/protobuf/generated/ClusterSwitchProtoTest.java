/*
 * Round-trips HA metadata through matching writer and reader pairs: table creation info with split
 * keys or none, a modified table descriptor, a list of dual table entries and trace metrics text.
 * It also checks that the dual table reader refuses bytes it did not write.
 */
package com.alibaba.hbase.protobuf.generated;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.hbase.haclient.AdminUtil;
import com.alibaba.hbase.haclient.dualservice.DualUtil;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.junit.Test;

/**
 * The HA nodes' data round trips, through the code that writes and reads it.
 */
public class ClusterSwitchProtoTest {

  /**
   * A new descriptor is built for each use; the asserts compare descriptors by equality, not
   * identity.
   */
  private static TableDescriptor descriptor() {
    return TableDescriptorBuilder.newBuilder(TableName.valueOf("ns", "t1"))
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of("f")).build();
  }

  @Test
  public void createAndModifyInfo() throws IOException {
    // The second split key holds a zero byte and 0xff, so binary keys are checked as well as text.
    byte[][] splitKeys = { Bytes.toBytes("a"), new byte[] { 0, (byte) 0xff } };
    Pair<TableDescriptor, byte[][]> read = AdminUtil.toCreateInfo(
        AdminUtil.toCreateInfoBytes(new Pair<TableDescriptor, byte[][]>(descriptor(), splitKeys)));
    assertEquals(descriptor(), read.getFirst());
    assertArrayEquals(splitKeys, read.getSecond());

    read = AdminUtil.toCreateInfo(
        AdminUtil.toCreateInfoBytes(new Pair<TableDescriptor, byte[][]>(descriptor(), null)));
    // Null split keys come back as null, not as an empty array.
    assertNull(read.getSecond());

    assertEquals(descriptor(), AdminUtil.toModifyInfo(AdminUtil.toModifyInfoBytes(descriptor())));
  }

  @Test
  public void dualTablesAndTrace() throws IOException {
    // Entries with a '#' suffix come back unchanged and in the same order.
    assertEquals(Arrays.asList("t1", "t2#50", "autoswitch#1"),
        DualUtil.toDualTables(DualUtil.toDualTablesBytes(Arrays.asList("t1", "t2#50", "autoswitch#1"))));
    assertEquals("{\"get\":{}}", DualUtil.getDualTraceMetrics(DualUtil.toDualTraceBytes("{\"get\":{}}")));
  }

  @Test(expected = IOException.class)
  public void dataWithoutMagicIsRefused() throws IOException {
    // Bytes of the bare protobuf message, not written by toDualTablesBytes, must be refused with
    // an IOException.
    DualUtil.toDualTables(ClusterSwitchProto.DualTable.newBuilder().addTableList("t1").build().toByteArray());
  }
}
