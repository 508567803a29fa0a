/*
 * Base type for every module CGSdk loads: CGSdk passes the module's config section to initialize
 * and registers it only if that returns. From then on, CGSdk and CGDataControl forward lifecycle
 * events, activity results, permissions, logins, trace events and social requests to it. Every
 * hook is a no-op here, so a subclass overrides just the ones it uses.
 */
package com.caltanix.sdk;

import android.content.Intent;

import org.json.JSONObject;

/**
 * 模块基类：CGSdk 按配置加载模块并把生命周期、Activity 结果和登录/打点事件分发给它们
 */
public abstract class BaseModule {

    protected JSONObject moduleConfig;
    /**
     * Stays false unless a subclass sets it; isModuleInitialized only reports it.
     */
    protected boolean moduleInitialized = false;

    public abstract void initialize(JSONObject moduleConfig) throws Exception;

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    /**
     * Answers false for every name here; CGAccountGlobalPresenter reaches an override by name
     * through CGDataControl.callApi("Social.isHelperEnabled").
     */
    public boolean isHelperEnabled(String helperName) {
        return false;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onUserLogin(String uid) {
    }

    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
    }

    public void onSocialLogin(String socialType, CGCallback callback) {
    }

    public void onSocialUserUpdate(String socialType, CGCallback callback) {
    }
}
