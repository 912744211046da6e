package com.alibaba.lindorm.sql.ce.search;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import io.prestosql.plugin.jdbc.BaseJdbcClient;
import io.prestosql.plugin.jdbc.BaseJdbcConfig;
import io.prestosql.plugin.jdbc.ColumnMapping;
import io.prestosql.plugin.jdbc.ConnectionFactory;
import io.prestosql.plugin.jdbc.ForBaseJdbc;
import io.prestosql.plugin.jdbc.JdbcColumnHandle;
import io.prestosql.plugin.jdbc.JdbcSplit;
import io.prestosql.plugin.jdbc.JdbcTableHandle;
import io.prestosql.plugin.jdbc.JdbcTypeHandle;
import io.prestosql.plugin.jdbc.QueryBuilder;
import io.prestosql.plugin.jdbc.WriteMapping;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.type.Type;

import static io.prestosql.plugin.jdbc.StandardColumnMappings.bigintColumnMapping;
import static io.prestosql.plugin.jdbc.StandardColumnMappings.booleanColumnMapping;
import static io.prestosql.plugin.jdbc.StandardColumnMappings.dateColumnMapping;
import static io.prestosql.plugin.jdbc.StandardColumnMappings.doubleColumnMapping;
import static io.prestosql.plugin.jdbc.StandardColumnMappings.integerColumnMapping;
import static io.prestosql.plugin.jdbc.StandardColumnMappings.realColumnMapping;
import static io.prestosql.plugin.jdbc.StandardColumnMappings.timestampColumnMappingUsingSqlTimestamp;
import static io.prestosql.plugin.jdbc.StandardColumnMappings.varcharColumnMapping;
import static io.prestosql.spi.StandardErrorCode.NOT_SUPPORTED;
import static io.prestosql.spi.type.TimestampType.TIMESTAMP_MILLIS;
import static io.prestosql.spi.type.VarcharType.createUnboundedVarcharType;

/**
 * JDBC client of the "lindorm-search" connector: reads search tables through the search driver,
 * mapping the column types of search (string and text, int, long, float, double, boolean, date).
 */
public class LindormSearchClient extends BaseJdbcClient {

    @Inject
    public LindormSearchClient(BaseJdbcConfig config, @ForBaseJdbc ConnectionFactory connectionFactory) {
        // search SQL quotes identifiers with back quotes
        super(config, "`", connectionFactory);
    }

    @Override
    public Optional<ColumnMapping> toPrestoType(ConnectorSession session, Connection connection, JdbcTypeHandle typeHandle) {
        Optional<ColumnMapping> mapping = getForcedMappingToVarchar(typeHandle);
        if (mapping.isPresent()) {
            return mapping;
        }
        switch (typeHandle.getJdbcType()) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                // search strings and texts have no length bound
                return Optional.of(varcharColumnMapping(createUnboundedVarcharType()));
            case Types.BIGINT:
                return Optional.of(bigintColumnMapping());
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return Optional.of(integerColumnMapping());
            case Types.REAL:
                return Optional.of(realColumnMapping());
            case Types.FLOAT:
            case Types.DOUBLE:
                return Optional.of(doubleColumnMapping());
            case Types.BOOLEAN:
            case Types.BIT:
                return Optional.of(booleanColumnMapping());
            case Types.DATE:
                return Optional.of(dateColumnMapping());
            case Types.TIMESTAMP:
                // read with getTimestamp: the search driver need not support getObject(int, LocalDateTime.class)
                return Optional.of(timestampColumnMappingUsingSqlTimestamp(TIMESTAMP_MILLIS));
            default:
                return Optional.empty();
        }
    }

    /**
     * Where Presto needs no column (count(*), for one), QueryBuilder selects the literal 1, which
     * Solr's SQL can't answer: it asks for the unique key "_id_", which every search table's
     * documents carry (DdlHandler sets it up), instead.
     */
    @Override
    public PreparedStatement buildSql(ConnectorSession session, Connection connection, JdbcSplit split,
            JdbcTableHandle table, List<JdbcColumnHandle> columns) throws SQLException {
        QueryBuilder queryBuilder = new QueryBuilder(this) {
            @Override
            protected String getProjection(List<JdbcColumnHandle> columns) {
                return columns.isEmpty() ? quoted("_id_") : super.getProjection(columns);
            }
        };
        return queryBuilder.buildSql(session, connection, table.getRemoteTableName(), table.getGroupingSets(),
                columns, table.getConstraint(), split.getAdditionalPredicate(), tryApplyLimit(table.getLimit()));
    }

    @Override
    public WriteMapping toWriteMapping(ConnectorSession session, Type type) {
        // search tables are written through search SQL, not through this connector
        throw new PrestoException(NOT_SUPPORTED, "Unsupported column type: " + type.getDisplayName());
    }
}
