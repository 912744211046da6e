/*
 * Reads the client's version once, at class initialization, from a Maven pom.properties resource
 * on the classpath, and keeps "Unknown" when the resource is missing, unreadable or has no version
 * key; getVersion returns that cached value.
 */
package com.alibaba.lindorm.client.core.utils;

import java.io.InputStream;
import java.util.Properties;

public class Version {

    private static String version = "Unknown";

    static {
        InputStream input = null;
        try {
            input = Version.class.getResourceAsStream(
                    "/META-INF/maven/com.alibaba.lindorm/lindorm-client/pom.properties");
            Properties prop = new Properties();
            // A missing resource yields a null stream, so this load throws, and the catch below
            // leaves the default in place.
            prop.load(input);
            if (prop.containsKey("version")) {
                version = prop.getProperty("version");
            }
        } catch (Throwable ignored) {
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public static String getVersion() {
        return version;
    }

}
