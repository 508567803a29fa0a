/*
 * Supplies values known only at runtime: the language code, with the game's setting taking
 * priority over the device's, and the backup config endpoint read from the config params.
 */
package com.caltanix.sdk.utils;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;

/**
 * 运行时才确定的参数
 */
public class RuntimeConstantsUtils {

    /**
     * 配置参数中备用配置地址的键（ContextConstantUtils.setConfigParams）
     */
    private static final String KEY_CONFIG_ENDPOINT_BACKUP = "config_endpoint_backup";

    /**
     * 语言代码：游戏设置的语言优先，否则为设备语言（不支持的语言为 "en"）
     */
    public static String getLanguageCode() {
        String gameLanguage = LanguageResourceUtils.getGameLanguageCode();
        // A null or empty game language falls through to the device language.
        return TextUtils.isEmpty(gameLanguage) ? SystemUtil.getLanguageCode() : gameLanguage;
    }

    /**
     * 备用配置地址，未设置时为null
     */
    public static String getConfigEndpointBackup() {
        return ContextConstantUtils.getConfigParams(KEY_CONFIG_ENDPOINT_BACKUP);
    }
}
