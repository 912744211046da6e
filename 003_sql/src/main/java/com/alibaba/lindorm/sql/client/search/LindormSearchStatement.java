/*
 * Carries out every statement through execute(String): text that starts like CREATE/DROP TABLE or
 * SCHEMA goes to DdlHandler, a statement that is only a USE changes the connection's schema, and
 * anything else is rewritten by toSolrSql and run on a Solr statement opened for the first
 * collection it names. Each execution first closes the previous Solr statement, so this statement
 * holds at most one open result, and getResultSet and getUpdateCount report it. Prepared use keeps
 * the SQL given at construction, and the setters store each value as a finished SQL literal. The
 * no-argument execute methods pass the stored SQL to the string ones, where toSolrSql writes those
 * literals in. Query results on a named collection are wrapped so that date fields read as
 * Timestamps.
 */
package com.alibaba.lindorm.sql.client.search;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.lindorm.sql.se.search.ddl.handlers.DdlHandler;
import com.alibaba.lindorm.sql.se.search.ddl.schema.SearchColumnType;
import com.alibaba.lindorm.sql.se.search.ddl.utils.DdlUtils;

/**
 * A statement of the search driver, prepared or not. CREATE/DROP TABLE and CREATE/DROP SCHEMA go to
 * DdlHandler, USE ns sets the connection's namespace, and any other statement is a query of Solr's
 * SQL: its table names (after FROM or JOIN; [namespace.]table, plain or quoted with back quotes)
 * become the names of their collections, and the parameters of a prepared statement are written
 * into it as literals.
 */
public class LindormSearchStatement implements PreparedStatement {

