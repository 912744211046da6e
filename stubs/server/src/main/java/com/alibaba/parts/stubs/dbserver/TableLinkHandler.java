package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.meta.TableLink;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.result.StrMapResults;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Table links: a named link in a namespace that points at a table (the url) of the same namespace,
 * which must exist when the link is created or altered. Create refuses a link that exists, alter
 * and drop one that doesn't. showTableLink answers one row per link (namespace, link, url): the
 * named link, or every link of the namespace in name order when no link is named. Links belong
 * to the namespace they were made in: a removed namespace takes its links with it.
 */
public class TableLinkHandler {
    private final Store store;
    /** namespace (its attribute map, which lives as long as the namespace) to link name to link */
    private final Map<Map<String, byte[]>, Map<String, TableLink>> links =
        new IdentityHashMap<Map<String, byte[]>, Map<String, TableLink>>();

    TableLinkHandler(Store store) {
        this.store = store;
    }

    public void createTableLink(String namespace, String link, String url) throws IOException {
        synchronized (store) {
            Map<String, TableLink> inNs = links(namespace);
            if (link == null || link.isEmpty()) {
                throw new IllegalRequestException("A table link needs a name");
            }
            if (inNs.containsKey(link)) {
                throw new IllegalRequestException("Table link " + Store.ns(namespace) + "." + link + " already exists");
            }
            inNs.put(link, link(namespace, link, url));
        }
    }

    public void alterTableLink(String namespace, String link, String url) throws IOException {
        synchronized (store) {
            Map<String, TableLink> inNs = links(namespace);
            existing(inNs, namespace, link);
            inNs.put(link, link(namespace, link, url));
        }
    }

    public void dropTableLink(String namespace, String link) throws IOException {
        synchronized (store) {
            Map<String, TableLink> inNs = links(namespace);
            existing(inNs, namespace, link);
            inNs.remove(link);
        }
    }

    public StrMapResults showTableLink(String namespace, String link) throws IOException {
        synchronized (store) {
            Map<String, TableLink> inNs = links(namespace);
            StrMapResults results = new StrMapResults();
            Collection<TableLink> shown = link == null || link.isEmpty() ? inNs.values()
                : Collections.singletonList(existing(inNs, namespace, link));
            for (TableLink one : shown) {
                Map<String, String> row = new LinkedHashMap<String, String>();
                row.put("namespace", one.getNamespace());
                row.put("link", one.getTableLinkName());
                row.put("url", one.getTableName());
                results.getResults().add(row);
            }
            return results;
        }
    }

    private Map<String, TableLink> links(String namespace) throws IOException {
        Map<String, byte[]> ns = store.namespace(namespace);
        Map<String, TableLink> inNs = links.get(ns);
        if (inNs == null) {
            inNs = new TreeMap<String, TableLink>();
            links.put(ns, inNs);
        }
        return inNs;
    }

    private static TableLink existing(Map<String, TableLink> inNs, String namespace, String link) throws IOException {
        TableLink present = link == null ? null : inNs.get(link);
        if (present == null) {
            throw new DoNotRetryIOException("Table link " + Store.ns(namespace) + "." + link + " does not exist");
        }
        return present;
    }

    /** the link to the url's table, which must exist in the link's namespace */
    private TableLink link(String namespace, String link, String url) throws IOException {
        if (url == null || url.isEmpty()) {
            throw new IllegalRequestException("Table link " + Store.ns(namespace) + "." + link + " needs a table");
        }
        return new TableLink(Store.ns(namespace), link, store.table(namespace, url).name());
    }
}
