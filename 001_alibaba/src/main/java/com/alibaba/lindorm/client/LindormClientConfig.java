/*
 * Holds client settings as string key/value pairs, with typed getters and setters that convert to
 * and from strings and fall back to a caller-supplied default when a key is absent. Named
 * accessors for the client and blob settings are thin wrappers over the generic get/set methods,
 * each with a fixed key and default. Settings can be filled from a properties file path, a
 * classpath resource (through create), a map or a parent config, and later loads overwrite earlier
 * values for the same key. Every setter returns this so calls can be chained.
 */
package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.core.utils.StringUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LindormClientConfig implements Cloneable {
    private static final Log        LOG        = LogFactory.getLog(LindormClientConfig.class);
    /**
     * Single store for every setting; typed values are kept as their string form and parsed on
     * each read, so a malformed value only fails when it is read.
     */
    private final HashMap<String, String> properties = new HashMap<String, String>();

    protected  String    configLocation ;
    /**
     * Captured at construction and used both to find the classpath resource in addResource and to
     * load classes in getClass; the constructors fall back to this class's own loader when the
     * thread has no context loader.
     */
    private    ClassLoader               classLoader  = Thread.currentThread().getContextClassLoader();

    public LindormClientConfig(){
        if (classLoader == null) {
            classLoader = LindormClientConfig.class.getClassLoader();
        }
    }

    /**
     * A missing or unreadable file makes the constructor throw, so no half-built instance is
     * returned.
     */
    public LindormClientConfig(String file) throws IOException {
        this();
        loadConfig(file);
    }

    /**
     * Copies the parent's entries into this instance's own map, so later set or remove calls on
     * either config don't affect the other; the class loader comes from the current thread, not
     * from the parent.
     */
    public LindormClientConfig(LindormClientConfig parent) {
        if (classLoader == null) {
            classLoader = LindormClientConfig.class.getClassLoader();
        }
        properties.putAll(parent.properties);
        configLocation=parent.configLocation;
    }

    public LindormClientConfig setUser(String username, String password) {
        set("lindorm.client.username", username);
        set("lindorm.client.password", password);
        return this;
    }

    public String getUser() {
        return this.get("lindorm.client.username");
    }

    public LindormClientConfig setNamespace(String namespace) {
        set("lindorm.client.namespace", namespace);
        return this;
    }

    public String getNamespace() {
        return this.get("lindorm.client.namespace", null);
    }

    public LindormClientConfig setTimeout(int timeout) {
        setInt("lindorm.client.timeout", timeout);
        return this;
    }

    public int getTimeout() {
        // With no stored value the timeout is 120000; a stored value that isn't an integer makes
        // this throw NumberFormatException.
        return getInt("lindorm.client.timeout", LindormClientConstants.TIMEOUT_DEFAULT);
    }

    public LindormClientConfig setSeedServer(String ... hostAndport) {
        // Joins the arguments with commas, e.g. setSeedServer("h1:30020", "h2:30020") stores
        // "h1:30020,h2:30020".
        String hosts = StringUtils.join(",", Arrays.asList(hostAndport));
        set("lindorm.client.seedserver", hosts);
        return this;
    }

    public String getSeedServer() {
        return get("lindorm.client.seedserver",null);
    }
    // lindorm blob env properties
    public LindormClientConfig setBlobEndpoint(String endpoint) {
        set("lindorm.blob.endpoint", endpoint);
        return this;
    }

    public String getBlobEndpoint() {
        return get("lindorm.blob.endpoint", null);
    }

    public LindormClientConfig setBlobAccessKey(String accessKey) {
        set("lindorm.blob.accesskey", accessKey);
        return this;
    }
    public String getBlobAccessKey() {
        return get("lindorm.blob.accesskey", "fakeak");
    }

    public LindormClientConfig setBlobSecretKey(String secretKey) {
        set("lindorm.blob.secretkey", secretKey);
        return this;
    }
    public String getBlobsecretKey() {
        return get("lindorm.blob.secretkey", "fakesk");
    }

    public LindormClientConfig setBlobConnectionTimeout(int timeout) {
        setInt("lindorm.blob.connection.timeout", timeout);
        return this;
    }

    public int getBlobConnectionTimeout() {
        return getInt("lindorm.blob.connection.timeout", LindormClientConstants.DEFAULT_BLOB_CONNECTION_TIMEOUT);
    }

    public LindormClientConfig setBlobSocketTimeout(int socketTimeout) {
        setInt("lindorm.blob.socket.timeout", socketTimeout);
        return this;
    }

    public int getBlobSocketTimeout() {
        return getInt("lindorm.blob.socket.timeout", LindormClientConstants.DEFAULT_BLOB_SOCKET_TIMEOUT);
    }

    public LindormClientConfig setBlobRequestTimeout(int requestTimeout) {
        setInt("lindorm.blob.request.timeout", requestTimeout);
        return this;
    }

    public int getBlobRequestTimeout() {
        // A default of 0 is returned whenever no request timeout has been set.
        return getInt("lindorm.blob.request.timeout", LindormClientConstants.DEFAULT_BLOB_REQUEST_TIMEOUT);
    }

    public LindormClientConfig setBlobExecutionTimeout(int executionTimeout) {
        setInt("lindorm.blob.execution.timeout", executionTimeout);
        return this;
    }
    public int getBlobExecuteTimeout() {
        return getInt("lindorm.blob.execution.timeout", LindormClientConstants.DEFAULT_BLOB_CLIENT_EXECUTION_TIMEOUT);
    }
    public LindormClientConfig setMaxConnections(int connections) {
        setInt("lindorm.blob.max.connections", connections);
        return  this;
    }

    public int getBlobMaxConnections() {
        return getInt("lindorm.blob.max.connections",LindormClientConstants.DEFAULT_BLOB_MAX_CONNECTIONS);
    }

    public LindormClientConfig setConnectionMaxIdleInMills(long idleInMills) {
       setLong("lindorm.blob.connection.max.idle", idleInMills);
       return this;
    }

    public long getBlobMaxIdleInMills() {
        return getLong("lindorm.blob.connection.max.idle", LindormClientConstants.DEFAULT_BLOB_CONNECTION_MAX_IDLE_MILLIS);
    }

    public LindormClientConfig setAutoGenerateRequestSignature(boolean auto) {
        setBoolean("lindorm.auto.generate.request.signature.enabled", auto);
        return this;
    }

    public boolean getAutoGenerateRequestSignature() {
        return getBoolean("lindorm.auto.generate.request.signature.enabled", false);
    }



    public LindormClientConfig set(String key, String value) {
        properties.put(key, value);
        return this;
    }

    public LindormClientConfig remove(String key) {
        properties.remove(key);
        return this;
    }

    public String get(final String key) {
        // Returns null both when the key is absent and when it was stored with a null value, for
        // example through set or mergeFromMap, so the default-taking getters treat both cases
        // alike.
        if (properties.containsKey(key)) {
            return properties.get(key);
        } else {
            return null;
        }
    }

    public String get(final String key, String defaultValue) {
        String value = get(key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Same result as get(key, defaultValue); the method is final, so subclasses can't change it.
     */
    public final String getString(final String key, String defaultValue) {
        final String value = get(key);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    public final int getInt(final String key, final int defaultValue) {
        final String value = get(key);
        if (value != null) {
            // The default applies only when the key is absent; a present but malformed value such
            // as "12a" throws NumberFormatException instead of falling back.
            return Integer.parseInt(value);
        }
        return defaultValue;
    }

    public LindormClientConfig setInt(final String key, final int value) {
        set(key, Integer.toString(value));
        return this;
    }

    public final short getShort(final String key, final short defaultValue) {
        final String value = get(key);
        if (value != null) {
            return Short.parseShort(value);
        }
        return defaultValue;
    }

    public LindormClientConfig setShort(final String key, final short value) {
        set(key, Short.toString(value));
        return this;
    }

    public final long getLong(final String key, final long defaultValue) {
        final String value = get(key);
        if (value != null) {
            return Long.parseLong(value);
        }
        return defaultValue;
    }

    public LindormClientConfig setLong(final String key, final long value) {
        set(key, Long.toString(value));
        return this;
    }

    public final float getFloat(final String key, final float defaultValue) {
        final String value = get(key);
        if (value != null) {
            return Float.parseFloat(value);
        }
        return defaultValue;
    }

    public LindormClientConfig setFloat(final String key, final float value) {
        set(key, Float.toString(value));
        return this;
    }

    public final double getDouble(final String key, final double defaultValue) {
        final String value = get(key);
        if (value != null) {
            return Double.parseDouble(value);
        }
        return defaultValue;
    }

    public LindormClientConfig setDouble(final String key, final double value) {
        set(key, Double.toString(value));
        return this;
    }

    public final boolean getBoolean(final String key, final boolean defaultValue) {
        final String value = get(key);
        if (value != null) {
            // Boolean.parseBoolean never throws: "TRUE" or "true" gives true, and any other stored
            // text, such as "yes", gives false rather than the default.
            return Boolean.parseBoolean(value);
        }
        return defaultValue;
    }

    public final Class<?> getClass(final String key, final String defaultValue, final Class<?> defaultClass) {
        // The key's value, or defaultValue when absent, is taken as a fully qualified class name
        // and loaded and initialized through the captured class loader.
        final String value = get(key,defaultValue);
        Class<?> clazz;
        try {
            clazz = Class.forName(value, true, classLoader);
        } catch (ClassNotFoundException e) {
            // Only ClassNotFoundException falls back to defaultClass; linkage or initializer
            // errors from loading still propagate.
            clazz = defaultClass;
        }
        return clazz;
    }

    public final Class<?> getClass(final String key, final String defaultValue)
            throws ClassNotFoundException {
        final String value = get(key, defaultValue);
        // Unlike the three-argument overload, a class that can't be found is reported to the
        // caller as ClassNotFoundException.
        return Class.forName(value, true, classLoader);
    }

    public LindormClientConfig setBoolean(final String key, final boolean value) {
        set(key, Boolean.toString(value));
        return this;
    }

    public LindormClientConfig mergeFromMap(final Map<String, String> configs) {
        // A null map is ignored; entries in a non-null map overwrite existing keys one by one.
        if (configs != null) {
            for (Map.Entry<String, String> config : configs.entrySet()) {
                set(config.getKey(), config.getValue());
            }
        }
        return this;
    }

    /**
     * Builds a readable dump with one "key = value" line per entry, restricted to keyToDump when
     * it is non-null; a null set dumps everything.
     */
    public final String dumpConfiguration(final Set<String> keyToDump) {
        if (properties.isEmpty())
            return "No configuration settings stored";

        StringBuilder response = new StringBuilder("Configuration:\n");
        // configLocation is only set by loading from a file path, so configs built by create or
        // from a map print "File [null]".
        response.append("File [" + configLocation + "]\n");

        int line = 0;
        // HashMap iteration order is unspecified, so the line order of the dump can differ from
        // the insertion order.
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (keyToDump != null && !keyToDump.contains(entry.getKey()))
                continue;

            // The line counter puts newlines only between entries; if the filter matches nothing,
            // only the two header lines are returned.
            if (line > 0)
                response.append("\n");

            response.append(entry.getKey());
            response.append(" = ");
            response.append(entry.getValue());

            line++;
        }

        return response.toString();
    }

    public final String dumpConfiguration() {
        return dumpConfiguration(null);
    }

    public final Map<String, String> getMap() {
        // Returns a copy, so callers can't change this config's settings through the map.
        return new HashMap<String, String>(properties);
    }

    /**
     * Reads the file as Java properties and merges its entries over existing ones; configLocation
     * is recorded only after a successful load.
     */
    protected void loadConfig(String file) throws FileNotFoundException, IOException {
        FileInputStream file_stream = new FileInputStream(file);
        try {
            loadConfig(file_stream);
            this.configLocation = file;
            LOG.info("Successfully loaded configuration file: " + file);
        } finally {
            // Runs even when parsing fails, so the file handle is never left open.
            file_stream.close();
        }
    }

    protected void loadConfig(InputStream inputStream) throws IOException {
        Properties props = new Properties();
        props.load(inputStream);
        // Entries are copied into the shared map, so keys already set keep their values unless the
        // stream defines them again.
        loadHashMap(props);
    }

    private void loadHashMap(Properties props) {
        // propertyNames also lists inherited defaults, but this Properties object is created
        // empty, so only the stream's own keys are seen.
        Enumeration e = props.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            properties.put(key, props.getProperty(key));
        }
    }

    private void addResource(String fileName) throws IOException {
        URL url = classLoader.getResource(fileName);
        // A resource that isn't on the classpath is skipped silently, leaving the config empty
        // instead of raising an error.
        if (url != null) {
            InputStream inputStream = url.openStream();
            try {
                loadConfig(inputStream);
                LOG.info("Successfully loaded configuration file: " + url.getPath());
            } finally {
                inputStream.close();
            }
        }
    }

    /**
     * Builds a config from the classpath resource lindorm-client.properties when present;
     * otherwise returns an empty config whose getters return their defaults.
     */
    public static LindormClientConfig create() throws IOException {
        LindormClientConfig config = new LindormClientConfig();
        config.addResource("lindorm-client.properties");
        return config;
    }

}
