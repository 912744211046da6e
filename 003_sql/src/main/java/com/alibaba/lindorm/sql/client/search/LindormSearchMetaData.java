package com.alibaba.lindorm.sql.client.search;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import com.alibaba.lindorm.search.common.cloud.TimeRoutedAliasClient;
import com.alibaba.lindorm.sql.se.search.ddl.schema.SearchColumnType;
import com.alibaba.lindorm.sql.se.search.ddl.utils.DdlUtils;
import org.apache.solr.common.cloud.Aliases;
import org.apache.solr.common.cloud.ZkStateReader;

/**
 * The metadata of a search connection: the namespaces are its schemas, the collections and aliases
 * of a namespace its tables (by the names DdlHandler gives them, see
 * {@link LindormSearchConnection#collectionName}) and their schema fields its columns. It answers
 * the calls that list them and those that name the driver and its quoting; every other call goes to
 * the metadata of solrj's own driver.
 */
final class LindormSearchMetaData implements InvocationHandler {

    private static final String[] SCHEMA_COLUMNS = {"TABLE_SCHEM", "TABLE_CATALOG"};
    private static final String[] TABLE_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS"};
    private static final String[] COLUMN_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME",
            "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE",
            "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
            "IS_NULLABLE"};
    private static final Set<String> INT_COLUMNS = new TreeSet<>(Arrays.asList("DATA_TYPE", "COLUMN_SIZE",
            "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
            "CHAR_OCTET_LENGTH", "ORDINAL_POSITION"));

    private static final String TABLE = "TABLE";

    /**
     * The JDBC type of each search field type.
     */
    private static final Map<String, Integer> JDBC_TYPES = new HashMap<>();

    static {
        JDBC_TYPES.put(SearchColumnType.BOOLEAN.getClassImpl(), Types.BOOLEAN);
        JDBC_TYPES.put(SearchColumnType.INT.getClassImpl(), Types.INTEGER);
        JDBC_TYPES.put(SearchColumnType.LONG.getClassImpl(), Types.BIGINT);
        JDBC_TYPES.put(SearchColumnType.FLOAT.getClassImpl(), Types.REAL);
        JDBC_TYPES.put(SearchColumnType.DOUBLE.getClassImpl(), Types.DOUBLE);
        JDBC_TYPES.put(SearchColumnType.STRING.getClassImpl(), Types.VARCHAR);
        JDBC_TYPES.put(SearchColumnType.TEXT.getClassImpl(), Types.VARCHAR);
        JDBC_TYPES.put(SearchColumnType.DATE.getClassImpl(), Types.TIMESTAMP);
    }

    private final LindormSearchConnection connection;

    private LindormSearchMetaData(LindormSearchConnection connection) {
        this.connection = connection;
    }

    static DatabaseMetaData create(LindormSearchConnection connection) {
        return (DatabaseMetaData) Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(),
                new Class<?>[]{DatabaseMetaData.class}, new LindormSearchMetaData(connection));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        switch (method.getName()) {
            case "getConnection":
                return connection;
            case "getURL":
                return connection.getUrl();
            case "getUserName":
                return connection.getUser();
            case "getDriverName":
                return LindormSearchDriver.class.getName();
            case "getDriverVersion":
                return "1.0";
            case "getDriverMajorVersion":
                return 1;
            case "getDriverMinorVersion":
                return 0;
            case "getIdentifierQuoteString":
                return "`";
            case "getSearchStringEscape":
                return "\\";
            case "getSQLKeywords":
            case "getExtraNameCharacters":
                // none beyond SQL's own (solrj answers null, which sqlline can't take)
                return "";
            case "getSchemaTerm":
                return "namespace";
            case "getCatalogs":
                return rows(new String[]{"TABLE_CAT"}, new ArrayList<>());
            case "getTableTypes":
                return rows(new String[]{"TABLE_TYPE"}, Arrays.<Object[]>asList(new Object[]{TABLE}));
            case "getSchemas":
                return getSchemas(args == null ? null : (String) args[1]);
            case "getTables":
                return getTables((String) args[1], (String) args[2], (String[]) args[3]);
            case "getColumns":
                return getColumns((String) args[1], (String) args[2], (String) args[3]);
            case "unwrap":
                return ((Class<?>) args[0]).cast(proxy);
            case "isWrapperFor":
                return ((Class<?>) args[0]).isInstance(proxy);
            default:
                // solrj's metadata; its connection's collection is not used by these calls
                return invokeOn(connection.solrConnection(DdlUtils.SYSTEM_NAMESPACE_COLLECTION).getMetaData(),
                        method, args);
        }
    }

    /**
     * Calls the method on the target, throwing what the method throws.
     */
    static Object invokeOn(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private ResultSet getSchemas(String schemaPattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (String namespace : new TreeSet<>(connection.namespaces())) {
            if (matches(schemaPattern, namespace)) {
                rows.add(new Object[]{namespace, null});
            }
        }
        return rows(SCHEMA_COLUMNS, rows);
    }

    private ResultSet getTables(String schemaPattern, String tablePattern, String[] types) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        if (types == null || Arrays.asList(types).contains(TABLE)) {
            for (Map.Entry<String, List<String>> namespace : tables(schemaPattern, tablePattern).entrySet()) {
                for (String table : namespace.getValue()) {
                    rows.add(new Object[]{null, namespace.getKey(), table, TABLE, null});
                }
            }
        }
        return rows(TABLE_COLUMNS, rows);
    }

    private ResultSet getColumns(String schemaPattern, String tablePattern, String columnPattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<String, List<String>> namespace : tables(schemaPattern, tablePattern).entrySet()) {
            for (String table : namespace.getValue()) {
                int position = 0;
                for (Map.Entry<String, String> column : columns(namespace.getKey(), table).entrySet()) {
                    position++;
                    if (matches(columnPattern, column.getKey())) {
                        int type = JDBC_TYPES.getOrDefault(column.getValue(), Types.OTHER);
                        rows.add(new Object[]{null, namespace.getKey(), table, column.getKey(), type,
                                JDBCType.valueOf(type).getName(), null, null, null, null,
                                DatabaseMetaData.columnNullable, null, null, null, null, null, position, "YES"});
                    }
                }
            }
        }
        return rows(COLUMN_COLUMNS, rows);
    }

    /**
     * The tables of each namespace that match, sorted: in the default namespace the collections and
     * aliases without a dot in their names, in namespace ns those named "ns.table".
     */
    private Map<String, List<String>> tables(String schemaPattern, String tablePattern) throws SQLException {
        ZkStateReader reader = connection.getClient().getZkStateReader();
        Aliases aliases = reader.getAliases();
        Set<String> names = new TreeSet<>(reader.getClusterState().getCollectionsMap().keySet());
        for (Map.Entry<String, List<String>> alias : aliases.getCollectionAliasListMap().entrySet()) {
            names.add(alias.getKey());
            if (TimeRoutedAliasClient.isRoutedAlias(alias.getKey(), aliases)) {
                // the collections of a time-partitioned table are not tables of their own
                names.removeAll(alias.getValue());
            }
        }
        names.remove(DdlUtils.SYSTEM_NAMESPACE_COLLECTION);
        Map<String, List<String>> tables = new LinkedHashMap<>();
        for (String namespace : new TreeSet<>(connection.namespaces())) {
            if (!matches(schemaPattern, namespace)) {
                continue;
            }
            List<String> inNamespace = new ArrayList<>();
            for (String name : names) {
                String table = namespace.equalsIgnoreCase(LindormSearchDriver.DEFAULT_NAMESPACE)
                        ? (name.contains(".") ? null : name)
                        : (name.startsWith(namespace + ".") ? name.substring(namespace.length() + 1) : null);
                if (table != null && matches(tablePattern, table)) {
                    inNamespace.add(table);
                }
            }
            tables.put(namespace, inNamespace);
        }
        return tables;
    }

    /**
     * The columns of a table with their field types. A table made by CREATE TABLE has a field named
     * after its key layout, "(pk,...|col,...)": its columns are those after the bar, in the order of
     * the DDL. Other collections give their fields less the reserved ones.
     */
    private Map<String, String> columns(String namespace, String table) throws SQLException {
        Map<String, String> types = fieldTypes(connection, LindormSearchConnection.collectionName(namespace, table));
        Map<String, String> columns = new LinkedHashMap<>();
        for (String name : types.keySet()) {
            if (name.startsWith("(") && name.endsWith(")") && name.contains("|")) {
                for (String column : name.substring(name.indexOf('|') + 1, name.length() - 1).split(",")) {
                    columns.put(column, types.get(column));
                }
                return columns;
            }
        }
        for (Map.Entry<String, String> field : types.entrySet()) {
            if (!DdlUtils.isReservedField(field.getKey())) {
                columns.put(field.getKey(), field.getValue());
            }
        }
        return columns;
    }

    /**
     * The type of each field of a collection, in the schema's order. An alias gives the fields of its
     * first collection.
     */
    static Map<String, String> fieldTypes(LindormSearchConnection connection, String collection) throws SQLException {
        collection = connection.getClient().getZkStateReader().getAliases().resolveAliases(collection).get(0);
        Map<String, String> types = new LinkedHashMap<>();
        try {
            for (Map<String, Object> field : DdlUtils.getFileds(collection, connection.getClient())) {
                types.put((String) field.get("name"), (String) field.get("type"));
            }
        } catch (Exception e) {
            throw new SQLException("Failed to get the fields of the search table [" + collection + "].", e);
        }
        return types;
    }

    /**
     * Whether a name matches a JDBC search pattern (% any, _ one character, \ escapes); null matches
     * any name.
     */
    static boolean matches(String pattern, String name) {
        if (pattern == null) {
            return true;
        }
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(name).matches();
    }

    /**
     * A result set of the rows, in order; the columns in INT_COLUMNS are integers, the others strings.
     */
    private static ResultSet rows(String[] columns, List<Object[]> rows) throws SQLException {
        RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
        metaData.setColumnCount(columns.length);
        for (int i = 0; i < columns.length; i++) {
            metaData.setColumnName(i + 1, columns[i]);
            metaData.setColumnLabel(i + 1, columns[i]);
            metaData.setColumnType(i + 1, INT_COLUMNS.contains(columns[i]) ? Types.INTEGER : Types.VARCHAR);
        }
        CachedRowSet resultSet = RowSetProvider.newFactory().createCachedRowSet();
        resultSet.setMetaData(metaData);
        for (Object[] row : rows) {
            // inserted rows go after the current one: the last keeps their order
            resultSet.last();
            resultSet.moveToInsertRow();
            for (int i = 0; i < row.length; i++) {
                if (row[i] == null) {
                    resultSet.updateNull(i + 1);
                } else {
                    resultSet.updateObject(i + 1, row[i]);
                }
            }
            resultSet.insertRow();
            resultSet.moveToCurrentRow();
        }
        resultSet.beforeFirst();
        // CachedRowSet does not answer isClosed and fails a next() after the end, which sqlline
        // calls: the proxy keeps both
        boolean[] closed = {false};
        boolean[] ended = {false};
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[]{ResultSet.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("isClosed") && method.getParameterCount() == 0) {
                        return closed[0];
                    } else if (method.getName().equals("close") && method.getParameterCount() == 0) {
                        closed[0] = true;
                    } else if (method.getName().equals("next") && method.getParameterCount() == 0) {
                        ended[0] = ended[0] || !resultSet.next();
                        return !ended[0];
                    } else if (Arrays.asList("beforeFirst", "first", "last", "absolute", "relative", "previous",
                            "afterLast").contains(method.getName())) {
                        Object result = invokeOn(resultSet, method, args);
                        // past the last row, which an empty set always is
                        ended[0] = !resultSet.isBeforeFirst() && resultSet.getRow() == 0;
                        return result;
                    }
                    return invokeOn(resultSet, method, args);
                });
    }
}
