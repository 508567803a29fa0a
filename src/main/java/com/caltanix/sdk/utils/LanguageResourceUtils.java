/*
 * Keeps the game language in one static field that setGameLanguage replaces; reads turn it into a
 * code through SystemUtil.
 */
package com.caltanix.sdk.utils;

/**
 * 游戏设置的语言（与设备语言无关）
 */
public class LanguageResourceUtils {

    /**
     * Null until setGameLanguage is called.
     */
    private static SystemUtil.CGLanguage gameLanguage;

    public static void setGameLanguage(SystemUtil.CGLanguage language) {
        gameLanguage = language;
    }

    /**
     * 游戏语言代码，如 "en"、"zh_CN"；游戏未设置语言时返回null
     */
    public static String getGameLanguageCode() {
        return gameLanguage == null ? null : SystemUtil.getLanguageCode(gameLanguage);
    }
}