    /**
     * Matched with lookingAt, so only the start of the statement must fit: "  create table t
     * (...)" goes to DdlHandler whatever follows, while \b keeps a longer word such as TABLES from
     * counting.
     */
    private static final Pattern DDL = Pattern.compile("\\s*(CREATE|DROP)\\s+(TABLE|SCHEMA)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Matched with matches, so the whole statement must be the USE: blanks and one optional
     * semicolon are allowed, and anything else after the name makes it a query.
     */
    private static final Pattern USE = Pattern.compile("\\s*USE\\s+(`[^`]+`|\\w+)\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE);

    /**
     * A name either in back quotes, holding any characters but a back quote, or a bare identifier
     * starting with a letter or underscore.
     */
    private static final String NAME = "(`[^`]+`|[A-Za-z_]\\w*)";

    /**
     * Group 1 keeps the keyword with its own spacing, so the replacement writes it back unchanged;
     * group 3 is present only for a dotted name, e.g. "JOIN ns . t" gives group 2 ns and group 3
     * t.
     */
    private static final Pattern TABLE = Pattern.compile("\\b((?:FROM|JOIN)\\s+)" + NAME + "(?:\\s*\\.\\s*" + NAME + ")?",
            Pattern.CASE_INSENSITIVE);

    private final LindormSearchConnection connection;
    /**
     * Null for a statement made without SQL; preparedSql then rejects the no-argument executions.
     */
    private final String sql;
    /**
     * Maps a 1-based parameter index to the SQL literal written in place of that "?"; it outlives
     * executions until clearParameters, and execute(String) reads it too.
     */
    private final Map<Integer, String> parameters = new HashMap<>();
    /**
     * The Solr statement of the current query; closing it in closeResult also ends resultSet.
     */
    private Statement solrStatement;
    private ResultSet resultSet;
    /**
     * -1 while the current result is a result set or there is none, 0 after DDL or USE.
     */
    private int updateCount = -1;
    /**
     * Zero or less means no limit: execute passes it to the Solr statement only when positive, and
     * a change counts from the next execution.
     */
    private int maxRows;
    private boolean closed;

    LindormSearchStatement(LindormSearchConnection connection, String sql) {
        this.connection = connection;
        this.sql = sql;
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        // Checking first keeps a closed statement from opening a new Solr statement; closing the
        // previous result next means a failing statement leaves getResultSet null and the update
        // count -1.
        checkClosed();
        closeResult();
        Matcher use = USE.matcher(sql);
        // DDL is tested before USE, and both before any rewriting, so their text never goes
        // through toSolrSql and a "?" in them is not replaced.
        if (DDL.matcher(sql).lookingAt()) {
            try {
                // A fresh handler for each statement, given the connection's shared info and
                // ZooKeeper address.
                new DdlHandler().handle(sql, connection.getSharedConnectionInfo(), connection.getZkAddress());
            } catch (RuntimeException e) {
                // the parser's and the handler's rejections of a statement
                throw new SQLException(e.getMessage(), e);
            }
            // DDL and USE report 0 and false, so executeUpdate returns 0 for them and executeQuery
            // refuses them.
            updateCount = 0;
            return false;
        } else if (use.matches()) {
            // A back-quoted name loses its quotes: USE `my ns` sets the schema to my ns.
            connection.setSchema(unquote(use.group(1)));
            updateCount = 0;
            return false;
        }
        // A one-element array lets toSolrSql hand back the first collection along with the
        // rewritten SQL.
        String[] collection = new String[1];
        String solrSql = toSolrSql(sql, connection.getSharedConnectionInfo().getNameSpace(), parameters, collection);
        // A query with no FROM or JOIN outside string literals leaves collection[0] null and runs
        // on the system namespace collection instead.
        solrStatement = connection.solrConnection(collection[0] == null
                ? DdlUtils.SYSTEM_NAMESPACE_COLLECTION : collection[0]).createStatement();
        if (maxRows > 0) {
            solrStatement.setMaxRows(maxRows);
        }
        try {
            resultSet = solrStatement.executeQuery(solrSql);
        } catch (RuntimeException e) {
            // solrj reports the errors that Solr's SQL answers with as runtime exceptions
            throw new SQLException(e.getMessage(), e);
        }
        // Date conversion needs the field types of a named collection, so a query on the fallback
        // collection keeps Solr's result set as it is.
        if (collection[0] != null) {
            resultSet = withTimestamps(resultSet, LindormSearchMetaData.fieldTypes(connection, collection[0]));
        }
        return true;
    }

    /**
     * Solr's SQL hands search dates back as strings (e.g. "2024-01-05T10:00:00Z"), while the metadata
     * reports them as TIMESTAMP: the result set answers getTimestamp, and getObject of a date field,
     * with the timestamp of that instant.
     */
    private static ResultSet withTimestamps(ResultSet solr, Map<String, String> fieldTypes) throws SQLException {
        // Holds each date column twice, as its Integer index and as its label, so getObject(int)
        // and getObject(String) both find it; e.g. a date column 2 labelled ts adds 2 and "ts".
        Set<Object> dateColumns = new HashSet<>();
        ResultSetMetaData metaData = solr.getMetaData();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            // A column counts as a date when the type fieldTypes gives for its column name equals
            // the DATE type's name.
            if (SearchColumnType.DATE.getClassImpl().equals(fieldTypes.get(metaData.getColumnName(i)))) {
                dateColumns.add(i);
                dateColumns.add(metaData.getColumnLabel(i));
            }
        }
        // A dynamic proxy receives every ResultSet call, so only the calls tested below behave
        // differently.
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[]{ResultSet.class},
                (proxy, method, args) -> {
                    // getTimestamp is converted for every column and every overload, reading
                    // args[0] as index or label; getObject only for a date column and only in its
                    // one-argument form.
                    if (method.getName().equals("getTimestamp")
                            || method.getName().equals("getObject") && args.length == 1 && dateColumns.contains(args[0])) {
                        // Reads through getObject rather than getTimestamp, since the underlying
                        // result set holds the date as a string.
                        Object value = args[0] instanceof Integer ? solr.getObject((Integer) args[0])
                                : solr.getObject((String) args[0]);
                        // Instant.parse takes the ISO-8601 instant form and throws
                        // DateTimeParseException for any other string; a value that is not a
                        // string, such as null, comes back untouched.
                        return value instanceof String ? Timestamp.from(Instant.parse((String) value)) : value;
                    }
                    // Every other call goes on to the underlying result set through
                    // LindormSearchMetaData.invokeOn.
                    return LindormSearchMetaData.invokeOn(solr, method, args);
                });
    }

