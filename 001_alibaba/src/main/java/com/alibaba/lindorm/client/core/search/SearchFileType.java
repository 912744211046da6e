package com.alibaba.lindorm.client.core.search;

/**
 * Which file of a search index's schema or configuration set a describe call returns.
 */
public enum SearchFileType {
    SCHEMA("managed-schema"),
    SOLRCONFIG("solrconfig.xml"),
    STOPWORDS("stopwords.txt"),
    SYNONYMS("synonyms.txt");

    private final String fileName;

    SearchFileType(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
