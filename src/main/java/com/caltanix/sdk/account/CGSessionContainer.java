package com.caltanix.sdk.account;

import java.util.Map;

import org.json.JSONObject;

/**
 * 会话容器：登录会话的打开、校验、授权（登录或绑定）与停用
 */
abstract class CGSessionContainer {

    /**
     * Declared void, so callers get no string back; what it writes and where is up to the
     * subclass.
     */
    protected abstract void toJsonString();

    /**
     * 带 session key 到账号服务器校验（check_session）
     */
    protected abstract void checkSessionToNet();

    /**
     * 停用会话，需重新登录
     */
    public abstract void deActive();

    /**
     * 打开上次保存的会话，结果由 CGAccountGlobalPresenter.onOpenSession 回报
     */
    protected abstract void open();

    /**
     * 会话未活跃时为登录，活跃时为绑定；结果回报给 CGAccountGlobalPresenter
     */
    protected abstract void authenticate(CGAccountType accountType, Map<String, String> parameters);

    /**
     * forceLogin 为 false 时同上（绑定冲突报错），为 true 时总是登录；结果回报给 tryBind
     */
    protected abstract void authenticate(CGAccountType accountType, Map<String, String> parameters,
                                         CGAccount.tryBind tryBind, boolean forceLogin);

    /**
     * 社交平台用户信息（uid、email、name）更新到当前会话
     */
    protected abstract void socialUserInfoUpdate(JSONObject user);

    /**
     * 把 Google Play Games 的 player id 绑定到当前账号（bindGooglePgs）
     */
    protected abstract void updateGooglePGS(String playerId, String name, String email);
}
