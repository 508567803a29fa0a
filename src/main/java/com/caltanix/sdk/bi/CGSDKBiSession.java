/*
 * A static holder: getSessionId returns null until the private createSessionId stores an id, and
 * each later call replaces it.
 */
package com.caltanix.sdk.bi;

/**
 * BI 会话：账号登录成功后由服务器返回的 bi_session_id 写入（账号模块通过反射调用）
 */
public class CGSDKBiSession {

    private static String sessionId;

    public static String getSessionId() {
        return sessionId;
    }

    private static void createSessionId(String id) {
        sessionId = id;
    }
}
