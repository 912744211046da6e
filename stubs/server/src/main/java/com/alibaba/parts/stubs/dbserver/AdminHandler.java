package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.auth.AuthenticationPassport;
import com.alibaba.lindorm.client.core.meta.TableCategory;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.quota.QuotaConfig;
import com.alibaba.lindorm.client.quota.QuotaLevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The admin service's calls: users (with the encoded passwords the client sends, which the
 * handshake's passports are checked against), permissions per user and scope ("*", a namespace or
 * "namespace.table"), namespaces with attributes, cipher keys, and quotas per level and target.
 */
public class AdminHandler {
    private static final String ALL = "*";

    private final Store store;

    AdminHandler(Store store) {
        this.store = store;
    }

    // ----- users -----

    public void createUser(String name, byte[] secret) throws IOException {
        createUserV2(name, secret);
    }

    public void createUserV2(String name, byte[] secret) throws IOException {
        synchronized (store) {
            if (name == null || name.isEmpty() || secret == null) {
                throw new IllegalRequestException("A user needs a name and a password");
            }
            if (store.users.containsKey(name)) {
                throw new DoNotRetryIOException("User " + name + " already exists");
            }
            store.users.put(name, secret);
        }
    }

    public void removeUser(String name) throws IOException {
        synchronized (store) {
            user(name);
            if (Store.ROOT_USER.equals(name)) {
                throw new DoNotRetryIOException("User " + name + " can't be removed");
            }
            store.users.remove(name);
            store.acl.remove(name);
        }
    }

    public void modifyPassword(String name, byte[] secret, byte[] newSecret) throws IOException {
        modifyPasswordV2(name, secret, newSecret);
    }

    /**
     * With the old password given, it must be the stored one; without it (an administrator's
     * reset) the new one is set as is.
     */
    public void modifyPasswordV2(String name, byte[] secret, byte[] newSecret) throws IOException {
        synchronized (store) {
            byte[] stored = user(name);
            if (secret != null && !Bytes.equals(stored, secret)) {
                throw new DoNotRetryIOException("The old password of user " + name + " does not match");
            }
            store.users.put(name, newSecret);
        }
    }

    private byte[] user(String name) throws IOException {
        byte[] stored = store.users.get(name);
        if (stored == null) {
            throw new DoNotRetryIOException("User " + name + " does not exist");
        }
        return stored;
    }

    public boolean isUserExists(String name) {
        synchronized (store) {
            return store.users.containsKey(name);
        }
    }

    public List<String> listUsers() {
        synchronized (store) {
            return new ArrayList<String>(store.users.keySet());
        }
    }

    /** the password check the client asks for with a passport's parts */
    public void checkAuthentication(String keyName, byte[] secretKey, long expire, String signature) throws IOException {
        synchronized (store) {
            store.authenticate(new AuthenticationPassport(keyName, secretKey, expire, signature));
        }
    }

    // ----- permissions -----

    private static String scope(String namespace, String tableName) {
        if (namespace == null || namespace.isEmpty()) {
            return ALL;
        }
        return tableName == null || tableName.isEmpty() ? namespace : namespace + "." + tableName;
    }

    public void grant(String name, String namespace, String tableName, List<String> permissions) throws IOException {
        synchronized (store) {
            user(name);
            checkScope(namespace, tableName);
            store.grantAll(name, scope(namespace, tableName), permissions);
        }
    }

    public void revoke(String name, String namespace, String tableName, List<String> permissions) throws IOException {
        synchronized (store) {
            user(name);
            Map<String, Set<String>> scopes = store.acl.get(name);
            Set<String> perms = scopes == null ? null : scopes.get(scope(namespace, tableName));
            if (perms == null || !perms.containsAll(permissions)) {
                throw new DoNotRetryIOException("User " + name + " holds no " + permissions + " on "
                                                + scope(namespace, tableName));
            }
            perms.removeAll(permissions);
            if (perms.isEmpty()) {
                scopes.remove(scope(namespace, tableName));
            }
        }
    }

    private void checkScope(String namespace, String tableName) throws IOException {
        if (namespace != null && !namespace.isEmpty()) {
            store.namespace(namespace);
            if (tableName != null && !tableName.isEmpty()) {
                store.table(namespace, tableName);
            }
        }
    }

