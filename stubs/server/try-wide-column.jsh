// A try of the wide-column job against a running stand-in (see the README):
//   jshell -R-Ddb.server.port=30020 --class-path "$(cat stubs/server/target/cp.txt)" stubs/server/try-wide-column.jsh
import com.alibaba.lindorm.client.*;
import com.alibaba.lindorm.client.schema.*;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.widecolumnservice.*;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.*;

LindormClientConfig config = new LindormClientConfig();
config.setSeedServer("localhost:" + System.getProperty("db.server.port", "30020"));
config.setNamespace("default");
WideColumnService wide = LindormServiceProvider.WideColumnServiceProvider.create(config);
byte[] f = Bytes.toBytes("f");
byte[] q = Bytes.toBytes("q");
String table = "try_" + System.currentTimeMillis();
LindormTableDescriptor descriptor = new LindormTableDescriptor(table);
descriptor.addFamily(new ColumnFamilyDescriptor(f));
wide.createTable(descriptor);
for (String row : new String[] {"a1", "a2", "b1"}) {
    wide.put(table, new WPut(Bytes.toBytes(row)).add(f, q, Bytes.toBytes("value of " + row)));
}
System.out.println("get a1: " + Bytes.toString(wide.get(table, new WGet(Bytes.toBytes("a1"))).getValue(f, q)));
WScan scan = new WScan();
scan.setFilter(new WPrefixFilter(Bytes.toBytes("a")));
for (WResult r : wide.getScanner(table, scan)) {
    System.out.println("scan prefix a: " + Bytes.toString(r.getRowKey()) + " = " + Bytes.toString(r.getValue(f, q)));
}
wide.offlineTable(table);
wide.deleteTable(table);
wide.close();
/exit
