package com.alibaba.lindorm.client.core.utils;

public class ConfigUtil {
    /**
     * create service scoped config key as <service-name>.<conf-key>
     */
    public static String createServiceConfKey(String serviceName, String confKey) {
        // Example: service "rpc" and key "timeout" give "rpc.timeout"; neither argument is
        // checked, so null becomes the text "null".
        return serviceName + "." + confKey;
    }
}
