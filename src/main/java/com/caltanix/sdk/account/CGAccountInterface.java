/*
 * Declares everything a regional account controller must provide: login, registration and binding
 * flows per account type, SMS and password helpers, session queries and Android lifecycle hooks.
 * Nearly every call returns void, so results have to travel back some other way, such as through
 * the delegate given to setDelegate.
 */
package com.caltanix.sdk.account;

import android.content.Intent;

import com.caltanix.sdk.account.bean.MobileLoginBean;

import java.util.Map;

import org.json.JSONObject;

/**
 * 按地区实现的账号主控，CGAccount 把每个调用转发给它
 */
public interface CGAccountInterface {

    /**
     * Declares a checked Exception, so callers must handle a setup that fails on the module
     * config.
     */
    void initialize(JSONObject moduleConfig) throws Exception;

    void setDelegate(CGAccount.Delegate delegate);

    void bindSocialInfo(boolean isCallback);

    void login();

    void login(CGAccountType accountType);

    void login(CGAccountType accountType, Map<String, String> parameters);

    void loginWithPGSPrior();

    void loginMobile(String mobilePhoneNumber, String mobileCountryCode, String password);

    void register(String email, String password);

    void registerMobile(MobileLoginBean mobileLoginBean);

    void createNewExpressAccount();

    void logout();

    void bind();

    void bind(CGAccountType accountType);

    void bind(CGAccountType accountType, Map<String, String> parameters);

    void bindMobile(MobileLoginBean mobileLoginBean);

    void tryBindElseLogin(CGAccountType accountType);

    void tryBindElseLoginCgid(String uid, String accessToken);

    void bindOrLoginWithConfirm(CGAccountType accountType);

    void confirmLogin(boolean isConfirm);

    void sendSmsCode(String mobilePhoneNumber, String mobileCountryCode, String smsType);

    void countryCallingCode();

    void resetPassword(String email);

    void resetMobilePassword(MobileLoginBean mobileLoginBean);

    void showUserCenter();

    void showClearLoginStatusAllDevices(CGAccount.ClearLoginStatusAllDevicesCallback callback);

    boolean isUserLoggedIn();

    /**
     * Returns the base type, which has only getters and toJsonString, so a caller holding this
     * result cannot change the session; the setters are on CGLoginSession.
     */
    CGSessionBase getSession();

    /**
     * These lifecycle callbacks and the two result handlers below match the Android Activity
     * methods of the same names, so a host activity can pass its events straight through.
     */
    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
