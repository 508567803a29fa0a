/*
 * Runs the social module as a process-wide singleton that loads one helper per configured social
 * platform and forwards calls to them. initialize reads the adapter names from the config and
 * resolves each helper by reflection. It then initializes each helper with its own config section
 * and keeps it in socialHelpers under its lowercased name. It also publishes the type, verifiable
 * and recommended lists to CGDataControl. Later calls either pick one helper by its social type
 * or, for lifecycle and tracking events, go to every loaded helper.
 */
package com.caltanix.sdk.social;

import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 社交模块主控
 */
public class CGSocial extends BaseModule {

    private static final String LOG_TAG = "CGSocial";

    private static final String SOCIAL_MODULE = "social";

    /**
     * Formats to 7.0.21.0.0 and is only written to the startup log.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s",
            "7.0.21.0",
            0);

    private static final CGSocial instance = new CGSocial();

    /**
     * Filled only by initialize, and only with helpers whose initialize did not throw; a lookup
     * for any other name returns null, which every caller checks.
     */
    private Map<String, BaseSocialHelper> socialHelpers = new HashMap<>();

    public static CGSocial getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s",
                        LOG_TAG, SUB_MODULE_VERSION))
                .build());

        List<String> typeList = new ArrayList<>();
        List<String> verifiableSocialList = new ArrayList<>();
        JSONArray socialAdapters;
        // adapters_v2 takes precedence when present. If neither key exists, getJSONArray throws,
        // initialize exits by exception and moduleInitialized stays false.
        if(!config.has("adapters_v2")){
            socialAdapters = config.getJSONArray("adapters");
        }else {
            socialAdapters = config.getJSONArray("adapters_v2");
        }
        for (int i = 0; i < socialAdapters.length(); i++) {
            String adapter = socialAdapters.getString(i).toLowerCase(Locale.getDefault());

            try {
                // Names are added to both lists before the helper is created. An adapter whose
                // config section is missing or whose helper fails to load therefore still appears
                // in them, but is left out of socialHelpers.
                typeList.add(adapter);
                verifiableSocialList.add(adapter);
                // Each adapter's settings sit under a key equal to its lowercased name, so an
                // entry of Abc reads the config section abc.
                JSONObject singleConfig = config.getJSONObject(adapter);
                BaseSocialHelper helper = getHelper(adapter);
                helper.initialize(singleConfig);
                socialHelpers.put(adapter, helper);
            } catch (Exception e) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(adapter + " module init fail，check config again - Exception:" + e.getMessage())
                        .build());
            }
        }
        CGDataControl.setVerifiableSocialTypeList(verifiableSocialList);

        // Names under adapters_unloading join the type list only; no helper is created for them
        // and they are not marked verifiable.
        if(config.has("adapters_unloading")){
            JSONArray socialAdapterUnloadings = config.getJSONArray("adapters_unloading");
            for (int i = 0; i < socialAdapterUnloadings.length(); i++) {
                String adapterUnloading = socialAdapterUnloadings.getString(i).toLowerCase(Locale.getDefault());
                typeList.add(adapterUnloading);
            }
        }
        // With no adapters at all, CGDataControl.setTypeList is not called; the recommend list
        // below follows the same rule.
        if (typeList.size() > 0) {
            CGDataControl.setTypeList(typeList);
        }

        List<String> recommendAdapterList = new ArrayList<>();
        if(config.has("recommend_adapters")){
            JSONArray recommendAdapters = config.getJSONArray("recommend_adapters");
            for (int i = 0; i < recommendAdapters.length(); i++) {
                String recommendAdapter = recommendAdapters.getString(i).toLowerCase();
                recommendAdapterList.add(recommendAdapter);
            }
            if(recommendAdapterList.size() > 0){
                CGDataControl.setRecommendList(recommendAdapterList);
            }
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Enabled helpers: " + socialHelpers.keySet())
                .build());

        // Set last, so isHelperEnabled returns false for every helper until the whole method has
        // run without throwing.
        moduleInitialized = true;
    }

    @Override
    public boolean isHelperEnabled(String helperName) {
        return isModuleInitialized()
                && socialHelpers.containsKey(helperName)
                && socialHelpers.get(helperName).isHelperInitialized();
    }

    public void login(Bundle args, CGCallback callback) {
        // The bundle must carry social_type, which is lowercased to match the map keys. For an
        // unknown or failed type the call returns without ever invoking the callback.
        String type = args.getString("social_type").toLowerCase(Locale.getDefault());
        BaseSocialHelper helper = socialHelpers.get(type);
        if (helper != null) {
            helper.login(callback);
        }
    }

    public void logout(Bundle args) {
        String type = args.getString("social_type").toLowerCase(Locale.getDefault());
        BaseSocialHelper helper = socialHelpers.get(type);
        if (helper != null) {
            helper.logout();
        }
    }

    public boolean isUserLoggedIn(Bundle args) {
        String type = args.getString("social_type").toLowerCase(Locale.getDefault());
        boolean ret = false;
        BaseSocialHelper helper = socialHelpers.get(type);
        if (helper != null) {
            ret = helper.isUserLoggedIn();
        }
        // False both when the user is logged out and when no helper exists for the type.
        return ret;
    }

    /**
     * Resolves by naming convention, e.g. "facebook" ->
     * com.caltanix.sdk.social.facebook.CGFacebookHelper.getInstance().
     */
    private BaseSocialHelper getHelper(String helperName)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // An empty name makes charAt(0) throw, which initialize catches and logs like any other
        // load failure. Only the first letter is uppercased, so twoword resolves to
        // com.caltanix.sdk.social.twoword.CGTwowordHelper.
        helperName = helperName.toLowerCase(Locale.getDefault());
        return (BaseSocialHelper) ReflectionUtils.invokeStaticMethod(
                String.format("com.caltanix.sdk.social.%s.CG%c%sHelper",
                        helperName, Character.toUpperCase(helperName.charAt(0)), helperName.substring(1)),
                "getInstance", null
        );
    }

    @Override
    public void onResume() {
        // Lifecycle events go to every loaded helper in HashMap iteration order, which is
        // unspecified.
        for (String key: socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(key);
            if (helper != null) {
                helper.onResume();
            }
        }
    }

    @Override
    public void onDestroy() {
        for (String key: socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(key);
            if (helper != null) {
                helper.onDestroy();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String key: socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(key);
            if (helper != null) {
                helper.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onUserLogin(String uid) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("social onUserLogin: " + uid)
                .build());
        // Each loaded helper receives the same uid; a helper that ignores it is not skipped.
        for (String key: socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(key);
            if (helper != null) {
                helper.onUserLogin(uid);
            }
        }
    }

    @Override
    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("social onTraceData eventName: %s , params :%s , whichDataChannel:%d",
                        eventName, params!=null?params.toString():"null", whichDataChannel))
                .build());
        for (String key: socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(key);
            if (helper != null) {
                helper.onTraceData(eventName, params, whichDataChannel);
            }
        }
    }

    @Override
    public void onSocialLogin(String socialType, CGCallback callback) {
        // Unlike login(Bundle), socialType is not lowercased here, so the caller must pass the
        // lowercased name for the lookup to succeed.
        BaseSocialHelper helper = socialHelpers.get(socialType);
        if (helper != null) {
            helper.login(callback);
        }
    }

    @Override
    public void onSocialUserUpdate(String socialType, CGCallback callback) {
        BaseSocialHelper helper = socialHelpers.get(socialType);
        if (helper != null) {
            helper.userUpdate(callback);
        }
    }

}