    /** the user's permissions, one "scope: [PERMS]" per line */
    public String listACL(String name) throws IOException {
        synchronized (store) {
            user(name);
            StringBuilder sb = new StringBuilder();
            Map<String, Set<String>> scopes = store.acl.get(name);
            if (scopes != null) {
                for (Map.Entry<String, Set<String>> e : scopes.entrySet()) {
                    sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
                }
            }
            return sb.toString();
        }
    }

    /** held on the scope itself or an enclosing one; ADMIN holds every permission */
    public boolean checkPermission(String name, String namespace, String tableName, String permission) {
        synchronized (store) {
            Map<String, Set<String>> scopes = store.acl.get(name);
            if (scopes == null) {
                return false;
            }
            List<String> enclosing = new ArrayList<String>();
            enclosing.add(ALL);
            if (namespace != null && !namespace.isEmpty()) {
                enclosing.add(namespace);
                if (tableName != null && !tableName.isEmpty()) {
                    enclosing.add(namespace + "." + tableName);
                }
            }
            for (String s : enclosing) {
                Set<String> perms = scopes.get(s);
                if (perms != null && (perms.contains(permission) || perms.contains("ADMIN"))) {
                    return true;
                }
            }
            return false;
        }
    }

    // ----- namespaces -----

    public void createNamespace(String namespace) throws IOException {
        synchronized (store) {
            if (namespace == null || namespace.isEmpty()) {
                throw new IllegalRequestException("A namespace needs a name");
            }
            if (store.namespaces.containsKey(namespace)) {
                throw new DoNotRetryIOException("Namespace " + namespace + " already exists");
            }
            store.namespaces.put(namespace, new TreeMap<String, byte[]>());
        }
    }

    /** sets the attribute; a null value removes it */
    public void modifyNamespace(String namespace, String attributeName, byte[] value) throws IOException {
        synchronized (store) {
            Map<String, byte[]> attributes = store.namespace(namespace);
            if (value == null) {
                attributes.remove(attributeName);
            } else {
                attributes.put(attributeName, value);
            }
        }
    }

    public void removeNamespace(String namespace) throws IOException {
        synchronized (store) {
            if (!store.tableNames(namespace).isEmpty()) {
                throw new DoNotRetryIOException("Namespace " + namespace + " still holds tables "
                                                + store.tableNames(namespace));
            }
            if (Store.DEFAULT_NAMESPACE.equals(namespace)) {
                throw new DoNotRetryIOException("Namespace " + namespace + " can't be removed");
            }
            store.namespaces.remove(namespace);
            store.tables.remove(namespace);
        }
    }

    public List<String> listNamespaces() {
        synchronized (store) {
            return new ArrayList<String>(store.namespaces.keySet());
        }
    }

    public List<String> listUserNamespaces() {
        return listNamespaces();
    }

    public List<String> listNamespacesByPrefix(String prefix) {
        List<String> out = new ArrayList<String>();
        for (String ns : listNamespaces()) {
            if (prefix == null || ns.startsWith(prefix)) {
                out.add(ns);
            }
        }
        return out;
    }

    public List<String> listTablesByNamespace(String namespace) throws IOException {
        synchronized (store) {
            return store.tableNames(namespace);
        }
    }

    public List<String> listTablesWithCategoryByNamespace(String namespace, TableCategory category) throws IOException {
        return listTablesByNamespace(namespace);
    }

    /** the full names ("ns.table") of the tables of every namespace that start with the prefix */
    public List<String> listTableNamesByPrefix(String prefix) {
        synchronized (store) {
            List<String> out = new ArrayList<String>();
            for (Map<String, StoredTable> inNs : store.tables.values()) {
                for (StoredTable table : inNs.values()) {
                    if (prefix == null || table.fullName().startsWith(prefix)) {
                        out.add(table.fullName());
                    }
                }
            }
            return out;
        }
    }

    public List<Pair<String, byte[]>> listAttributesByNamespace(String namespace) throws IOException {
        synchronized (store) {
            List<Pair<String, byte[]>> out = new ArrayList<Pair<String, byte[]>>();
            for (Map.Entry<String, byte[]> e : store.namespace(namespace).entrySet()) {
                out.add(new Pair<String, byte[]>(e.getKey(), e.getValue()));
            }
            return out;
        }
    }

    public List<Pair<String, byte[]>> listAttributesByNamespace(String namespace, boolean filterNS) throws IOException {
        return listAttributesByNamespace(namespace);
    }

