/*
 * Implements the account API, with the CGLoginSession singleton as the shared state. Most login
 * and bind entry points first build request parameters in credentials, where a social type first
 * collects its sign-in through every module's onSocialLogin. CGSessionPresenter.authenticate then
 * sends them, and its outcome comes back through onLoginSuccess, onLoginError,
 * onBindAccountSuccess, onBindAccountError or a tryBind callback. These update CGDataControl and
 * the delegate. The three public flags and the confirm fields carry state between calls, and
 * initialize must run before any request. Dialogs are posted to the main thread through
 * CGMainThreadUtils, except in showClearLoginStatusAllDevices.
 */
package com.caltanix.sdk.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.account.vipmall.CGVipMallManager;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 海外账号主控：实现 CGAccount 的各个接口。会话的打开、登录与绑定交给 CGSessionPresenter，
 * 其余请求经 RequestHelper 发往账号服务器，结果通过 CGAccount.Delegate 回调。
 * 社交账号的凭据来自社交模块（BaseModule.onSocialLogin），平台 id 为 "<socialPlatform>:<uid>"。
 */
public class CGAccountGlobalPresenter implements CGAccountInterface {

    private static final String LOG_TAG = "CGAccountGlobalPresenter";
    private static final CGAccountGlobalPresenter instance = new CGAccountGlobalPresenter();

    /**
     * Set by loginWithPGSPrior: once the guest is logged in, CGSessionPresenter goes on with
     * Google Play Games.
     */
    public boolean needGuestFirst = false;
    /**
     * The Google Play Games bind of a new guest reports its result as a login.
     */
    public boolean bindNeedLoginCallback = false;
    /**
     * loginWithPGSPrior skips the guest step: the guest is already logged in.
     */
    public boolean jumpPGSFirst = false;

    private final CGSessionPresenter sessionPresenter = new CGSessionPresenter();
    private final CGLoginSession session = CGLoginSession.getInstance();
    private CGAccount.Delegate delegate;
    /**
     * From the module config; CGSessionPresenter can read it through isEnableCheckSession.
     */
    private boolean enableCheckSession;
    // the request of the last bind, for the switch to the account that owns a Google Play Games id
    private Map<String, String> lastBindParams;
    // a bindOrLoginWithConfirm whose platform id is bound to another account, until confirmLogin
    private CGAccountType confirmType;
    private Map<String, String> confirmParams;
    private CGError confirmError;
    /**
     * Shown by showConfirm and dismissed by confirmLogin, whether a dialog button or a direct API
     * call resolves the pending login.
     */
    private AlertDialog confirmDialog;

    /**
     * Result of tryBindElseLogin, bindOrLoginWithConfirm and tryBindElseLoginCgid.
     */
    private final CGAccount.tryBind bindOrLoginResult = new CGAccount.tryBind() {
        @Override
        public void tryBindSuccess(CGLoginSession session) {
            // Unlike onLoginSuccess, this path stores the fpid and notifies the modules but skips
            // the delegate's onLoginSuccess and the VIP mall check.
            CGDataControl.logUserLogin(session.getFpid());
            Bundle bundle = new Bundle();
            bundle.putString("social_type", CGAccountType.Google.getSocialType());
            // callApi returns null when no social module is loaded, and Boolean.TRUE.equals turns
            // that into false.
            Object isGPAccountLoggedIn = CGDataControl.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, bundle);
            if (delegate != null) {
                delegate.onBindOrLoginSuccess(Boolean.TRUE.equals(isGPAccountLoggedIn), session);
            }
        }

