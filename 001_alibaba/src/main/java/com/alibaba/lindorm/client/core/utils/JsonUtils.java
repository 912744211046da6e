/*
 * Holds one shared Jackson ObjectMapper, created at class load.
 */
package com.alibaba.lindorm.client.core.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Json utils
 */
public class JsonUtils {

    public static final ObjectMapper JSON_MAPPER = new ObjectMapper();

}
