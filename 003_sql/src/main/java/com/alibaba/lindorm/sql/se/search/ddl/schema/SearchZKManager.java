package com.alibaba.lindorm.sql.se.search.ddl.schema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.alibaba.lindorm.sql.se.search.ddl.handlers.DdlHandler;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkConfigManager;
import org.apache.zookeeper.KeeperException;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Reads and writes the files of a collection's config set in ZooKeeper
 * (/configs/&lt;config set&gt;/&lt;file&gt;), the config set being named as DdlHandler names it.
 */
public class SearchZKManager {
    private static final String DEFAULT_SCHEMA_FILE = "managed-schema";

    private final String collection;

    public SearchZKManager(String collection) {
        this.collection = collection;
    }

    public String getDefaultSchemaFile() {
        return DEFAULT_SCHEMA_FILE;
    }

    /**
     * Parses the config set's schema file.
     *
     * @param retryOnConnLoss whether the ZooKeeper read is retried when the connection drops
     */
    public Document getSchema(CloudSolrClient client, boolean retryOnConnLoss)
            throws KeeperException, InterruptedException, DocumentException {
        SolrZkClient zkClient = client.getZkStateReader().getZkClient();
        byte[] data = zkClient.getData(getFilePath(getDefaultSchemaFile()), null, null, retryOnConnLoss);
        return new SAXReader().read(new ByteArrayInputStream(data));
    }

    /**
     * Writes the document over the config set's file.
     */
    public void updateFile(CloudSolrClient client, String fileName, Document document)
            throws KeeperException, InterruptedException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLWriter writer = new XMLWriter(out);
        writer.write(document);
        writer.close();
        client.getZkStateReader().getZkClient().setData(getFilePath(fileName), out.toByteArray(), true);
    }

    private String getFilePath(String fileName) {
        return ZkConfigManager.CONFIGS_ZKNODE + "/" + DdlHandler.getConfigSetName(collection) + "/" + fileName;
    }
}
