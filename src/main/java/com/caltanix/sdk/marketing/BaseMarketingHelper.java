package com.caltanix.sdk.marketing;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * 营销（统计、问卷）助手基类：CGSdk 按配置 marketing.adapters 直接加载各助手，
 * CGDataControl 把登录和打点事件交给它们
 */
public abstract class BaseMarketingHelper extends BaseModule {

    /**
     * Whether the helper needs a logged-in user before its events count.
     */
    public boolean isUserLoginRequired() {
        // Defaults to true. A helper whose events count without a logged-in user overrides this to
        // return false.
        return true;
    }

    /**
     * Writes a log of this helper (each helper decides where it goes).
     */
    public abstract void traceRum(CGNormalReportLog cgNormalReportLog);
}
