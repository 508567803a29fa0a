package com.caltanix.sdk.support;

import com.caltanix.sdk.BaseModule;

/**
 * 客服 helper 基类：由 CGSupport 按配置加载并初始化，生命周期由 CGSupport 分发
 */
public abstract class BaseSupportHelper extends BaseModule {
}
