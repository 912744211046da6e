/*
 * Declares the admin calls that a ServiceProvider returns from createAdminService, grouped by what
 * they act on. Every method reports a failure as LindormException. The service is a Closeable that
 * its holder closes when done.
 */
package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.acl.Action;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.quota.QuotaConfig;
import com.alibaba.lindorm.client.quota.QuotaLevel;

import java.io.Closeable;
import java.util.List;

/**
 * Administration of a cluster: namespaces, users and passwords, access control, quotas and
 * cipher keys.
 */
public interface AdminService extends Closeable {

    void createNamespace(String namespace) throws LindormException;

    /**
     * The attribute value is raw bytes, the same form that listAttributesByNamespace returns
     * beside each name.
     */
    void modifyNamespace(String namespace, String attributeKey, byte[] attributeValue) throws LindormException;

    void removeNamespace(String namespace) throws LindormException;

    List<String> listTablesByNamespace(String namespace) throws LindormException;

    List<Pair<String, byte[]>> listAttributesByNamespace(String namespace) throws LindormException;

    /**
     * The same listing with a highAvailable flag added; the one-argument form carries no such
     * flag.
     */
    List<Pair<String, byte[]>> listAttributesByNamespace(String namespace, boolean highAvailable)
                                                                                               throws LindormException;

    List<String> listNamespaces() throws LindormException;

    List<String> listUserNamespaces() throws LindormException;

    List<String> listNamespacesByPrefix(String prefix) throws LindormException;

    void createUser(String user, String password) throws LindormException;

    void removeUser(String user) throws LindormException;

    void modifyPassword(String user, String oldPassword, String newPassword) throws LindormException;

    boolean isUserExists(String user) throws LindormException;

    /**
     * The actions come as varargs drawn from READ, WRITE and ADMIN, and namespace and table give
     * their scope. revoke takes the same arguments.
     */
    void grant(String user, String namespace, String table, Action... actions) throws LindormException;

    void revoke(String user, String namespace, String table, Action... actions) throws LindormException;

    String listACL(String user) throws LindormException;

    List<String> listUsers() throws LindormException;

    boolean checkPermission(String user, String namespace, String table, Action action) throws LindormException;

    /**
     * The whole QuotaConfig is given at once. The delete and get forms pick a quota by level and
     * name, or, for table quotas, by level, namespace and table name.
     */
    void upsertQuota(QuotaConfig quotaConfig) throws LindormException;

    void deleteQuota(QuotaLevel level, String name) throws LindormException;

    void deleteTableQuota(QuotaLevel level, String namespace, String tablename) throws LindormException;

    QuotaConfig getQuota(QuotaLevel level, String name) throws LindormException;

    QuotaConfig getTableQuota(QuotaLevel level, String namespace, String tablename) throws LindormException;

    List<QuotaConfig> listQuotas(QuotaLevel level) throws LindormException;

    List<QuotaConfig> listTableQuotas(QuotaLevel level, String namespace) throws LindormException;

    /**
     * The alias is the handle that every later cipher key call takes: the password change, the
     * removal and the existence check.
     */
    void createCipherKey(String alias, String cipherKeyPassword, String encryptionType) throws LindormException;

    void modifyCipherKeyPassword(String alias, String oldPassword, String newPassword) throws LindormException;

    void removeCipherKey(String alias) throws LindormException;

    boolean isCipherKeyExist(String alias) throws LindormException;

    /**
     * Lists the aliases that the cipher key calls take.
     */
    List<String> listKeyAliases() throws LindormException;

    List<String> listTableNamesByPrefix(String prefix) throws LindormException;

    /**
     * Takes a user name, a token, a timestamp and a unique id; success returns nothing and failure
     * throws.
     */
    void checkAuthentication(String userName, byte[] token, long timestamp, String uniqueId)
                                                                                          throws LindormException;
}
