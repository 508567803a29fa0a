/*
 * Null-safe string helper that maps null to an empty string.
 */
package com.caltanix.sdk.utils;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * null转为空字符串，其余原样返回
     */
    public static String convertNullToEmpty(String str) {
        return str == null ? "" : str;
    }
}
