package com.caltanix.sdk.payment;

import com.caltanix.sdk.BaseModule;
import com.google.gson.JsonObject;

/**
 * 支付插件基类：CGSdk 按配置 "payment" 的 adapters 直接加载各支付插件（如 cdkey -> CGCdkeyHelper）
 */
public abstract class BasePaymentHelper extends BaseModule {

    /**
     * Set by initialize() once the helper can send requests.
     */
    protected boolean helperInitialized = false;

    /**
     * Whether purchases can currently be made through this helper; each plugin decides for itself.
     */
    public abstract boolean canMakePurchases();

    /**
     * The base data of a payment reported to BI, or null when the helper reports none.
     */
    protected abstract JsonObject createBaseDateToBiPayment(String appsFlyer, Object tst);
}
