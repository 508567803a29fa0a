package com.caltanix.sdk.caffeine;

import com.caltanix.sdk.BaseModule;

/**
 * 推送 helper 基类：由 CGCaffeine 按配置加载并初始化，登录由 CGCaffeine 分发
 */
public abstract class BaseCaffeineHelper extends BaseModule {

    /**
     * Set by the helper once its push service is ready (e.g. a token was fetched).
     */
    protected boolean helperInitialized = false;
}
