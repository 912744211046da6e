/*
 * Keeps namespaces, tables, users, grants, quotas, keys, settings and groups only in plain maps in
 * process memory, created empty apart from the default namespace, the default group and a root
 * user granted ADMIN on every scope; nothing is written to disk, so all of it is lost when the
 * process stops, unlike the real database server, which stores its data durably.
 */
package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.auth.AuthenticationPassport;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;
import com.alibaba.lindorm.client.quota.QuotaConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The stand-in's whole state, in memory: namespaces with their attributes, tables (their meta as
 * the client sent it, state and rows), users with their stored passwords and permissions, quotas,
 * cipher keys, groups and server settings. Every handler locks on the store, so calls run one at a time.
 */
public class Store {
    public static final String DEFAULT_NAMESPACE = "default";
    public static final String ROOT_USER = "root";

    /** namespace to its attributes */
    final Map<String, Map<String, byte[]>> namespaces = new TreeMap<String, Map<String, byte[]>>();
    /** namespace to table name to table */
    final Map<String, Map<String, StoredTable>> tables = new TreeMap<String, Map<String, StoredTable>>();
    /** user to the encoded password the client sent on creation */
    final Map<String, byte[]> users = new TreeMap<String, byte[]>();
    /** user to scope ("*", "ns" or "ns.table") to permissions */
    final Map<String, Map<String, Set<String>>> acl = new TreeMap<String, Map<String, Set<String>>>();
    /** "LEVEL/target[/sub]" to quota */
    final Map<String, QuotaConfig> quotas = new LinkedHashMap<String, QuotaConfig>();
    /** cipher key alias to its hashed password and algorithm */
    final Map<String, Pair<byte[], String>> cipherKeys = new TreeMap<String, Pair<byte[], String>>();
    final Map<String, String> serverConf = new TreeMap<String, String>();
    final Map<String, String> featureConf = new TreeMap<String, String>();
    /** group name to its tables ("ns.table") */
    final Map<String, Set<String>> groups = new TreeMap<String, Set<String>>();

    Store() {
        namespaces.put(DEFAULT_NAMESPACE, new TreeMap<String, byte[]>());
        groups.put("default", new TreeSet<String>());
        try {
            users.put(ROOT_USER, AuthenticationPassport.createEncodedPasswordOnStorage(ROOT_USER, ROOT_USER));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        grantAll(ROOT_USER, "*", Collections.singletonList("ADMIN"));
    }

    static String ns(String namespace) {
        return namespace == null || namespace.isEmpty() ? DEFAULT_NAMESPACE : namespace;
    }

    // ----- namespaces -----

    synchronized Map<String, byte[]> namespace(String namespace) throws IOException {
        Map<String, byte[]> attributes = namespaces.get(ns(namespace));
        if (attributes == null) {
            throw new DoNotRetryIOException("Namespace " + namespace + " does not exist");
        }
        return attributes;
    }

    // ----- tables -----

    synchronized StoredTable table(String namespace, String tableName) throws IOException {
        Map<String, StoredTable> inNs = tables.get(ns(namespace));
        StoredTable table = inNs == null ? null : inNs.get(tableName);
        if (table == null) {
            throw new TableNotFoundException("Table " + ns(namespace) + "." + tableName + " does not exist");
        }
        return table;
    }

    synchronized StoredTable findTable(String namespace, String tableName) {
        Map<String, StoredTable> inNs = tables.get(ns(namespace));
        return inNs == null ? null : inNs.get(tableName);
    }

    /** a table that must be enabled to serve reads and writes */
    synchronized StoredTable enabledTable(String namespace, String tableName) throws IOException {
        StoredTable table = table(namespace, tableName);
        if (table.state != TableState.TABLE_ENABLED) {
            throw new DoNotRetryIOException("Table " + ns(namespace) + "." + tableName + " is disabled");
        }
        return table;
    }

    synchronized StoredTable addTable(String namespace, TableMeta meta) throws IOException {
        namespace(namespace);
        String name = meta.getTableName();
        if (findTable(namespace, name) != null) {
            throw new IllegalRequestException("Table " + ns(namespace) + "." + name + " already exists");
        }
        StoredTable table = new StoredTable(ns(namespace), meta);
        Map<String, StoredTable> inNs = tables.get(ns(namespace));
        if (inNs == null) {
            inNs = new TreeMap<String, StoredTable>();
            tables.put(ns(namespace), inNs);
        }
        inNs.put(name, table);
        groups.get("default").add(ns(namespace) + "." + name);
        return table;
    }

    synchronized void removeTable(String namespace, String tableName) throws IOException {
        StoredTable table = table(namespace, tableName);
        if (table.state != TableState.TABLE_DISABLED) {
            throw new DoNotRetryIOException("Table " + table.fullName() + " must be disabled before it is deleted");
        }
        tables.get(ns(namespace)).remove(tableName);
        for (Set<String> members : groups.values()) {
            members.remove(table.fullName());
        }
    }

    synchronized List<String> tableNames(String namespace) throws IOException {
        namespace(namespace);
        Map<String, StoredTable> inNs = tables.get(ns(namespace));
        return inNs == null ? new ArrayList<String>() : new ArrayList<String>(inNs.keySet());
    }

    /** "ns.table" or "table" (in the default namespace) */
    synchronized StoredTable tableByFullName(String fullName) throws IOException {
        int dot = fullName.indexOf('.');
        if (dot < 0) {
            return table(DEFAULT_NAMESPACE, fullName);
        }
        return table(fullName.substring(0, dot), fullName.substring(dot + 1));
    }

    // ----- users -----

    /**
     * Checks the passport of a connection against the user's stored password.
     */
    synchronized void authenticate(AuthenticationPassport passport) throws IOException {
        byte[] stored = users.get(passport.getUserName());
        if (stored == null || !passport.matches(stored, 0)) {
            throw new DoNotRetryIOException("Authentication failed for user '" + passport.getUserName() + "'");
        }
    }

    synchronized void grantAll(String user, String scope, List<String> permissions) {
        Map<String, Set<String>> scopes = acl.get(user);
        if (scopes == null) {
            scopes = new TreeMap<String, Set<String>>();
            acl.put(user, scopes);
        }
        Set<String> perms = scopes.get(scope);
        if (perms == null) {
            perms = new TreeSet<String>();
            scopes.put(scope, perms);
        }
        perms.addAll(permissions);
    }

    static Map<String, String> copy(Map<String, String> m) {
        return new HashMap<String, String>(m);
    }
}
