package com.caltanix.sdk.caffeine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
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
 * 推送模块主控：按配置的 adapters 加载 helper（如 fcm），保存推送注册地址与推送监听，
 * 并把登录分发给 helper
 */
public class CGCaffeine extends BaseModule {

    private static final String LOG_TAG = "CGCaffeine";

    /**
     * Formats to "7.0.18.0.0".
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.18.0", 0);

    private static final CGCaffeine instance = new CGCaffeine();

    private static OnReceivePushNotificationListener notificationListener;

    /**
     * Keys are lowercase adapter names; only helpers whose initialize succeeded are stored.
     */
    private final Map<String, BaseCaffeineHelper> caffeineHelpers = new LinkedHashMap<>();

    private String registerUrl;

    /**
     * Push events handed to the game.
     */
    public interface OnReceivePushNotificationListener {

        void onReceivePushNotification(String channelId, boolean isForeground, String jsonData);

        void onPushRegisterReady(boolean isSuccess, String pushToken);

        /**
         * The payload of a notification tapped while no listener was registered.
         */
        void onPushNotificationClickBack(String data);

        void onNotificationAuthorizationStatus(boolean isSuccess);
    }

    public static CGCaffeine getInstance() {
        return instance;
    }

    /**
     * Each adapter "h" is com.caltanix.sdk.caffeine.h.CGHHelper.getInstance(), initialized with
     * this module's config; a helper that fails is logged and skipped.
     */
    @Override
    public void initialize(JSONObject config) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        moduleConfig = config;
        // Throws when register_url is missing. No helper is loaded and the module stays
        // uninitialized.
        registerUrl = config.getString("register_url");
        // Cleared so a second initialize keeps no helpers from an earlier config.
        caffeineHelpers.clear();
        JSONArray adapters = config.getJSONArray("adapters");
        for (int i = 0; i < adapters.length(); i++) {
            // Locale.ROOT keeps the case change the same on every device. For example "FCM"
            // becomes "fcm" and loads com.caltanix.sdk.caffeine.fcm.CGFcmHelper. An empty name
            // throws inside the try and is skipped.
            String adapter = adapters.getString(i).toLowerCase(Locale.ROOT);
            try {
                BaseCaffeineHelper helper = (BaseCaffeineHelper) ReflectionUtils.invokeStaticMethod(
                        String.format("com.caltanix.sdk.caffeine.%s.CG%c%sHelper",
                                adapter, Character.toUpperCase(adapter.charAt(0)), adapter.substring(1)),
                        "getInstance", null);
                // Each helper gets this module's whole config, not a sub-object.
                helper.initialize(config);
                // Stored only after initialize succeeded. A repeated adapter name replaces the
                // value but keeps its first place in the order.
                caffeineHelpers.put(adapter, helper);
            } catch (Exception e) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logs(adapter + " helper init fail, check config again - Exception:" + e)
                        .build());
            }
        }
        // Set even when every helper failed.
        moduleInitialized = true;
    }

    /**
     * @return the push-token registration URL, or null before the module is initialized
     */
    public String getRegisterUrl() {
        return registerUrl;
    }

    /**
     * Sets the listener. A notification tapped while there was none (saved by the tap handlers
     * under "push_reback_open" and "&lt;package&gt;_push") is handed to it now, once.
     */
    public static void registerPushNotificationListener(OnReceivePushNotificationListener listener) {
        notificationListener = listener;
        Context context = ContextConstantUtils.getActiveContext();
        // Nothing happens without a listener, a context or the saved flag. A missing payload is
        // passed on as "".
        if (listener != null && context != null && LocalStorageUtils.retrieveBoolean(context, "push_reback_open", false)) {
            String key = context.getPackageName() + "_push";
            String payload = LocalStorageUtils.retrieve(context, key, "");
            // Both keys are wiped before the callback, so a throwing listener or a later register
            // does not get the same tap again.
            LocalStorageUtils.wipe(context, "push_reback_open");
            LocalStorageUtils.wipe(context, key);
            listener.onPushNotificationClickBack(payload);
        }
    }

    public static OnReceivePushNotificationListener getNotificationListener() {
        return notificationListener;
    }

    /**
     * A result for POST_NOTIFICATIONS tells the listener whether it was granted; other
     * permissions' results are not for this module.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Bounded by both arrays, since a cancelled request can give empty results.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            // requestCode is not checked. Any result that carries POST_NOTIFICATIONS is reported.
            if (Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i]) && notificationListener != null) {
                notificationListener.onNotificationAuthorizationStatus(grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    @Override
    public void onUserLogin(String uid) {
        // Helpers are called in adapters order, and only the ones that initialized.
        for (BaseCaffeineHelper helper : caffeineHelpers.values()) {
            helper.onUserLogin(uid);
        }
    }
}
