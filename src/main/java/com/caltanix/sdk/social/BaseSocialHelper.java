package com.caltanix.sdk.social;

import android.content.Intent;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;

import org.json.JSONObject;

/**
 * 社交平台 helper 基类：由 CGSocial 按配置 adapters 加载并初始化，
 * 登录、登出、用户信息更新以及生命周期与打点事件由 CGSocial 分发
 */
public abstract class BaseSocialHelper {

    protected JSONObject helperConfig;
    /**
     * The subclass's initialize sets this; isHelperInitialized reports it.
     */
    protected boolean helperInitialized = false;
    /**
     * Tagged with the concrete subclass's simple name, because getClass() runs on the subclass
     * instance.
     */
    protected CGLogUtil mLogUtil = new CGLogUtil("social", getClass().getSimpleName());

    public abstract void initialize(JSONObject helperConfig) throws Exception;

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    /**
     * Signs the user in to the platform; the callback gets SocialUser.toJson().
     */
    public abstract void login(CGCallback callback);

    /**
     * Hands the signed-in user's current information to the callback.
     */
    public abstract void userUpdate(CGCallback callback);

    public abstract void logout();

    public abstract boolean isUserLoggedIn();

    public abstract String getPlatformName();

    /**
     * The lifecycle and trace hooks do nothing by default. A helper overrides only the ones it
     * needs.
     */
    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onUserLogin(String uid) {
    }

    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
    }
}