        @Override
        public void tryBindError(CGError error) {
            if (delegate != null) {
                delegate.onBindOrLoginError(error);
            }
        }
    };

    /**
     * The credentials of a login or bind, ready to be sent.
     */
    private interface OnCredentials {
        void onReady(Map<String, String> params);

        void onError(CGError error);
    }

    /**
     * Receives the account type picked in showChoice.
     */
    private interface OnChoose {
        void onChoose(CGAccountType accountType);
    }

    public static CGAccountGlobalPresenter getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject moduleConfig) throws Exception {
        // getString throws when api_url is missing, ending initialize before the session is loaded
        // or opened; a missing enable_check_session reads as false.
        RequestHelper.apiUrl = moduleConfig.getString("api_url");
        enableCheckSession = moduleConfig.optBoolean("enable_check_session");
        // the session saved by the last run
        session.load();
        sessionPresenter.open();
    }

    boolean isEnableCheckSession() {
        return enableCheckSession;
    }

    /**
     * Result of opening the saved session: an active one is a login.
     */
    void onOpenSession(boolean isActive) {
        // An inactive saved session reports nothing to the delegate.
        log(CGLog.LogLevel.d, "onOpenSession", "session opened, active:" + isActive);
        if (!isActive) {
            return;
        }
        // An active saved session counts as a login: stored user id, module notice, delegate and
        // VIP mall check.
        onLoginSuccess(session);
        final CGAccountType accountType = session.getAccountType();
        // A social account also asks every module to refresh that platform's user info, and each
        // module that answers passes the user to CGSessionPresenter.
        if (accountType != null && CGAccountType.Group.Social.equals(accountType.getGroup())) {
            CGCallback callback = new CGCallback() {
                @Override
                public void onSuccess(JSONObject user) {
                    sessionPresenter.socialUserInfoUpdate(user);
                }

                @Override
                public void onError(CGError error) {
                    log(CGLog.LogLevel.e, "onSocialUserUpdate", error.toJsonString());
                }
            };
            for (BaseModule module : CGDataControl.getModules()) {
                module.onSocialUserUpdate(accountType.getSocialType(), callback);
            }
        }
    }

    void onLoginSuccess(CGSessionBase session) {
        // The fpid is stored and sent to the modules before the delegate hears of the login, then
        // the VIP mall checks the new session key.
        CGDataControl.logUserLogin(session.getFpid());
        if (delegate != null) {
            delegate.onLoginSuccess(session);
        }
        CGVipMallManager.getInstance().checkAuthorization(session.getSessionKey());
    }

    void onLoginError(CGError error) {
        if (delegate != null) {
            delegate.onBindOrLoginError(error);
        }
    }

    void onBindAccountSuccess(CGSessionBase session) {
        if (delegate != null) {
            delegate.onBindAccountSuccess(session);
        }
    }

    void onBindAccountError(CGError error) {
        // the Google Play Games id of a new guest belongs to another account: PGS goes first
        if (bindNeedLoginCallback) {
            bindNeedLoginCallback = false;
            // lastBindParams still holds session_key and the owner's fpid, which
            // switchToPGSAccount removes before logging in.
            switchToPGSAccount(CGAccountType.Express, lastBindParams);
            return;
        }
        if (delegate != null) {
            delegate.onBindAccountError(error);
        }
    }

    void onCgidAutoLogin(String cgid, String cgCode, String fpid) {
        // Saved locally before the delegate is told, so the delegate can already read the stored
        // cgid.
        CGIdHelper.getInstance().saveLocalCGidInfo(cgid, cgCode);
        if (delegate != null) {
            delegate.onCgIdAutoLogin(cgid, fpid, cgCode);
        }
    }

    @Override
    public void setDelegate(CGAccount.Delegate delegate) {
        this.delegate = delegate;
        // The VIP mall manager reports to the same delegate.
        CGVipMallManager.getInstance().setDelegate(delegate);
    }

    @Override
    public void login() {
        // Posted to the main thread because it may show a dialog.
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An already active session is reported as a login again, with no dialog.
                if (isUserLoggedIn()) {
                    onLoginSuccess(session);
                    return;
                }
                List<CGAccountType> types = socialTypes();
                // The guest login is always the first choice, followed by the social types from
                // the config in their listed order.
                types.add(0, CGAccountType.Express);
                // Not cancelable, so the user must pick an account type.
                showChoice("cg__account_login_title", types, false, new OnChoose() {
                    @Override
                    public void onChoose(CGAccountType accountType) {
                        login(accountType);
                    }
                });
            }
        });
    }

    @Override
    public void login(CGAccountType accountType) {
        login(accountType, null);
    }

    @Override
    public void login(final CGAccountType accountType, Map<String, String> parameters) {
        // a login over an active session switches account: the current one is closed first
        if (isUserLoggedIn()) {
            sessionPresenter.deActive();
            CGDataControl.logUserLogout();
        }
        // credentials may answer synchronously, or later for a social sign-in.
        credentials(accountType, parameters, new OnCredentials() {
            @Override
            public void onReady(Map<String, String> params) {
                sessionPresenter.authenticate(accountType, params);
            }

            @Override
            public void onError(CGError error) {
                onLoginError(error);
            }
        });
    }

    @Override
    public void loginWithPGSPrior() {
        // First call, with jumpPGSFirst false: logs in a guest and marks needGuestFirst.
        // CGSessionPresenter then goes on with Google Play Games through the second branch.
        if (!jumpPGSFirst) {
            needGuestFirst = true;
            login(CGAccountType.Express);
            return;
        }
        // Reset at once, so the next call starts again from the guest step.
        jumpPGSFirst = false;
        final CGAccountType oldAccountType = session.getAccountType();
        credentials(CGAccountType.Googlepgs, null, new OnCredentials() {
            @Override
            public void onReady(final Map<String, String> params) {
                // Strips the prefix, e.g. "google-pgs:g42" becomes "g42".
                final String pgsId = params.get("platform_id").replace("google-pgs:", "");
                // The id stored under "<fpid>_pgs_id", e.g. "123_pgs_id" for fpid 123, marks a
                // Google Play Games id already bound to this account.
                if (pgsId.equals(LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(),
                        String.format("%s_pgs_id", session.getFpid()), null))) {
                    // already bound to this account: only its PGS name and e-mail are sent
                    sessionPresenter.updateGooglePGS(pgsId, params.get("platform_name"), params.get("platform_email"));
                    onLoginSuccess(session);
                    return;
                }
                // With session_key the request binds the id to the current guest instead of
                // logging in.
                params.put("session_key", session.getSessionKey());
                sessionPresenter.authenticate(CGAccountType.Googlepgs, params, new CGAccount.tryBind() {
                    @Override
                    public void tryBindSuccess(CGLoginSession session) {
                        if (delegate != null) {
                            delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.Bound, oldAccountType, true, session.getFpid(), pgsId);
                        }
                        onLoginSuccess(session);
                    }

                    @Override
                    public void tryBindError(CGError error) {
                        // An fpid in params means another account owns the id, so the app switches
                        // to it; any other bind failure leaves the guest logged in.
                        if (params.containsKey("fpid")) {
                            switchToPGSAccount(oldAccountType, params);
                        } else {
                            onLoginSuccess(session);
                        }
                    }
                }, false);
            }

            @Override
            public void onError(CGError error) {
                // no Google Play Games: the guest stays logged in
                onLoginSuccess(session);
            }
        });
    }

    /**
     * Logs in to the account that owns the Google Play Games id of params.
     */
    private void switchToPGSAccount(final CGAccountType oldAccountType, Map<String, String> params) {
        final String pgsId = params.get("platform_id").replace("google-pgs:", "");
        // The conflicting id is kept under "conflict_pgs_id" before the login.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "conflict_pgs_id", pgsId);
        // Without session_key and fpid the request is a plain login to the account that owns the
        // id.
        params.remove("session_key");
        params.remove("fpid");
        sessionPresenter.authenticate(CGAccountType.Googlepgs, params, new CGAccount.tryBind() {
            @Override
            public void tryBindSuccess(CGLoginSession session) {
                if (delegate != null) {
                    delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.Switched, oldAccountType, true, session.getFpid(), pgsId);
                }
                onLoginSuccess(session);
            }

            @Override
            public void tryBindError(CGError error) {
                if (delegate != null) {
                    // The delegate learns the switch failed before the login error is reported.
                    delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.Switched, oldAccountType, false, null, pgsId);
                }
                onLoginError(error);
            }
        }, true);
    }

    @Override
    public void loginMobile(String mobilePhoneNumber, String mobileCountryCode, String password) {
        Map<String, String> params = new HashMap<>();
        // Goes through login, so an active session is closed first; the method is filled in by
        // credentials as mobile_login.
        params.put("mobile", mobilePhoneNumber);
        params.put("csc", mobileCountryCode);
        params.put("password", password);
        login(CGAccountType.Mobile, params);
    }

    @Override
    public void register(String email, String password) {
        Map<String, String> params = new HashMap<>();
        // An explicit method survives credentials, which sets its default only when method is
        // absent.
        params.put("method", "email_register");
        params.put("email", email);
        params.put("password", password);
        login(CGAccountType.Email, params);
    }

    @Override
    public void registerMobile(MobileLoginBean mobileLoginBean) {
        Map<String, String> params = mobileParams(mobileLoginBean);
        params.put("method", "mobile_register");
        login(CGAccountType.Mobile, params);
    }

    @Override
    public void createNewExpressAccount() {
        Map<String, String> params = new HashMap<>();
        // create_new asks for a fresh guest instead of the one tied to this device; credentials
        // adds device_id and express_login.
        params.put("create_new", "1");
        login(CGAccountType.Express, params);
    }

    @Override
    public void logout() {
        // The server session is closed only when one was opened, but the stored user id is cleared
        // and the delegate told even with no user logged in.
        if (session.getAccountType() != null) {
            sessionPresenter.deActive();
        }
        CGDataControl.logUserLogout();
        if (delegate != null) {
            delegate.onLogout();
        }
    }

    @Override
    public void bind() {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread just before the dialog is shown.
                if (!isUserLoggedIn()) {
                    onBindAccountError(CGError.UserNotLoggedIn);
                    return;
                }
                List<CGAccountType> types = socialTypes();
                // The current account type is not offered for binding; unlike login, this dialog
                // can be cancelled.
                types.remove(session.getAccountType());
                showChoice("cg__account_bind_title", types, true, new OnChoose() {
                    @Override
                    public void onChoose(CGAccountType accountType) {
                        bind(accountType);
                    }
                });
            }
        });
    }

    @Override
    public void bind(CGAccountType accountType) {
        bind(accountType, null);
    }

    @Override
    public void bind(final CGAccountType accountType, Map<String, String> parameters) {
        if (!isUserLoggedIn()) {
            onBindAccountError(CGError.UserNotLoggedIn);
            return;
        }
        // A copy, so a method added here never changes the caller's map.
        Map<String, String> params = parameters == null ? new HashMap<String, String>() : new HashMap<>(parameters);
        // binding an e-mail or a number registers it to the current account
        if (!params.containsKey("method") && CGAccountType.Group.Email.equals(accountType.getGroup())) {
            params.put("method", "email_register");
        } else if (!params.containsKey("method") && CGAccountType.Group.Mobile.equals(accountType.getGroup())) {
            params.put("method", "mobile_register");
        }
        credentials(accountType, params, new OnCredentials() {
            @Override
            public void onReady(Map<String, String> params) {
                // session_key turns the request into a bind; the params are kept in lastBindParams
                // for a later switch to the account that owns a Google Play Games id.
                params.put("session_key", session.getSessionKey());
                lastBindParams = params;
                sessionPresenter.authenticate(accountType, params);
            }

            @Override
            public void onError(CGError error) {
                // Set for the Google Play Games bind of a new guest, which reports its result as a
                // login.
                if (bindNeedLoginCallback) {
                    // no Google Play Games: the new guest stays logged in
                    bindNeedLoginCallback = false;
                    onLoginSuccess(session);
                } else {
                    onBindAccountError(error);
                }
            }
        });
    }

    @Override
    public void bindMobile(MobileLoginBean mobileLoginBean) {
        // No method is set here, so bind adds mobile_register.
        bind(CGAccountType.Mobile, mobileParams(mobileLoginBean));
    }

    @Override
    public void tryBindElseLogin(CGAccountType accountType) {
        tryBindElseLogin(accountType, null, false);
    }

    @Override
    public void tryBindElseLoginCgid(String uid, String accessToken) {
        Map<String, String> params = new HashMap<>();
        // The platform id follows the "<socialPlatform>:<uid>" form used for social accounts.
        params.put("platform_id", String.format("%s:%s", CGAccountType.Cgid.getSocialPlatform(), uid));
        params.put("access_token", accessToken);
        tryBindElseLogin(CGAccountType.Cgid, params, false);
    }

    @Override
    public void bindOrLoginWithConfirm(CGAccountType accountType) {
        tryBindElseLogin(accountType, null, true);
    }

    /**
     * Binds the credentials to the current account; when they belong to another account, logs in
     * to that one (withConfirm: once confirmLogin(true) is called). Without a session it logs in.
     */
    private void tryBindElseLogin(final CGAccountType accountType, Map<String, String> parameters, final boolean withConfirm) {
        credentials(accountType, parameters, new OnCredentials() {
            @Override
            public void onReady(final Map<String, String> params) {
                // With no active session, the credentials are used for a plain login.
                if (!isUserLoggedIn()) {
                    sessionPresenter.authenticate(accountType, params, bindOrLoginResult, true);
                    return;
                }
                params.put("session_key", session.getSessionKey());
                // The final false and true arguments are passed as the other CGSessionPresenter
                // calls in this class pass them for a bind and for a login.
                sessionPresenter.authenticate(accountType, params, new CGAccount.tryBind() {
                    @Override
                    public void tryBindSuccess(CGLoginSession session) {
                        bindOrLoginResult.tryBindSuccess(session);
                    }

                    @Override
                    public void tryBindError(CGError error) {
                        // CGSessionPresenter puts the fpid that owns the credentials into params
                        if (!params.containsKey("fpid")) {
                            bindOrLoginResult.tryBindError(error);
                            return;
                        }
                        // The parked params become a plain login to the owning account once
                        // confirmed.
                        params.remove("session_key");
                        confirmType = accountType;
                        confirmParams = params;
                        confirmError = error;
                        if (withConfirm) {
                            if (delegate != null) {
                                delegate.onBindOrLoginWithConfirm(params.get("fpid"));
                            }
                            showConfirm(params.get("fpid"));
                        } else {
                            // Without confirmation, the switch to the owning account happens at
                            // once.
                            confirmLogin(true);
                        }
                    }
                }, false);
            }

            @Override
            public void onError(CGError error) {
                bindOrLoginResult.tryBindError(error);
            }
        });
    }

    @Override
    public void confirmLogin(boolean isConfirm) {
        // Null means no pending login, so a second call (say a dialog button after an API call)
        // does nothing.
        if (confirmParams == null) {
            return;
        }
        Map<String, String> params = confirmParams;
        // Cleared before anything else, so the pending login runs at most once.
        confirmParams = null;
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (confirmDialog != null && confirmDialog.isShowing()) {
                    confirmDialog.dismiss();
                }
            }
        });
        if (isConfirm) {
            // fpid is dropped before the request; it only marked the owning account.
            params.remove("fpid");
            sessionPresenter.authenticate(confirmType, params, bindOrLoginResult, true);
        } else {
            bindOrLoginResult.tryBindError(confirmError);
        }
    }

    private void showConfirm(final String cgId) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = ContextConstantUtils.getCurrentActivity();
                // The cgId fills the %s of the cg__account_switch_confirm string; the dialog
                // cannot be dismissed without a button.
                confirmDialog = new AlertDialog.Builder(activity)
                        .setMessage(String.format(ResourceUtils.getString(activity, "cg__account_switch_confirm"), cgId))
                        .setPositiveButton(ResourceUtils.getString(activity, "cg__account_confirm"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmLogin(true);
                            }
                        })
                        .setNegativeButton(ResourceUtils.getString(activity, "cg__account_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmLogin(false);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    @Override
    public void sendSmsCode(String mobilePhoneNumber, String mobileCountryCode, String smsType) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "mobile_send_code");
        params.put("mobile", mobilePhoneNumber);
        params.put("csc", mobileCountryCode);
        params.put("sms_type", smsType);
        // The message of a successful response goes to the delegate, or "" when it has none.
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                if (delegate != null) {
                    delegate.onSendSmsCodeSuccess(response.optString("message"));
                }
            }

            @Override
            public void onError(CGError error) {
                if (delegate != null) {
                    delegate.onSendSmsCodeError(error);
                }
            }
        });
    }

    @Override
    public void countryCallingCode() {
        Map<String, String> params = new HashMap<>();
        params.put("method", "country_calling_code");
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                List<CountryCallingCodeBean> list = new ArrayList<>();
                JSONArray codes = response.optJSONArray("list");
                // A response with no list gives the delegate an empty list; each entry maps
                // country, code and name in that order.
                for (int i = 0; codes != null && i < codes.length(); i++) {
                    JSONObject code = codes.optJSONObject(i);
                    list.add(new CountryCallingCodeBean(code.optString("country"), code.optString("code"), code.optString("name")));
                }
                if (delegate != null) {
                    delegate.onCountryCallingCodeSuccess(list);
                }
            }

            @Override
            public void onError(CGError error) {
                if (delegate != null) {
                    delegate.onCountryCallingCodeError(error);
                }
            }
        });
    }

    @Override
    public void resetPassword(String email) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "email_reset_password");
        params.put("email", email);
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                if (delegate != null) {
                    delegate.onResetPasswordPending(response.optString("message"));
                }
            }

            @Override
            public void onError(CGError error) {
                if (delegate != null) {
                    delegate.onResetPasswordError(error);
                }
            }
        });
    }

    @Override
    public void resetMobilePassword(MobileLoginBean mobileLoginBean) {
        Map<String, String> params = mobileParams(mobileLoginBean);
        params.put("method", "mobile_reset_password");
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                if (delegate != null) {
                    delegate.onResetMobilePasswordSuccess(response.optString("message"));
                }
            }

            @Override
            public void onError(CGError error) {
                if (delegate != null) {
                    delegate.onResetMobilePasswordError(error);
                }
            }
        });
    }

    @Override
    public void bindSocialInfo(final boolean isCallback) {
        // Without a session, the delegate hears false with an empty array and no request is sent.
        if (!isUserLoggedIn()) {
            if (delegate != null) {
                delegate.onBindSocialInfo(false, new JSONArray());
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("method", "platform_ids");
        params.put("session_key", session.getSessionKey());
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray platformIds = response.optJSONArray("platform_ids");
                // the account needs social information when no social platform is bound to it
                boolean needBind = true;
                for (int i = 0; platformIds != null && i < platformIds.length(); i++) {
                    for (CGAccountType type : CGAccountType.values()) {
                        if (CGAccountType.Group.Social.equals(type.getGroup())
                                && platformIds.optString(i).startsWith(type.getSocialPlatform() + ":")) {
                            needBind = false;
                        }
                    }
                }
                // With isCallback the delegate gets the result, and a response without
                // platform_ids reaches it as null with needBind true; otherwise a needed bind
                // opens the bind choice dialog.
                if (isCallback && delegate != null) {
                    delegate.onBindSocialInfo(needBind, platformIds);
                } else if (needBind) {
                    bind();
                }
            }

            @Override
            public void onError(CGError error) {
                log(CGLog.LogLevel.e, "bindSocialInfo", error.toJsonString());
                // A failed request reports false only when a callback was asked for.
                if (isCallback && delegate != null) {
                    delegate.onBindSocialInfo(false, new JSONArray());
                }
            }
        });
    }

    @Override
    public void showUserCenter() {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isUserLoggedIn()) {
                    if (delegate != null) {
                        delegate.onUserCenterOpenFailed();
                    }
                    return;
                }
                Activity activity = ContextConstantUtils.getCurrentActivity();
                // Shows the account type, the fpid and, when present, the e-mail, one per line.
                String info = String.format("%s\n%s", session.getAccountType().name(), session.getFpid());
                if (!TextUtils.isEmpty(session.getEmail())) {
                    info = info + "\n" + session.getEmail();
                }
                new AlertDialog.Builder(activity)
                        .setTitle(ResourceUtils.getString(activity, "cg__account_user_center"))
                        .setMessage(info)
                        .setPositiveButton(ResourceUtils.getString(activity, "cg__account_close"), null)
                        .setNegativeButton(ResourceUtils.getString(activity, "cg__account_logout"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (delegate != null) {
                                    delegate.onCloseUserCenter();
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * After the user confirms, every session of the account ends on the server; each device, this
     * one included, finds out at its next check_session.
     */
    @Override
    public void showClearLoginStatusAllDevices(final CGAccount.ClearLoginStatusAllDevicesCallback callback) {
        // Unlike the other dialogs, this one is built on the calling thread, so it must be called
        // on the main thread.
        if (!isUserLoggedIn()) {
            callback.onResult(CGError.UserNotLoggedIn);
            return;
        }
        Activity activity = ContextConstantUtils.getCurrentActivity();
        new AlertDialog.Builder(activity)
                .setMessage(ResourceUtils.getString(activity, "cg__account_clear_all_devices"))
                .setPositiveButton(ResourceUtils.getString(activity, "cg__account_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> params = new HashMap<>();
                        params.put("method", "clear_sessions");
                        params.put("session_key", session.getSessionKey());
                        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                // null in onResult means the sessions were cleared.
                                callback.onResult(null);
                            }

                            @Override
                            public void onError(CGError error) {
                                callback.onResult(error);
                            }
                        });
                    }
                })
                .setNegativeButton(ResourceUtils.getString(activity, "cg__account_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing was cleared
                        callback.onResult(CGError.ErrorUnspecific);
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public boolean isUserLoggedIn() {
        return session.isActive();
    }

    @Override
    public CGSessionBase getSession() {
        // Null whenever no session is active, so callers can test the result instead of calling
        // isUserLoggedIn.
        return session.isActive() ? session : null;
    }

    /**
     * The account module ignores lifecycle events, activity results and permission results.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * The request parameters of a login of accountType; a social account first signs in through
     * the social module.
     */
    private void credentials(final CGAccountType accountType, Map<String, String> parameters, final OnCredentials callback) {
        // A copy, so the added keys never reach the caller's map.
        final Map<String, String> params = parameters == null ? new HashMap<String, String>() : new HashMap<>(parameters);
        String method;
        switch (accountType.getGroup()) {
            case Express:
                method = "express_login";
                // A guest is tied to the device through its distinct id.
                params.put("device_id", DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext()));
                break;
            case Email:
                method = "email_login";
                break;
            case Mobile:
                method = "mobile_login";
                break;
            case Platform:
                method = "platform_login";
                break;
            default:
                // Every group not listed above is taken as social; a missing social module (null)
                // or a disabled helper fails at once with LoginFailed.
                Object enabled = CGDataControl.callApi("Social.isHelperEnabled", new Class[]{String.class}, accountType.getSocialType());
                if (!Boolean.TRUE.equals(enabled)) {
                    callback.onError(CGError.LoginFailed);
                    return;
                }
                CGCallback socialCallback = new CGCallback() {
                    @Override
                    public void onSuccess(JSONObject user) {
                        // Social logins always use platform_login, replacing any method given by
                        // the caller.
                        params.put("method", "platform_login");
                        params.put("social_type", accountType.getSocialType());
                        // E.g. a user uid of "42" gives "<socialPlatform>:42"; name and e-mail are
                        // always sent, as "" when absent.
                        params.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), user.optString("uid")));
                        params.put("access_token", user.optString("access_token"));
                        params.put("platform_name", user.optString("name"));
                        params.put("platform_email", user.optString("email"));
                        // pic and gender are sent only when the social module supplied them.
                        if (user.has("pic")) {
                            params.put("pic", user.optString("pic"));
                        }
                        if (user.has("gender")) {
                            params.put("gender", user.optString("gender"));
                        }
                        callback.onReady(params);
                    }

                    @Override
                    public void onError(CGError error) {
                        callback.onError(error);
                    }
                };
                // Every module gets the request; only those handling this social type are expected
                // to call back.
                for (BaseModule module : CGDataControl.getModules()) {
                    module.onSocialLogin(accountType.getSocialType(), socialCallback);
                }
                return;
        }
        // A caller's method, such as email_register, is kept; otherwise the group default is used.
        if (!params.containsKey("method")) {
            params.put("method", method);
        }
        callback.onReady(params);
    }

    private static Map<String, String> mobileParams(MobileLoginBean bean) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", bean.getMobile());
        params.put("csc", bean.getCsc());
        params.put("password", bean.getPassword());
        // The SMS code is sent under "code".
        params.put("code", bean.getSmsCode());
        return params;
    }

    /**
     * The social account types of the adapters the social config lists.
     */
    private static List<CGAccountType> socialTypes() {
        List<CGAccountType> types = new ArrayList<>();
        // Follows the order of the config list; a name with no matching social type is skipped,
        // and the break keeps one type per name.
        for (String name : CGDataControl.getTypeList()) {
            for (CGAccountType type : CGAccountType.values()) {
                if (CGAccountType.Group.Social.equals(type.getGroup()) && type.getSocialType().equals(name)) {
                    types.add(type);
                    break;
                }
            }
        }
        // A new list each time, so login can insert the guest type and bind can remove the current
        // one.
        return types;
    }

    private void showChoice(String titleName, final List<CGAccountType> types, boolean cancelable, final OnChoose onChoose) {
        // Uses the current activity; every caller runs it on the main thread.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        String[] names = new String[types.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = types.get(i).name();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(ResourceUtils.getString(activity, titleName))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes types, matching the names array built from it.
                        onChoose.onChoose(types.get(which));
                    }
                })
                .setCancelable(cancelable);
        if (cancelable) {
            // The cancel button has no listener, so it only closes the dialog.
            builder.setNegativeButton(ResourceUtils.getString(activity, "cg__account_cancel"), null);
        }
        builder.show();
    }

    private static void log(CGLog.LogLevel level, String methodName, String logs) {
        // Every entry is tagged with this class and the account module.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(level)
                .methodName(methodName)
                .logs(logs)
                .build());
    }
}
