/*
 * Exposes administrative operations of a Lindorm client (namespaces, users and passwords, access
 * control, quotas and cipher keys) by sending each one as a remote request. Every public method
 * follows one pattern. It builds an anonymous LServerCallable tagged with an OperationContext
 * type, whose call() invokes the matching method on the inherited server field. It then hands that
 * callable to the DDL retrying caller from the inherited lconnection, using systemOperationTimeout
 * and doAsUser. Any Throwable is rethrown as LindormException, and the user methods fall back to
 * older V1 server requests when V2 ones are missing.
 */
package com.alibaba.lindorm.client.core;

import com.alibaba.lindorm.client.AdminService;
import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.acl.Action;
import com.alibaba.lindorm.client.core.auth.AuthenticationPassport;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.utils.CipherUtil;
import com.alibaba.lindorm.client.core.utils.LindormEncodedMultiPasswords;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.LDRemoteException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.quota.QuotaConfig;
import com.alibaba.lindorm.client.quota.QuotaLevel;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Takes its connection, server, timeout and doAsUser from LindormBasicService and declares no
 * instance fields of its own, so every method works only with those inherited values and its own
 * arguments.
 */
public class LindormAdminService extends LindormBasicService implements AdminService {

    /**
     * Static, so one counter is shared by every instance of this class; AtomicInteger keeps the
     * generated default names distinct even when services are constructed on several threads at
     * once.
     */
    private static AtomicInteger adminServiceCount = new AtomicInteger(0);

    /**
     * Internal constructor used for generate AdminService.
     */
    public LindormAdminService(LindormClientConfig config) throws LindormException {
        // getAndIncrement returns the value before incrementing, so the first service built this
        // way is named AdminService0, the next AdminService1, and so on; past Integer.MAX_VALUE
        // the counter wraps to negative numbers.
        super(config, "AdminService" + adminServiceCount.getAndIncrement());
    }

    /**
     * Uses the caller's name exactly as given and leaves the shared counter untouched; this
     * constructor does not compare the name against the generated AdminServiceN names.
     */
    public LindormAdminService(LindormClientConfig config, String serviceName) throws LindormException {
        super(config, serviceName);
    }

    @Override
    public void createNamespace(final String namespace) throws LindormException {
        try {
            // The parameters are final because this anonymous callable captures them; call() keeps
            // no state of its own, so every invocation sends the same request built from the
            // captured values.
            LServerCallable<Void> createNamespaceCallable = new LServerCallable<Void>(OperationContext.OperationType.NAMESPACE) {
                @Override
                public Void call() throws Exception {
                    server.createNamespace(namespace);
                    // A Void callable has nothing to return, so null is its only possible result,
                    // and the value coming back from withRetries is ignored by this method.
                    return null;
                }
            };
            // A retrying caller is requested for each operation with systemOperationTimeout and
            // doAsUser; withRetries runs the callable and hands back its result.
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(createNamespaceCallable);
        } catch (Throwable t) {
            // Catching Throwable means checked exceptions, runtime exceptions, Errors and even a
            // LindormException raised inside all reach the caller as a new LindormException built
            // from the original Throwable.
            throw new LindormException(t);
        }
    }