    /**
     * The SQL for Solr: outside string literals, each table reference after FROM or JOIN becomes the
     * back-quoted collection name (an unqualified table is in the namespace) and each "?" the
     * literal of its parameter. The first collection goes to collection[0].
     */
    static String toSolrSql(String sql, String namespace, Map<Integer, String> parameters, String[] collection)
            throws SQLException {
        StringBuilder out = new StringBuilder();
        // Counts the "?" marks across all segments, so the n-th mark outside literals takes
        // parameter n.
        int parameter = 0;
        int i = 0;
        // Each pass handles the text up to the next single quote and then copies that string
        // literal, so table names and marks inside literals stay as written.
        while (i < sql.length()) {
            int quote = sql.indexOf('\'', i);
            // With no quote left, the segment runs to the end of the SQL.
            Matcher table = TABLE.matcher(sql.substring(i, quote < 0 ? sql.length() : quote));
            StringBuffer text = new StringBuffer();
            // Example: with namespace ns, "SELECT a FROM t JOIN ns2.u" gets FROM followed by the
            // back-quoted collectionName(ns, t), and JOIN followed by the back-quoted
            // collectionName(ns2, u).
            while (table.find()) {
                String name = table.group(3) == null
                        ? LindormSearchConnection.collectionName(namespace, unquote(table.group(2)))
                        : LindormSearchConnection.collectionName(unquote(table.group(2)), unquote(table.group(3)));
                // Only the first table of the whole statement picks the collection the query runs
                // on.
                if (collection[0] == null) {
                    collection[0] = name;
                }
                // quoteReplacement keeps a $ or backslash in the name from being read as a group
                // reference.
                table.appendReplacement(text, Matcher.quoteReplacement(table.group(1) + "`" + name + "`"));
            }
            table.appendTail(text);
            // Marks are replaced after the table names and in the segment text only; a parameter's
            // literal is never scanned again, so its own quotes or marks cannot shift the
            // segments.
            for (int k = 0; k < text.length(); k++) {
                char c = text.charAt(k);
                if (c == '?') {
                    // Example: "WHERE a = ? AND b = ?" with parameters {1: 5, 2: 'x'} becomes
                    // "WHERE a = 5 AND b = 'x'"; parameters beyond the last mark are ignored.
                    String literal = parameters.get(++parameter);
                    // A mark without a value fails the whole query rather than sending a bare "?"
                    // to Solr.
                    if (literal == null) {
                        throw new SQLException("No value for parameter " + parameter);
                    }
                    out.append(literal);
                } else {
                    out.append(c);
                }
            }
            // No quote left means the segment just written reached the end of the SQL.
            if (quote < 0) {
                break;
            }
            // copy the string literal as it is; '' inside it is a quote
            int end = quote + 1;
            // A doubled quote is skipped as a pair, so in 'it''s' the scan passes both quotes and
            // stops at the closing one after s.
            while (end < sql.length() && (sql.charAt(end) != '\'' || sql.startsWith("''", end))) {
                end += sql.startsWith("''", end) ? 2 : 1;
            }
            // An unterminated literal runs to the end: end stops at the length and min keeps i
            // from passing it, so the rest is copied and the loop ends.
            i = Math.min(end + 1, sql.length());
            // Copies from the opening quote through the closing one, unchanged.
            out.append(sql, quote, i);
        }
        return out.toString();
    }

    private static String unquote(String name) {
        // The patterns capture a back-quoted name only together with its closing quote, so
        // dropping the first and last characters leaves the name: `a b` gives a b.
        return name.startsWith("`") ? name.substring(1, name.length() - 1) : name;
    }

    private void checkClosed() throws SQLException {
        if (closed) {
            throw new SQLException("Statement is closed.");
        }
    }

    /**
     * Resets all three fields so that getResultSet and getUpdateCount report no result until the
     * next execution succeeds.
     */
    private void closeResult() throws SQLException {
        if (solrStatement != null) {
            // closes its result set too
            solrStatement.close();
        }
        solrStatement = null;
        resultSet = null;
        updateCount = -1;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // A DDL or USE statement has already taken effect when this throws.
        if (!execute(sql)) {
            throw new SQLException("Not a query: " + sql);
        }
        return resultSet;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        // The query has already run when this throws; its result set stays open until the next
        // execution or close.
        if (execute(sql)) {
            throw new SQLException("A query, not an update: " + sql);
        }
        return updateCount;
    }

    @Override
    public ResultSet getResultSet() {
        return resultSet;
    }

    @Override
    public int getUpdateCount() {
        return updateCount;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        // Closing the current result sets the update count to -1, which together with false tells
        // the caller there are no more results.
        closeResult();
        return false;
    }

