/*
 * Loads the support helpers named in the config and keeps the ones that initialize, keyed by their
 * lower-case adapter name. onStop and onDestroy are forwarded to each kept helper in configuration
 * order. isHelperEnabled returns true only once the module is initialized and only for a helper
 * that loaded.
 */
package com.caltanix.sdk.support;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 客服模块主控：按配置的 adapters 加载 helper（如 rating、helpshift），并把生命周期分发给它们
 */
public class CGSupport extends BaseModule {

    private static final String LOG_TAG = "CGSupport";

    private static final String SUPPORT_MODULE = "support";

    /**
     * Formats to "7.0.8.0.0", which is logged at initialize.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.8.0", 0);

    private static final CGSupport instance = new CGSupport();

    /**
     * A LinkedHashMap keeps the adapter order, so lifecycle calls reach the helpers in the order
     * the config lists them; a name listed twice is initialized twice but kept once.
     */
    private final Map<String, BaseSupportHelper> supportHelpers = new LinkedHashMap<>();

    public static CGSupport getInstance() {
        return instance;
    }

    /**
     * Each adapter "h" is com.caltanix.sdk.support.h.CGHHelper.getInstance(), initialized with
     * config.h (an empty object when absent); a helper that fails is logged and skipped.
     */
    @Override
    public void initialize(JSONObject config) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SUPPORT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        // Clearing first means a repeated initialize holds only the helpers of the new config.
        supportHelpers.clear();
        // getJSONArray throws when "adapters" is absent, so initialize fails before
        // moduleInitialized is set.
        JSONArray adapters = config.getJSONArray("adapters");
        for (int i = 0; i < adapters.length(); i++) {
            // For example, "Helpshift" becomes "helpshift", which builds
            // com.caltanix.sdk.support.helpshift.CGHelpshiftHelper. The lower-case name is also
            // the config key and the map key, so isHelperEnabled must be asked with it. An empty
            // name makes charAt(0) throw, which is caught below and skipped.
            String adapter = adapters.getString(i).toLowerCase(Locale.ROOT);
            try {
                BaseSupportHelper helper = (BaseSupportHelper) ReflectionUtils.invokeStaticMethod(
                        String.format("com.caltanix.sdk.support.%s.CG%c%sHelper",
                                adapter, Character.toUpperCase(adapter.charAt(0)), adapter.substring(1)),
                        "getInstance", null);
                JSONObject helperConfig = config.optJSONObject(adapter);
                helper.initialize(helperConfig != null ? helperConfig : new JSONObject());
                supportHelpers.put(adapter, helper);
            } catch (Exception e) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SUPPORT_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logs(adapter + " helper init fail, check config again - Exception:" + e)
                        .build());
            }
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SUPPORT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Enabled helpers: " + supportHelpers.keySet())
                .build());
        // Set even when no helper loaded, so isHelperEnabled then returns false for every name.
        moduleInitialized = true;
    }

    @Override
    public boolean isHelperEnabled(String helperName) {
        return isModuleInitialized() && supportHelpers.containsKey(helperName);
    }

    @Override
    public void onStop() {
        for (BaseSupportHelper helper : supportHelpers.values()) {
            helper.onStop();
        }
    }

    @Override
    public void onDestroy() {
        for (BaseSupportHelper helper : supportHelpers.values()) {
            helper.onDestroy();
        }
    }
}