    /**
     * The attribute value travels as raw bytes with no encoding applied here, so the key and value
     * are interpreted only on the server side.
     */
    @Override
    public void modifyNamespace(final String namespace, final String attributeKey, final byte[] attributeValue)
            throws LindormException {
        try {
            LServerCallable<Void> modifyNamespaceCallable = new LServerCallable<Void>(OperationContext.OperationType.NAMESPACE) {
                @Override
                public Void call() throws Exception {
                    server.modifyNamespace(namespace, attributeKey, attributeValue);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(modifyNamespaceCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void removeNamespace(final String namespace) throws LindormException {
        try {
            LServerCallable<Void> removeNamespaceCallable = new LServerCallable<Void>(OperationContext.OperationType.NAMESPACE) {
                @Override
                public Void call() throws Exception {
                    server.removeNamespace(namespace);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(removeNamespaceCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public List<String> listTablesByNamespace(final String namespace) throws LindormException {
        try {
            LServerCallable<List<String>> listTablesByNamespaceCallable = new LServerCallable<List<String>>(OperationContext.OperationType.NAMESPACE) {
                @Override
                public List<String> call() throws Exception {
                    // The callable returns the server's list directly; this client does no
                    // filtering, copying or null check on it.
                    return server.listTablesByNamespace(namespace);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                    listTablesByNamespaceCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public List<Pair<String, byte[]>> listAttributesByNamespace(final String namespace) throws LindormException {
        try {
            LServerCallable<List<Pair<String, byte[]>>> listAttributesByNamespaceCallable = new LServerCallable<List<Pair<String, byte[]>>>(
                    OperationContext.OperationType.NAMESPACE) {
                @Override
                public List<Pair<String, byte[]>> call() throws Exception {
                    return server.listAttributesByNamespace(namespace);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                    listAttributesByNamespaceCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Same request as the one-argument overload, except that highAvailable is forwarded to the
     * server, which decides what the flag changes.
     */
    @Override
    public List<Pair<String, byte[]>> listAttributesByNamespace(final String namespace, final boolean highAvailable)
            throws LindormException {
        try {
            LServerCallable<List<Pair<String, byte[]>>> listAttributesByNamespaceCallable = new LServerCallable<List<Pair<String, byte[]>>>(
                    OperationContext.OperationType.NAMESPACE) {
                @Override
                public List<Pair<String, byte[]>> call() throws Exception {
                    return server.listAttributesByNamespace(namespace, highAvailable);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                    listAttributesByNamespaceCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public List<String> listNamespaces() throws LindormException {
        try {
            LServerCallable<List<String>> listNamespacesCallable = new LServerCallable<List<String>>(OperationContext.OperationType.NAMESPACE) {
                @Override
                public List<String> call() throws Exception {
                    return server.listNamespaces();
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                    listNamespacesCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public List<String> listUserNamespaces() throws LindormException {
        try {
            LServerCallable<List<String>> listUserNamespacesCallable = new LServerCallable<List<String>>(OperationContext.OperationType.NAMESPACE) {
                @Override
                public List<String> call() throws Exception {
                    // Calls a different server method from listNamespaces, though both take no
                    // arguments and are tagged NAMESPACE.
                    return server.listUserNamespaces();
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                    listUserNamespacesCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * The prefix is forwarded unchanged; no matching is done on the client, so cases such as an
     * empty prefix are handled by the server.
     */
    @Override
    public List<String> listNamespacesByPrefix(final String prefix) throws LindormException {
        try {
            LServerCallable<List<String>> listNamespacesCallable = new LServerCallable<List<String>>(OperationContext.OperationType.NAMESPACE) {
                @Override
                public List<String> call() throws Exception {
                    return server.listNamespacesByPrefix(prefix);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                    listNamespacesCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void createUser(final String user, final String password) throws LindormException {
        try {
            // Encoding runs once, before the callable is built, so every invocation of call()
            // reuses the same bytes, and a failure while encoding is wrapped in LindormException
            // before the server is ever contacted.
            final byte[] encodedPasswordV2 = AuthenticationPassport.createEncodedPasswordOnStorage(user, password);
            // The V1 form is derived from the V2 storage encoding, not from the plain password,
            // and is prepared up front so the fallback path needs nothing beyond these two arrays.
            final byte[] encodedPasswordV1 = new LindormEncodedMultiPasswords(encodedPasswordV2).getLindormPassword();

            LServerCallable<Void> createUserCallable = new LServerCallable<Void>(OperationContext.OperationType.USER) {
                @Override
                public Void call() throws Exception {
                    // Tries the V2 request first; only a remote error naming NoSuchMethodException
                    // or AbstractMethodError in its message switches to the V1 request.
                    try {
                        server.createUserV2(user, encodedPasswordV2);
                    } catch (LDRemoteException e) {
                        // Testing for null first avoids a NullPointerException on an
                        // LDRemoteException without a message, which is then rethrown like any
                        // other error. The test is a substring match, so either class name
                        // appearing anywhere in the message triggers the fallback.
                        if (e.getMessage() != null
                                && (e.getMessage().contains("NoSuchMethodException") || e.getMessage().contains("AbstractMethodError"))) {
                            LOG.warn("Fall back to send V1 request createUser", e);
                            // If this V1 request fails as well, its exception leaves call() with
                            // no further fallback.
                            server.createUser(user, encodedPasswordV1);
                        } else {
                            // Rethrowing hands the failure back to the retrying caller, and from
                            // there the outer catch turns it into a LindormException.
                            throw e;
                        }
                    }
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(createUserCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void removeUser(final String user) throws LindormException {
        try {
            LServerCallable<Void> removeUserCallable = new LServerCallable<Void>(OperationContext.OperationType.USER) {
                @Override
                public Void call() throws Exception {
                    server.removeUser(user);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(removeUserCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void modifyPassword(final String user, final String oldPassword, final String newPassword)
            throws LindormException {
        try {
            // A null oldPassword skips encoding and sends null as both the V2 and V1 old values.
            // newPassword has no such check and is always passed to
            // createEncodedPasswordOnStorage.
            final byte[] oldEncodedPasswordV2 = oldPassword == null ? null : AuthenticationPassport.createEncodedPasswordOnStorage(
                    user, oldPassword);
            final byte[] newEncodedPasswordV2 = AuthenticationPassport.createEncodedPasswordOnStorage(user, newPassword);

            // Relies on the null check above: the V1 old value is derived from
            // oldEncodedPasswordV2, so it also stays null when no old password is given.
            final byte [] oldEncodedPasswordV1 = oldPassword == null ? null : new LindormEncodedMultiPasswords(oldEncodedPasswordV2).getLindormPassword();
            final byte [] newEncodedPasswordV1 = new LindormEncodedMultiPasswords(newEncodedPasswordV2).getLindormPassword();

            LServerCallable<Void> modifyPasswordCallable = new LServerCallable<Void>(OperationContext.OperationType.USER) {
                @Override
                public Void call() throws Exception {
                    try{
                        // Uses the same V2-then-V1 fallback as createUser, matching the same two
                        // substrings in the remote error message; errors that do not match, or
                        // have no message, are rethrown.
                        server.modifyPasswordV2(user, oldEncodedPasswordV2, newEncodedPasswordV2);
                    } catch (LDRemoteException e){
                        if (e.getMessage() != null && (e.getMessage().contains("NoSuchMethodException") || e.getMessage().contains("AbstractMethodError"))){
                            LOG.warn("Fall back to send V1 request modifyPassword", e);
                            server.modifyPassword(user, oldEncodedPasswordV1, newEncodedPasswordV1);
                        } else {
                            throw e;
                        }
                    }
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(modifyPasswordCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public boolean isUserExists(final String user) throws LindormException {
        try {
            LServerCallable<Boolean> isUserExistsCallable = new LServerCallable<Boolean>(OperationContext.OperationType.USER) {
                @Override
                public Boolean call() throws Exception {
                    return server.isUserExists(user);
                }
            };
            // The Boolean from withRetries is unboxed to boolean inside the try, so a null result
            // would raise a NullPointerException that the outer catch turns into LindormException.
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                    isUserExistsCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void grant(final String user, final String namespace, final String table, final Action... actions) throws LindormException {
        try {
            LServerCallable<Void> grantExistsCallable = new LServerCallable<Void>(OperationContext.OperationType.ACL) {
                @Override
                public Void call() throws Exception {
                    // Action.getStringFromActions turns the varargs actions into the form the
                    // server's grant accepts; when no actions are passed, actions is an empty
                    // array rather than null.
                    server.grant(user, namespace, table, Action.getStringFromActions(actions));
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(grantExistsCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void revoke(final String user, final String namespace, final String table, final Action... actions) throws LindormException {
        try {
            LServerCallable<Void> revokeExistsCallable = new LServerCallable<Void>(OperationContext.OperationType.ACL) {
                @Override
                public Void call() throws Exception {
                    // Mirrors grant, including the same conversion of actions, but calls
                    // server.revoke.
                    server.revoke(user, namespace, table, Action.getStringFromActions(actions));
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(revokeExistsCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public String listACL(final String user) throws LindormException {
        try {
            LServerCallable<String> listACLCallable = new LServerCallable<String>(OperationContext.OperationType.ACL) {
                @Override
                public String call() throws Exception {
                    // The server returns the ACL listing as a single String, and this client
                    // passes it on without parsing.
                    return server.listACL(user);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(listACLCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public List<String> listUsers() throws LindormException {
        try {
            LServerCallable<List<String>> listUsersCallable = new LServerCallable<List<String>>(OperationContext.OperationType.USER) {
                @Override
                public List<String> call() throws Exception {
                    return server.listUsers();
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(listUsersCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public boolean checkPermission(final String user, final String namespace, final String table, final Action action) throws LindormException {
        try {
            // Tagged USER rather than ACL, so its operation context differs from grant, revoke and
            // listACL.
            LServerCallable<Boolean> checkPermissionCallable = new LServerCallable<Boolean>(OperationContext.OperationType.USER) {
                @Override
                public Boolean call() throws Exception {
                    // The single action is wrapped in a one-element varargs array, and only
                    // element 0 of the converted list is sent; an empty converted list would throw
                    // IndexOutOfBoundsException, which the outer catch wraps.
                    return server.checkPermission(user, namespace, table, Action.getStringFromActions(action).get(0));
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(checkPermissionCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void upsertQuota(final QuotaConfig quotaConfig) throws LindormException {
        try {
            LServerCallable<Void> upsertQuotaCallable = new LServerCallable<Void>(OperationContext.OperationType.QUOTA) {
                @Override
                public Void call() throws Exception {
                    // The whole QuotaConfig is passed as is; this client neither validates it nor
                    // copies it before the request.
                    server.upsertQuota(quotaConfig);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(upsertQuotaCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void deleteQuota(final QuotaLevel level, final String name) throws LindormException {
        try {
            LServerCallable<Void> upsertQuotaCallable = new LServerCallable<Void>(OperationContext.OperationType.QUOTA) {
                @Override
                public Void call() throws Exception {
                    // Selects the quota by level and name alone; table-scoped quotas go through
                    // deleteTableQuota, which takes namespace and table name separately.
                    server.deleteQuota(level, name);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(upsertQuotaCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void deleteTableQuota(final QuotaLevel level, final String namespace, final String tablename) throws LindormException {
        try {
            LServerCallable<Void> upsertQuotaCallable = new LServerCallable<Void>(OperationContext.OperationType.QUOTA) {
                @Override
                public Void call() throws Exception {
                    server.deleteTableQuota(level, namespace, tablename);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(upsertQuotaCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public QuotaConfig getQuota(final QuotaLevel level, final String name) throws LindormException {
        try {
            LServerCallable<QuotaConfig> upsertQuotaCallable = new LServerCallable<QuotaConfig>(OperationContext.OperationType.QUOTA) {
                @Override
                public QuotaConfig call() throws Exception {
                    // Returns whatever QuotaConfig the server reports for this level and name;
                    // this client adds no special handling for a quota that does not exist.
                    return server.getQuota(level, name);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(upsertQuotaCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public QuotaConfig getTableQuota(final QuotaLevel level, final String namespace, final String tablename)
            throws LindormException {
        try {
            LServerCallable<QuotaConfig> upsertQuotaCallable = new LServerCallable<QuotaConfig>(OperationContext.OperationType.QUOTA) {
                @Override
                public QuotaConfig call() throws Exception {
                    return server.getTableQuota(level, namespace, tablename);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(upsertQuotaCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public List<QuotaConfig> listQuotas(final QuotaLevel level) throws LindormException {
        try {
            LServerCallable<List<QuotaConfig>> upsertQuotaCallable = new LServerCallable<List<QuotaConfig>>(
                    OperationContext.OperationType.QUOTA) {
                @Override
                public List<QuotaConfig> call() throws Exception {
                    // Asks for the quotas of one level; listTableQuotas narrows the request
                    // further by namespace.
                    return server.listQuotas(level);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(upsertQuotaCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public List<QuotaConfig> listTableQuotas(final QuotaLevel level, final String namespace) throws LindormException {
        try {
            LServerCallable<List<QuotaConfig>> upsertQuotaCallable = new LServerCallable<List<QuotaConfig>>(
                    OperationContext.OperationType.QUOTA) {
                @Override
                public List<QuotaConfig> call() throws Exception {
                    return server.listTableQuotas(level, namespace);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(upsertQuotaCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void createCipherKey(final String alias, final String cipherKeyPassword, final String encryptionType)
            throws LindormException {
        try {
            // Only the result of CipherUtil.hash128 is sent, not the cipherKeyPassword string.
            // Hashing runs once before the callable is built, so an error in it ends the method
            // before the server is contacted.
            final byte[] encodedPassword = CipherUtil.hash128(cipherKeyPassword);
            LServerCallable<Void> createCipherKeyCallable = new LServerCallable<Void>(OperationContext.OperationType.CIPHER) {
                @Override
                public Void call() throws Exception {
                    server.createCipherKey(alias, encodedPassword, encryptionType);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(createCipherKeyCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void modifyCipherKeyPassword(final String alias, final String oldPassword, final String newPassword)
            throws LindormException {
        try {
            // Both passwords go through the same hash128 used by createCipherKey, so the old value
            // sent here has the same form as the value sent when the key was created.
            final byte[] oldEncodedPassword = CipherUtil.hash128(oldPassword);
            final byte[] newEncodedPassword = CipherUtil.hash128(newPassword);
            LServerCallable<Void> modifyCipherKeyPwdCallable = new LServerCallable<Void>(OperationContext.OperationType.CIPHER) {
                @Override
                public Void call() throws Exception {
                    server.modifyCipherKeyPassword(alias, oldEncodedPassword, newEncodedPassword);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(modifyCipherKeyPwdCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void removeCipherKey(final String alias) throws LindormException {
        try {
            LServerCallable<Void> removeCipherKeyCallable = new LServerCallable<Void>(OperationContext.OperationType.CIPHER) {
                @Override
                public Void call() throws Exception {
                    server.removeCipherKey(alias);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(removeCipherKeyCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public boolean isCipherKeyExist(final String alias) throws LindormException {
        try {
            LServerCallable<Boolean> isCipherExistsCallable = new LServerCallable<Boolean>(OperationContext.OperationType.CIPHER) {
                @Override
                public Boolean call() throws Exception {
                    return server.isCipherKeyExists(alias);
                }
            };
            // The Boolean result is unboxed on return inside the try, so a null answer from the
            // server surfaces as a wrapped NullPointerException.
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(isCipherExistsCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public List<String> listKeyAliases() throws LindormException {
        try {
            LServerCallable<List<String>> listKeyAliasesCallable = new LServerCallable<List<String>>(OperationContext.OperationType.CIPHER) {
                @Override
                public List<String> call() throws Exception {
                    return server.listKeyAliases();
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                    listKeyAliasesCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public List<String> listTableNamesByPrefix(final String prefix) throws LindormException {
        try {
            // Tagged NAMESPACE like the namespace listings, even though it returns table names.
            LServerCallable<List<String>> listTableNamesByPrefixCallable = new LServerCallable<List<String>>(OperationContext.OperationType.NAMESPACE) {
                @Override
                public List<String> call() throws Exception {
                    return server.listTableNamesByPrefix(prefix);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(listTableNamesByPrefixCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void checkAuthentication(final String userName, final byte[] token, final long timestamp, final String uniqueId) throws LindormException {
        try {
            LServerCallable<Void> checkAuthenticationCallable = new LServerCallable<Void>(OperationContext.OperationType.ACL) {
                @Override
                public Void call() throws Exception {
                    // Forwards an already built token together with its timestamp and uniqueId;
                    // unlike the password methods, nothing is encoded or hashed here.
                    server.checkAuthentication(userName, token, timestamp, uniqueId);
                    return null;
                }
            };
            // The only operation here that passes null instead of doAsUser when requesting the
            // retrying caller.
            lconnection.getDDLRetryingCaller(systemOperationTimeout, null).withRetries(checkAuthenticationCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }
}
