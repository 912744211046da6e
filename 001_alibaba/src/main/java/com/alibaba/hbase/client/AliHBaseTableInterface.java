/*
 * Extends the HBase Table contract with management of external indexes on a table. Indexes can be
 * added by name, type and row formatter, by an ExternalIndexConfig, or by fields alone, and each
 * add and remove comes in a List form and a varargs form. The remaining operations modify index
 * attributes, alter, build or cancel a build, and return a description as a String.
 */
package com.alibaba.hbase.client;

import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.alibaba.lindorm.client.core.meta.ExternalIndexRowFormatterType;
import com.alibaba.lindorm.client.core.meta.ExternalIndexType;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.client.Table;

public interface AliHBaseTableInterface extends Table {

    void addExternalIndex(String indexName, ExternalIndexType indexType,
                          ExternalIndexRowFormatterType rowFormatterType,
                          List<ExternalIndexField> columns) throws IOException;

    void addExternalIndex(String indexName, ExternalIndexType indexType,
                          ExternalIndexRowFormatterType rowFormatterType,
                          ExternalIndexField... columns) throws IOException;

    void addExternalIndex(ExternalIndexConfig indexConfig, List<ExternalIndexField> columns) throws IOException;

    void addExternalIndex(ExternalIndexConfig indexConfig, ExternalIndexField... columns) throws IOException;

    void addExternalIndex(List<ExternalIndexField> columns) throws IOException;

    void addExternalIndex(ExternalIndexField... columns) throws IOException;

    void modifyExternalIndexAttr(ExternalIndexConfig indexConfig) throws IOException;

    void removeExternalIndex(List<String> indexNames) throws IOException;

    void removeExternalIndex(String... indexNames) throws IOException;

    /**
     * Build and cancel take no arguments, so they act on the table this instance represents rather
     * than on a named index.
     */
    void buildExternalIndex() throws IOException;

    void cancelBuildExternalIndex() throws IOException;

    void alterExternalIndex(String indexName) throws IOException;

    String describeExternalIndex() throws IOException;

}
