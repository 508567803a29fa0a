/*
 * Checks string formats with Android's built-in email pattern; the whole string must match, not
 * just part of it.
 */
package com.caltanix.sdk.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * 字符串格式校验
 */
public class LibStringUtil {

    /**
     * 是否为邮箱格式；null或空串返回false
     */
    public static boolean isEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