    @Override
    public void close() throws SQLException {
        // A second close does nothing.
        if (!closed) {
            closeResult();
            closed = true;
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public int getMaxRows() {
        return maxRows;
    }

    @Override
    public void setMaxRows(int max) {
        this.maxRows = max;
    }

    @Override
    public void setFetchSize(int rows) {
        // a hint; Solr streams the rows
    }

    @Override
    public int getFetchSize() {
        return 0;
    }

    @Override
    public SQLWarning getWarnings() {
        return null;
    }

    @Override
    public void clearWarnings() {
    }

    @Override
    public int getMaxFieldSize() {
        return 0;
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getQueryTimeout() {
        return 0;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void cancel() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        // Whatever current asks for, the current result is closed.
        return getMoreResults();
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // Only forward fetching is accepted, matching getFetchDirection.
        if (direction != ResultSet.FETCH_FORWARD) {
            throw new SQLFeatureNotSupportedException();
        }
    }

    @Override
    public int getFetchDirection() {
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public int getResultSetConcurrency() {
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getResultSetType() {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getResultSetHoldability() {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void clearBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setPoolable(boolean poolable) {
    }

    @Override
    public boolean isPoolable() {
        return false;
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isCloseOnCompletion() {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this statement itself can be unwrapped; no other object stands behind it.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    // The prepared statement: its SQL with the parameters set below.

    private String preparedSql() throws SQLException {
        // Null only for a statement made without SQL: its parameters can still be set, but these
        // methods cannot run it.
        if (sql == null) {
            throw new SQLException("Not a prepared statement.");
        }
        return sql;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // The stored SQL takes the same path as a plain statement's, and toSolrSql writes the
        // parameters in.
        return executeQuery(preparedSql());
    }

    @Override
    public int executeUpdate() throws SQLException {
        return executeUpdate(preparedSql());
    }

    @Override
    public boolean execute() throws SQLException {
        return execute(preparedSql());
    }

    @Override
    public void clearParameters() {
        // Values set before stay in effect across executions until cleared here.
        parameters.clear();
    }

    /**
     * The index is not checked against the SQL; a later value for the same index replaces the
     * earlier one, and a missing one is reported only when the query runs.
     */
    private void setLiteral(int parameterIndex, String literal) throws SQLException {
        checkClosed();
        parameters.put(parameterIndex, literal);
    }

    private static String quoted(String value) {
        // Doubles each single quote so the value stays one literal: O'Brien becomes 'O''Brien'.
        return "'" + value.replace("'", "''") + "'";
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // The type is ignored and NULL is written bare.
        setLiteral(parameterIndex, "NULL");
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        // Written unquoted, as true or false.
        setLiteral(parameterIndex, String.valueOf(x));
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        setLiteral(parameterIndex, String.valueOf(x));
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        setLiteral(parameterIndex, String.valueOf(x));
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        setLiteral(parameterIndex, String.valueOf(x));
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        setLiteral(parameterIndex, String.valueOf(x));
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        // String.valueOf may give exponent form, e.g. 1.0E10 for 1e10f.
        setLiteral(parameterIndex, String.valueOf(x));
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        setLiteral(parameterIndex, String.valueOf(x));
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        // toPlainString avoids exponent form: a value of 1E+3 is written 1000.
        setLiteral(parameterIndex, x == null ? "NULL" : x.toPlainString());
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        setLiteral(parameterIndex, x == null ? "NULL" : quoted(x));
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        // Date.toString gives yyyy-mm-dd, e.g. '2024-01-05'.
        setLiteral(parameterIndex, x == null ? "NULL" : quoted(x.toString()));
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        // Written as hh:mm:ss in quotes.
        setLiteral(parameterIndex, x == null ? "NULL" : quoted(x.toString()));
    }

    /**
     * Search dates are instants: the timestamp is written as one, e.g. '2024-01-01T00:00:00Z'.
     */
    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        // The instant is printed in UTC with a trailing Z, whatever the JVM's time zone.
        setLiteral(parameterIndex, x == null ? "NULL" : quoted(x.toInstant().toString()));
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        if (x == null) {
            setLiteral(parameterIndex, "NULL");
        } else if (x instanceof Number || x instanceof Boolean) {
            setLiteral(parameterIndex, x.toString());
        } else if (x instanceof Timestamp) {
            setTimestamp(parameterIndex, (Timestamp) x);
        } else {
            // Anything else, java.sql.Date included, is quoted from its toString.
            setString(parameterIndex, x.toString());
        }
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        // The target type is ignored; the value's own class decides the literal.
        setObject(parameterIndex, x);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        setObject(parameterIndex, x);
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        setString(parameterIndex, value);
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        // The calendar is ignored.
        setDate(parameterIndex, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        setTime(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        setTimestamp(parameterIndex, x);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        setNull(parameterIndex, sqlType);
    }

    @Override
    public ResultSetMetaData getMetaData() {
        // known only once the query has run
        return null;
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void addBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