    // ----- cipher keys: the client sends each password hashed -----

    public void createCipherKey(String alias, byte[] password, String algorithm) throws IOException {
        synchronized (store) {
            if (alias == null || alias.isEmpty() || password == null) {
                throw new IllegalRequestException("A cipher key needs an alias and a password");
            }
            if (store.cipherKeys.containsKey(alias)) {
                throw new DoNotRetryIOException("Cipher key " + alias + " already exists");
            }
            store.cipherKeys.put(alias, new Pair<byte[], String>(password, algorithm));
        }
    }

    public void modifyCipherKeyPassword(String alias, byte[] oldPassword, byte[] newPassword) throws IOException {
        synchronized (store) {
            Pair<byte[], String> key = cipherKey(alias);
            if (!Bytes.equals(key.getFirst(), oldPassword)) {
                throw new DoNotRetryIOException("The old password of cipher key " + alias + " does not match");
            }
            store.cipherKeys.put(alias, new Pair<byte[], String>(newPassword, key.getSecond()));
        }
    }

    public boolean isCipherKeyPwdMatching(String alias, byte[] password) throws IOException {
        synchronized (store) {
            return Bytes.equals(cipherKey(alias).getFirst(), password);
        }
    }

    public void removeCipherKey(String alias) throws IOException {
        synchronized (store) {
            cipherKey(alias);
            store.cipherKeys.remove(alias);
        }
    }

    public boolean isCipherKeyExists(String alias) {
        synchronized (store) {
            return store.cipherKeys.containsKey(alias);
        }
    }

    public List<String> listKeyAliases() {
        synchronized (store) {
            return new ArrayList<String>(store.cipherKeys.keySet());
        }
    }

    private Pair<byte[], String> cipherKey(String alias) throws IOException {
        Pair<byte[], String> key = store.cipherKeys.get(alias);
        if (key == null) {
            throw new DoNotRetryIOException("Cipher key " + alias + " does not exist");
        }
        return key;
    }

    // ----- quotas -----

    private static String quotaKey(QuotaLevel level, String target, String subTarget) {
        return level + "/" + target + (subTarget == null ? "" : "/" + subTarget);
    }

    private void checkTarget(QuotaLevel level, String target, String subTarget) throws IOException {
        if (level == QuotaLevel.USER) {
            user(target);
        } else if (level == QuotaLevel.NAMESPACE) {
            store.namespace(target);
        } else if (level == QuotaLevel.TABLE) {
            if (subTarget == null) {
                store.tableByFullName(target);
            } else {
                store.table(target, subTarget);
            }
        }
    }

    public void upsertQuota(QuotaConfig quota) throws IOException {
        synchronized (store) {
            checkTarget(quota.getLevel(), quota.getTarget(), quota.getSubTarget());
            store.quotas.put(quotaKey(quota.getLevel(), quota.getTarget(), quota.getSubTarget()), quota);
        }
    }

    public void deleteQuota(QuotaLevel level, String target) throws IOException {
        deleteTableQuota(level, target, null);
    }

    public void deleteTableQuota(QuotaLevel level, String target, String subTarget) throws IOException {
        synchronized (store) {
            if (store.quotas.remove(quotaKey(level, target, subTarget)) == null) {
                throw new DoNotRetryIOException("No quota for " + quotaKey(level, target, subTarget));
            }
        }
    }

    public QuotaConfig getQuota(QuotaLevel level, String target) {
        return getTableQuota(level, target, null);
    }

    public QuotaConfig getTableQuota(QuotaLevel level, String target, String subTarget) {
        synchronized (store) {
            return store.quotas.get(quotaKey(level, target, subTarget));
        }
    }

    public List<QuotaConfig> listQuotas(QuotaLevel level) {
        synchronized (store) {
            List<QuotaConfig> out = new ArrayList<QuotaConfig>();
            for (QuotaConfig q : store.quotas.values()) {
                if (level == null || q.getLevel() == level) {
                    out.add(q);
                }
            }
            return out;
        }
    }

    public List<QuotaConfig> listTableQuotas(QuotaLevel level, String namespace) {
        List<QuotaConfig> out = new ArrayList<QuotaConfig>();
        for (QuotaConfig q : listQuotas(level)) {
            if (namespace == null || namespace.equals(q.getTarget())) {
                out.add(q);
            }
        }
        return out;
    }
}
