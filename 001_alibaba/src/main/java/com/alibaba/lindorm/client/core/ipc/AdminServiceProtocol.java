/*
 * Remote admin interface covering user accounts and passwords, table and namespace permissions,
 * namespaces and their attributes, quotas at several levels, cipher keys, authentication checks
 * and index listing. Every call declares IOException, so callers must handle transport failures on
 * each one; listTableQuotas can also throw LindormException.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.meta.TableCategory;
import com.alibaba.lindorm.client.core.tableservice.index.IndexList;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.quota.QuotaConfig;
import com.alibaba.lindorm.client.quota.QuotaLevel;

import java.io.IOException;
import java.util.List;

public interface AdminServiceProtocol
{
    /**
     * Interface fields are implicitly public static final, so this is a single shared constant
     * that no implementation can override.
     */
    final static long VERSION = 29L;

    void createUser(String name, byte[] secret) throws IOException;

    void createUserV2(String name, byte[] secret) throws IOException;

    void removeUser(String name) throws IOException;

    /**
     * Carries both the current secret and the replacement, as does modifyPasswordV2.
     */
    void modifyPassword(String name, byte[] secret, byte[] newSecret) throws IOException;

    void modifyPasswordV2(String name, byte[] secret, byte[] newSecret) throws IOException;

    boolean isUserExists(String name) throws IOException;

    /**
     * grant and revoke take the same shape: a user name, a namespace and table scope, and a list
     * of permission names.
     */
    void grant(String name, String namespace, String tableName, List<String> permissions) throws IOException;

    void revoke(String name, String namespace, String tableName, List<String> permissions) throws IOException;

    String listACL(String tableName) throws IOException;

    List<String> listUsers() throws IOException;

    /**
     * Checks a single permission name for one user on one namespace and table scope and answers
     * with a boolean.
     */
    boolean checkPermission(String name, String namespace, String tableName, String permission) throws IOException;

    void createNamespace(String namespace) throws IOException;

    void modifyNamespace(String namespace, String attributeName, byte[] value) throws IOException;

    void removeNamespace(String namespace) throws IOException;

    List<String> listNamespaces() throws IOException;

    List<String> listUserNamespaces() throws IOException;

    List<String> listNamespacesByPrefix(String prefix) throws IOException;

    List<String> listTablesByNamespace(String namespace) throws IOException;

    List<String> listTablesWithCategoryByNamespace(String namespace, TableCategory category) throws IOException;

    List<Pair<String, byte[]>> listAttributesByNamespace(String namespace) throws IOException;

    /**
     * Overload that adds the filterNS flag; the one-argument form gives the caller no control over
     * it.
     */
    List<Pair<String, byte[]>> listAttributesByNamespace(String namespace, boolean filterNS) throws IOException;

    void upsertQuota(QuotaConfig quota) throws IOException;

    void deleteQuota(QuotaLevel level, String target) throws IOException;

    /**
     * The table-level quota calls add subTarget to the level and target pair to pick a narrower
     * scope.
     */
    void deleteTableQuota(QuotaLevel level, String target, String subTarget) throws IOException;

    QuotaConfig getQuota(QuotaLevel level, String target) throws IOException;

    QuotaConfig getTableQuota(QuotaLevel level, String target, String subTarget) throws IOException;

    List<QuotaConfig> listQuotas(QuotaLevel level) throws IOException;

    /**
     * The only method here that also declares LindormException besides IOException.
     */
    List<QuotaConfig> listTableQuotas(QuotaLevel level, String namespace) throws IOException, LindormException;

    /**
     * Creates a key under the given alias, protected by password and using the named algorithm;
     * the other cipher-key calls address it by that alias.
     */
    void createCipherKey(String alias, byte[] password, String algorithm) throws IOException;

    void modifyCipherKeyPassword(String alias, byte[] oldPassword, byte[] newPassword) throws IOException;

    boolean isCipherKeyPwdMatching(String alias, byte[] password) throws IOException;

    void removeCipherKey(String alias) throws IOException;

    boolean isCipherKeyExists(String alias) throws IOException;

    boolean isCipherKeyCreatable() throws IOException;

    List<String> listKeyAliases() throws IOException;

    List<String> listTableNamesByPrefix(String prefix) throws IOException;

    /**
     * Returns nothing, so any rejection of the key name, secret, expiry and signature can only
     * surface as the thrown IOException.
     */
    void checkAuthentication(String keyName, byte[] secretKey, long expire, String signature) throws IOException;

    IndexList listIndexes(String namespace, String tableName) throws IOException;
}
