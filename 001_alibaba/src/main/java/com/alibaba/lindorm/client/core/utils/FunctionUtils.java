/*
 * Builds string keys that identify a function by its name and argument types, in two forms: one
 * from the Lindorm data type of each argument, and one from the Java class that each type maps to.
 * Each Function overload takes the name and argument types from the function definition and passes
 * them to the matching name-and-list overload, returning null for a null function.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.function.Function;
import com.alibaba.lindorm.client.core.types.LDataType;

import java.util.List;

public class FunctionUtils {

    public static final char NAME_DELIMITER = '_';

    /**
     * 根据函数定义获取函数签名（ 该签名只基于 lindorm 的数据类型 ）.
     *
     * @param function  枚举的函数定义
     * @return  生成的函数签名
     */
    public static String getSignatureStringByLDataType(Function function) {
        if (function == null) {
            return null;
        }
        return getSignatureStringByLDataType(function.name().getName(), function.argTypes());
    }

    /**
     * 根据给定均函数名和参数类型生成唯一函数签名（ 该签名只基于 lindorm 的数据类型 ）.
     *
     * @param name  函数名
     * @param argTypes  参数数据类型列表
     * @return
     */
    public static String getSignatureStringByLDataType(String name, List<LDataType> argTypes) {
        StringBuilder sb = new StringBuilder();
        // The name is always followed by the delimiter, so a function with no arguments or a null
        // list gives "name_".
        sb.append(name).append(NAME_DELIMITER);
        if (argTypes != null) {
            for (LDataType lDataType : argTypes) {
                // Each type is written by its toString followed by the delimiter, so the key ends
                // in '_' whenever there are arguments.
                sb.append(lDataType).append(NAME_DELIMITER);
            }
        }
        return sb.toString();
    }

    /**
     * 根据函数定义获取函数签名（ 该签名只基于 java 类型 ）.
     *
     * @param function  枚举的函数定义
     * @return  生成的函数签名
     */
    public static String getSignatureStringByJavaType(Function function) {
        if (function == null) {
            return null;
        }
        return getSignatureStringByJavaType(function.name().getName(), function.argTypes());
    }

    /**
     * 根据给定均函数名和参数类型生成唯一函数签名（ 该签名只基于 java 类型 ）.
     *
     * @param name  函数名
     * @param argTypes  参数数据类型列表
     * @return
     */
    public static String getSignatureStringByJavaType(String name, List<LDataType> argTypes) {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(NAME_DELIMITER);
        if (argTypes != null) {
            for (LDataType lDataType : argTypes) {
                // A non-array class adds its simple name plus '_'. An array class adds its
                // component's simple name followed by "_array" with no delimiter, so name f with
                // one argument of Java class byte[] gives "f_byte_array".
                if (!lDataType.getJavaClass().isArray()) {
                    sb.append(lDataType.getJavaClass().getSimpleName()).append(NAME_DELIMITER);
                } else {
                    sb.append(lDataType.getJavaClass().getComponentType().getSimpleName())
                        .append("_array");
                }

            }
        }
        return sb.toString();
    }
}
