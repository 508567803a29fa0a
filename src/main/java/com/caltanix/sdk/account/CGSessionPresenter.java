/*
 * Manages the single shared login session for the account module: opening it, checking it against
 * the server, logging in or binding accounts, and tearing it down. The static currentSession is
 * the state every method reads and rewrites, and CGAccountGlobalPresenter receives the results and
 * holds the cross-call flags needGuestFirst, bindNeedLoginCallback and jumpPGSFirst. open either
 * reports the local state or hands off to checkSessionToNet, whose asynchronous callback sets the
 * state and then reports success or logs out. Both authenticate overloads send the caller's
 * parameters through RequestHelper and, on success, either report an account conflict or clear and
 * rebuild the session from the request and response, then persist it. The two-argument overload
 * reports to the global presenter, while the four-argument one reports to the supplied tryBind
 * callback and can force a login over an active session.
 */
package com.caltanix.sdk.account;

import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.utils.LibStringUtil;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session present status
 * 表示 Session 當前的狀態
 */
class CGSessionPresenter extends CGSessionContainer {
    /**
     * Tag passed to every report log built in this class, so all of its entries share one source
     * name.
     */
    private static final String LOG_TAG = "CGSessionPresenter";
    /**
     * Fetched once when the class loads and shared by every instance; each method below starts
     * with a null guard on it and then reads or mutates this one object, including from network
     * callbacks that run later.
     */
    private static CGLoginSession currentSession = CGLoginSession.getInstance();

    @Override
    protected void toJsonString() {
    }

    /**
     * 带有session key 到网络验证。
     */
    @Override
    protected void checkSessionToNet() {
        // With no session object there is nothing to check, and no state change or callback to the
        // global presenter happens.
        if (currentSession == null) {
            return;
        }

        // The request carries only the method name and the stored session key; the server reply is
        // expected to echo the fpid that owns that key.
        Map<String, String> params = new HashMap<>();
        params.put("method", "check_session");
        params.put("session_key", currentSession.getSessionKey());
        // Captured before the request so the callback classifies the session by the account type
        // it had when the check was sent, even if the session changes while the request is
        // pending.
        final CGAccountType accountType = currentSession.getAccountType();

        // Unlike the login requests, this call is sent again by RequestHelper if it times out.
        RequestHelper.request(params, true, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // The raw response is logged before any field is read, so a malformed reply still
                // leaves a trace.
                LogUtil.terminal(new CGNormalReportLog.Builder( LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("checkSessionToNet")
                        .eTag("check_session")
                        .eventParams(accountType != null ? accountType.getSocialType() : null)
                        .logs("session check：" + response.toString())
                        .build());

                // Every getString below can throw JSONException; the catch turns any such failure
                // into a full logout.
                try {
                    // check the fpid, if changed means current fpid is invalid.
                    if (!response.has("fpid") || !response.getString("fpid").equals(currentSession.getFpid())) {
                        // A missing fpid and a different one take the same path, for example a
                        // stored fpid of 42 and a reply of 43; the session is wiped and logged out
                        // without onOpenSession ever being called.
                        currentSession.clear();
                        CGAccountGlobalPresenter.getInstance().logout();
                        return;
                    }

                    //Social status check
                    if (accountType == null || !CGAccountType.Group.Social.equals(accountType.getGroup())) {
                        // For non-social accounts, or when the type is unknown, the server's
                        // confirmation alone makes the session Active.
                        currentSession.setState(CGSessionBase.State.Active);
                        CGAccountGlobalPresenter.getInstance().onOpenSession(true);
                        return;
                    }

                    // Social accounts must also still be signed in with their provider, so the
                    // social module is asked by API name with the account's social_type in a
                    // Bundle.
                    Bundle bundle = new Bundle();
                    bundle.putString("social_type", accountType.getSocialType());
                    // The reflective result is cast and unboxed to a primitive boolean, so the
                    // call has to return a Boolean.
                    boolean isLogin = (boolean) CGDataControl.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, bundle);
                    if (isLogin) {
                        currentSession.setState(CGSessionBase.State.Active);
                        CGAccountGlobalPresenter.getInstance().onOpenSession(true);
                    } else {
                        // The session is downgraded to Opened, which drops it from Active, but it
                        // is not cleared here; only the fpid mismatch and parse-failure paths call
                        // clear().
                        currentSession.setState(CGSessionBase.State.Opened);
                        LogUtil.terminal(new CGNormalReportLog.Builder( LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("checkSessionToNet")
                                .eTag("check_session")
                                .eventParams(accountType != null ? accountType.getSocialType() : null)
                                .logs("Social session expired")
                                .build());
                        CGAccountGlobalPresenter.getInstance().logout();
                    }
                } catch (JSONException e) {
                    // A reply that cannot be read is treated as an invalid session: the state is
                    // set to Opened, then the session is cleared and logged out.
                    e.printStackTrace();
                    currentSession.setState(CGSessionBase.State.Opened);
                    currentSession.clear();
                    CGAccountGlobalPresenter.getInstance().logout();
                }
            }

            @Override
            public void onError(CGError error) {
                // Network or server errors are logged with the error code taken from the CGError.
                LogUtil.terminal(new CGNormalReportLog.Builder( LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("checkSessionToNet")
                            .eTag("check_session")
                            .errorCode(error.getErrCode())
                            .logs("session check error：" + error.toJsonString())
                            .build());
                // On error the session is marked Opened and logged out but not cleared here,
                // unlike the fpid mismatch path.
                currentSession.setState(CGSessionBase.State.Opened);
                CGAccountGlobalPresenter.getInstance().logout();
            }
        });
    }

    /**
     * 停用 Session
     * Session 會被清除，需重新登入
     */
    @Override
    public void deActive() {
        // Without a session object there is no account to deactivate and no stored keys are
        // touched.
        if (currentSession == null) {
            return;
        }

        // Social accounts are also signed out of their provider through the social module before
        // the local data is wiped.
        CGAccountType accountType = currentSession.getAccountType();
        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            Bundle bundle = new Bundle();
            bundle.putString("social_type", accountType.getSocialType());
            CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
        }

        //Wipe Google Pgs Id
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), String.format("%s_pgs_id", currentSession.getFpid()));
        // The shared conflict key is removed along with the per-user key, which is built from the
        // fpid, for example fpid 42 gives 42_pgs_id.
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "conflict_pgs_id");

        // clear() runs last because the wipe keys above read the fpid from the session; clearing
        // first would build the per-user key from the cleared value.
        currentSession.clear();
    }

    /**
     * 打開 Session，會有以下情況:
     * 1.如果 Session 未設定到期時間，Session 狀態設為 Opened
     * 2.如果啟用線上檢驗，Session 會送到網路驗證
     * 3.否則依 Session 是否活躍回報打開結果
     */
    @Override
    protected void open() {
        if (currentSession == null) {
            return;
        }
        // A zero or negative expiry ends the method before the server check is considered, so
        // onOpenSession(false) is reported even when online checking is enabled.
        if (currentSession.getExpireOn() <= 0) {
            currentSession.setState(CGSessionBase.State.Opened);
            CGAccountGlobalPresenter.getInstance().onOpenSession(false);
            return;
        }
        if (CGAccountGlobalPresenter.getInstance().isEnableCheckSession()) {
            // The result then arrives asynchronously from checkSessionToNet's callbacks; on its
            // error and mismatch paths the global presenter gets a logout instead of
            // onOpenSession.
            checkSessionToNet();
        } else {
            // Without online checking the local isActive value is reported as is.
            CGAccountGlobalPresenter.getInstance().onOpenSession(currentSession.isActive());
        }
    }

    /**
     * 根據使用者輸入的登入方式，將 Session 進行授權。
     * 如果 Session 已還活躍，則進行與對方綁定；
     * 否則為登入行為。
     *
     * @param accountType 使用者輸入的登入
     * @param parameters  對應登入方式的登入資訊
     */
    @Override
    protected void authenticate(final CGAccountType accountType, final Map<String, String> parameters) {
        // A missing session object means no request is sent and no callback is made to the global
        // presenter.
        if (currentSession == null) {
            return;
        }
        try {
            // The BI class is looked up by name at runtime; any failure is only printed and the
            // request goes out without bi_data.
            JsonObject biProperties = (JsonObject) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.data.CGBiDataMsg", "getBiProperties", null);
            if (biProperties != null) {
                // This writes into the caller's map, so bi_data is also present in the map the
                // caller keeps and in the log copy built in the callback.
                parameters.put("bi_data", biProperties.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both values are taken before the request, so the callback decides between login and bind
        // by the state at send time, not by whatever the session holds when the reply arrives.
        final boolean oldStateIsActive = currentSession.isActive();
        final String oldFpid = currentSession.getFpid();
        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(final JSONObject response) {
                // JSONObject copies the map, so removing the token from logInfo leaves parameters
                // intact; the token is still stored in the session later.
                JSONObject logInfo = new JSONObject(parameters);
                // keep the platform token out of the log
                logInfo.remove("access_token");
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("authenticate")
                        .eTag("account-login-callback")
                        .eventParams(logInfo.toString())
                        .currentState("success")
                        .logs("[caltanix] login:" + response.toString())
                        .build());

                // Any JSONException below, including a missing fpid or session_key, goes to the
                // catch, which reports a parse failure to the same callback the success path would
                // have used.
                try {
                    // The conflict case needs an active session and a reply whose fpid differs,
                    // for example old fpid 42 and reply 43; a reply without an fpid falls through
                    // to the rebuild branch, where reading fpid throws.
                    if (oldStateIsActive && response.has("fpid") && !oldFpid.equals(response.getString("fpid"))) {
                        // Only the provider sign-in is dropped; the active session itself is left
                        // exactly as it was.
                        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("social_type", accountType.getSocialType());
                            CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
                        }
                        // The extra payload carries platform_id only when the caller sent one, and
                        // bound_id only when the returned fpid is non-empty, for example
                        // {"platform_id":"p1","bound_id":"43"}.
                        JSONObject bindJson = new JSONObject();
                        if (parameters.containsKey("platform_id")) {
                            bindJson.put("platform_id", parameters.get("platform_id"));
                        }
                        String fpid = response.getString("fpid");
                        if (!TextUtils.isEmpty(fpid)) {
                            bindJson.put("bound_id", fpid);
                        }
                        //The fpid exists, but it is different from the old one, which means the account is already bound to another account.
                        CGError error;
                        // Three account types get their own bound-to-other error and every other
                        // type, Twitter included here, gets the generic AccountBoundToOther.
                        switch (accountType) {
                            case Facebook:
                                error = CGError.FacebookAccountBoundToOther;
                                break;
                            case Naver:
                                error = CGError.NaverAccountBoundToOther;
                                break;
                            case Google:
                                error = CGError.GoogleAccountBoundToOther;
                                break;
                            default:
                                error = CGError.AccountBoundToOther;
                                break;

                        }
                        error.setExtra(bindJson.toString());
                        // The conflict path ends with this bind error; no session field changes
                        // and no login callback is made.
                        CGAccountGlobalPresenter.getInstance().onBindAccountError(error);
                    } else {
                        // Login, or a bind that resolved to the same fpid: the session is wiped
                        // and rebuilt, so values from the previous account cannot survive into the
                        // new one.
                        currentSession.clear();
                        currentSession.setAccountType(accountType);
                        String socialType = null;
                        // Social identity fields come from the caller's request parameters, not
                        // from the server reply.
                        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                            currentSession.setSnsId(parameters.get("platform_id"));
                            currentSession.setSnsPlatform(accountType.name());
                            currentSession.setSnsName(parameters.get("platform_name"));
                            currentSession.setSnsAccessToken(parameters.get("access_token"));
                            currentSession.setEmail(parameters.get("platform_email"));
                            socialType = parameters.get("social_type");
                        } else if (accountType.getGroup().equals(CGAccountType.Group.Email)) {
                            // Email accounts keep the address they logged in with, and socialType
                            // becomes "email" for the user update further down.
                            currentSession.setEmail(parameters.get("email"));
                            socialType = "email";
                        } else if (accountType.getGroup().equals(CGAccountType.Group.Express) ||
                                accountType.getGroup().equals(CGAccountType.Group.Platform)) {
                            // For these two groups the contact details come from the reply, and
                            // the email is kept only when it is present, not JSON null and
                            // accepted by LibStringUtil.isEmail.
                            if (response.has("email") && !response.isNull("email")) {
                                String email = response.getString("email");
                                if (LibStringUtil.isEmail(email)) {
                                    currentSession.setEmail(response.getString("email"));
                                }
                            }
                            // The mobile number and csc are taken only when present and non-empty,
                            // so an account without them keeps the values clear() left.
                            if (response.has("mobile") && !TextUtils.isEmpty(response.getString("mobile"))) {
                                currentSession.setMobile(response.getString("mobile"));
                            }
                            if (response.has("csc") && !TextUtils.isEmpty(response.getString("csc"))) {
                                currentSession.setCsc(response.getString("csc"));
                            }
                        } else if (accountType.getGroup().equals(CGAccountType.Group.Mobile)) {
                            // Mobile accounts store the number and csc they sent in the request.
                            currentSession.setMobile(parameters.get("mobile"));
                            currentSession.setCsc(parameters.get("csc"));
                        }
                        // fpid, session_key and session_expire_in are required; getString and
                        // getLong throw when they are missing, after the session has already been
                        // cleared.
                        final String fpid = response.getString("fpid");
                        currentSession.setFpid(fpid);
                        ContextConstantUtils.getCurrentUser().setUid(fpid);
                        currentSession.setSessionKey(response.getString("session_key"));
                        // The expiry is in seconds: 5,000,000 ms becomes 5,000 s, plus a
                        // session_expire_in of 3,600 gives 8,600.
                        currentSession.setExpireOn(System.currentTimeMillis() / 1000  + response.getLong("session_expire_in"));
                        // The state is set before save() so the stored copy is already Active.
                        currentSession.setState(CGSessionBase.State.Active);

                        //Save account email
                        String email = (response.has("email") && !response.isNull("email")) ? response.getString("email") : null;
                        if (email != null) {
                            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "account_email", response.getString("email"));
                        } else {
                            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");
                        }
                        // save() runs only after the state and every field are set, so the stored
                        // session matches the in-memory one.
                        currentSession.save();

                        //Create CGSDKBiSession ID
                        String sessionId = response.optString("bi_session_id");
                        // optString gives an empty string for a missing key, and the literal text
                        // "null" is rejected as well, so only a real value starts a BI session.
                        if (!TextUtils.isEmpty(sessionId) && !sessionId.equals("null")) {
                            try {
                                // createSessionId is private, so it is called through reflection;
                                // a failure is only printed and the log line below reports
                                // whatever id the BI session then holds.
                                ReflectionUtils.invokePrivateStaticMethod("com.caltanix.sdk.bi.CGSDKBiSession", "createSessionId",
                                        new Class[]{String.class}, sessionId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sessionId:" + CGSDKBiSession.getSessionId());
                        }
                        //保存通过服务器返回的最新的，google pgs player_id
                        if (response.has("platform_ids")) {
                            JSONArray platformIds = response.getJSONArray("platform_ids");
                            int size = platformIds.length();
                            for (int i = 0; i < size; i++) {
                                String value = platformIds.getString(i);
                                if (value.contains("google-pgs:")) {
                                    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), String.format("%s_pgs_id", currentSession.getFpid()),
                                            value.replace("google-pgs:", ""));
                                }
                            }
                        }

                        //Update Current User
                        if (response.has("created_ts") && !"0".equals(response.getString("created_ts"))) {
                            ContextConstantUtils.getCurrentUser().update(socialType, currentSession.getSnsId(), currentSession.getEmail(),
                                    response.getString("created_ts"));
                            //保存请求成功的created_ts时间
                            JSONObject timeStampJson = new JSONObject();
                            timeStampJson.put("fpid", currentSession.getFpid());
                            // The server value is in seconds and is stored in milliseconds, so
                            // "1600" becomes 1,600,000.
                            timeStampJson.put("created_ts", Long.parseLong(response.getString("created_ts"), 10) * 1000L);//秒转为毫秒
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("created_ts:" + timeStampJson.toString())
                                    .build());
                            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "created_ts", timeStampJson.toString());
                        }
                        // Kept as a local because the guest-first branch below needs to know
                        // whether the server created the account.
                        final boolean isNewUserFlag;
                        if (response.has("is_new") && response.getBoolean("is_new")) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-login-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("new_user fpid" + fpid)
                                    .build());
                            isNewUserFlag = true;
                            // New-user tracking is reported only when the reply has is_new set to
                            // true; a missing is_new counts as an existing user.
                            CGDataControl.logNewUser(fpid);
                        } else {
                            isNewUserFlag = false;
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-login-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("not new_user fpid" + fpid)
                                    .build());
                        }
                        // Only social logins emit this trace; each optional profile field is
                        // copied when the caller sent it, and social_type is always included.
                        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {

                            JSONObject logSocialUser = new JSONObject();
                            if (parameters.containsKey("pic")) {
                                logSocialUser.put("pic", parameters.get("pic").toString());
                            }
                            if (parameters.containsKey("platform_name")) {
                                logSocialUser.put("name", parameters.get("platform_name").toString());
                            }
                            if (parameters.containsKey("platform_email")) {
                                logSocialUser.put("email", parameters.get("platform_email").toString());
                            }
                            if (parameters.containsKey("gender")) {
                                logSocialUser.put("gender", parameters.get("gender").toString());
                            }
                            logSocialUser.put("social_type", accountType.getSocialType());
                            CGDataControl.traceData("BiKpiDscDataEvent", logSocialUser, 4);

                        }

                        // No active session before the request means this reply completes a login
                        // rather than a bind.
                        if (!oldStateIsActive) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-login-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("login success session:" + currentSession.toJsonString())
                                    .build());
                            // needGuestFirst is reset before branching, so the guest-first flow
                            // runs at most once per time the flag is set.
                            if(CGAccountGlobalPresenter.getInstance().needGuestFirst){
                                CGAccountGlobalPresenter.getInstance().needGuestFirst = false;
                                if(isNewUserFlag){
                                    // For a new user onLoginSuccess is held back: the flag is set
                                    // and a Googlepgs bind is started, and the active-session
                                    // branch below reports the login when that flag is set.
                                    CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback = true;
                                    CGAccountGlobalPresenter.getInstance().bind(CGAccountType.Googlepgs);
                                    // Returning here also skips the cg_code handling at the end of
                                    // this branch.
                                    return;
                                }else{
                                    // An existing user is sent on to the PGS-first login instead,
                                    // again without calling onLoginSuccess here.
                                    CGAccountGlobalPresenter.getInstance().jumpPGSFirst = true;
                                    CGAccountGlobalPresenter.getInstance().loginWithPGSPrior();
                                    return;
                                }
                            }else {
                                CGAccountGlobalPresenter.getInstance().onLoginSuccess(currentSession);
                            }
                        } else {
                            // With the flag set, this bind response finishes a deferred
                            // guest-first login, so the caller gets onLoginSuccess rather than
                            // onBindAccountSuccess.
                            if (CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .methodName("authenticate")
                                        .eTag("account-login-pgs-callback")
                                        .eventParams(accountType.getSocialType())
                                        .currentState("success")
                                        .logs("bindNeedLoginCallback onLoginSuccess:" + currentSession.toJsonString())
                                        .build());
                                CGAccountGlobalPresenter.getInstance().onLoginSuccess(currentSession);
                                // The flag is cleared after the callback so only one response
                                // completes the deferred login; the return skips cg_code handling.
                                CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback = false;
                                return;
                            } else {
                                CGAccountGlobalPresenter.getInstance().onBindAccountSuccess(currentSession);
                            }
                        }
                        //服务器返回 cg_code 时，使用 platform_ids 中的 cgid 自动登录
                        if (response.has("cg_code")) {
                            String cgCode = response.getString("cg_code");
                            JSONArray platformIds = response.getJSONArray("platform_ids");
                            int size = platformIds.length();
                            String cgid = null;
                            for (int i = 0; i < size; i++) {
                                String value = platformIds.getString(i);
                                // Only the first entry with the cgid: prefix is used, for example
                                // cgid:77 gives 77; with no match cgid stays null and is passed on
                                // as null.
                                if (value.contains("cgid:")) {
                                    cgid = value.replace("cgid:", "");
                                    break;
                                }
                            }

                            CGAccountGlobalPresenter.getInstance().onCgidAutoLogin(cgid, cgCode, fpid);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                            .methodName("authenticate")
                            .eTag("account-login-callback")
                            .eventParams(accountType.getSocialType())
                            .logs("onLoginError error ： " + e.getMessage())
                            .build());
                    // The error is routed the same way as a success: to a login error, a deferred
                    // guest-first login, or a bind error.
                    if (!oldStateIsActive) {
                        CGAccountGlobalPresenter.getInstance().onLoginError(CGError.FailedToParseAccountResponse);
                    } else {
                        if (CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                                    .methodName("authenticate")
                                    .eTag("account-login-pgs-callback")
                                    .eventParams(accountType.getSocialType())
                                    .logs("bindNeedLoginCallback onLoginError error ： " + e.getMessage())
                                    .build());
                            CGAccountGlobalPresenter.getInstance().onLoginError(CGError.FailedToParseAccountResponse);
                            // Clearing the flag ends the deferred guest-first login even though it
                            // failed.
                            CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback = false;
                        } else {
                            CGAccountGlobalPresenter.getInstance().onBindAccountError(CGError.FailedToParseAccountResponse);
                        }
                    }
                }
            }

            @Override
            public void onError(final CGError error) {
                // Request failures use the same three-way routing as the success path, based on
                // the state captured before sending.
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("authenticate")
                        .eTag("account-login-callback")
                        .eventParams(accountType.getSocialType())
                        .logs("login error:" + error.toJsonString())
                        .build());
                if (!oldStateIsActive) {
                    CGAccountGlobalPresenter.getInstance().onLoginError(error);
                } else {
                    if (CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                                .methodName("authenticate")
                                .eTag("account-login-pgs-callback")
                                .eventParams(accountType.getSocialType())
                                .logs("bindNeedLoginCallback onLoginError error ： " + error.toJsonString())
                                .build());
                        CGAccountGlobalPresenter.getInstance().onLoginError(error);
                        CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback = false;
                    } else {
                        CGAccountGlobalPresenter.getInstance().onBindAccountError(error);
                    }
                }
                // An invalid platform token on the Google account type also logs out the whole
                // account, after the error callback above has run.
                if (CGError.InvalidPlatformToken.getErrCode() == error.getErrCode() &&
                        CGAccountType.Google.equals(accountType)) {
                    CGAccount.getInstance().logout();
                }
            }
        });
    }

    @Override
    protected void authenticate(final CGAccountType accountType, final Map<String, String> parameters, final CGAccount.tryBind tryBind, final boolean forceLogin) {
        if (currentSession == null) {
            return;
        }
        // Captured before the request so the callback compares against the account that was active
        // when the bind was sent.
        final boolean oldStateIsActive = currentSession.isActive();
        final String oldFpid = currentSession.getFpid();

        try {
            // Same reflective BI lookup as the other overload; a failure is printed and the
            // request goes out without bi_data, and the caller's map is mutated when it succeeds.
            JsonObject biData = (JsonObject) ReflectionUtils.invokeStaticMethod( "com.caltanix.sdk.bi.data.CGBiDataMsg", "getBiProperties", null);
            if (biData != null) {
                parameters.put("bi_data", biData.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("authenticate")
                        .eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType())
                        .currentState("success")
                        .logs("[caltanix] login:" + response.toString())
                        .build());
                try {
                    // Without forceLogin this behaves like a bind: a different fpid on an active
                    // session is reported as bound-to-other, otherwise the response becomes the
                    // current session.
                    if (!forceLogin) {
                        if (oldStateIsActive && response.has("fpid") && !oldFpid.equals(response.getString("fpid"))) {
                            // The provider sign-in is dropped on conflict only when the caller
                            // gave no tryBind callback.
                            if (accountType.getGroup().equals(CGAccountType.Group.Social) && tryBind == null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("social_type", accountType.getSocialType());
                                CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
                            }
                            // Here the error extra is the raw platform_id, or null, instead of the
                            // JSON object the two-argument overload builds.
                            String platformId = null;
                            if (parameters.containsKey("platform_id")) {
                                platformId = parameters.get("platform_id");
                            }
                            String fpid = response.getString("fpid");
                            CGError error;
                            // This mapping adds a Twitter-specific error; all other unlisted types
                            // get AccountBoundToOther.
                            switch (accountType) {
                                case Facebook:
                                    error = CGError.FacebookAccountBoundToOther;
                                    break;
                                case Naver:
                                    error = CGError.NaverAccountBoundToOther;
                                    break;
                                case Google:
                                    error = CGError.GoogleAccountBoundToOther;
                                    break;
                                case Twitter:
                                    error = CGError.TwitterAccountBoundToOther;
                                    break;
                                default:
                                    error = CGError.AccountBoundToOther;
                                    break;
                            }
                            error.setExtra(platformId);
                            // The conflicting fpid is written back into the caller's parameters
                            // map before tryBindError, so the caller can read which account the
                            // platform is bound to.
                            if (fpid != null) {
                                parameters.put("fpid", fpid);
                            } else {
                                parameters.put("fpid", "");
                            }
                            tryBind.tryBindError(error);
                        } else {
                            // The rebuild matches the two-argument overload except that only the
                            // Express group reads contact details from the reply, and a mobile
                            // number is accepted whenever it is present and not JSON null.
                            currentSession.clear();
                            currentSession.setAccountType(accountType);
                            String socialType = null;
                            if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                                currentSession.setSnsId(parameters.get("platform_id"));
                                currentSession.setSnsPlatform(accountType.name());
                                currentSession.setSnsName(parameters.get("platform_name"));
                                currentSession.setSnsAccessToken(parameters.get("access_token"));
                                currentSession.setEmail(parameters.get("platform_email"));
                                socialType = parameters.get("social_type");
                            } else if (accountType.getGroup().equals(CGAccountType.Group.Email)) {
                                currentSession.setEmail(parameters.get("email"));
                                socialType = "email";
                            } else if (accountType.getGroup().equals(CGAccountType.Group.Express)) {
                                if (response.has("email") && !response.isNull("email")) {
                                    String email = response.getString("email");
                                    if (LibStringUtil.isEmail(email)) {
                                        currentSession.setEmail(response.getString("email"));
                                    }
                                }
                                if (response.has("mobile") && !response.isNull("mobile")) {
                                    currentSession.setMobile(response.getString("mobile"));
                                }
                                if (response.has("csc") && !TextUtils.isEmpty(response.getString("csc"))) {
                                    currentSession.setCsc(response.getString("csc"));
                                }
                            } else if (accountType.getGroup().equals(CGAccountType.Group.Mobile)) {
                                currentSession.setMobile(parameters.get("mobile"));
                                currentSession.setCsc(parameters.get("csc"));
                            }
                            // Missing fpid, session_key or session_expire_in throw here after
                            // clear(), and the catch reports FailedToParseAccountResponse through
                            // tryBind.
                            String fpid = response.getString("fpid");
                            currentSession.setFpid(fpid);
                            ContextConstantUtils.getCurrentUser().setUid(fpid);
                            currentSession.setSessionKey(response.getString("session_key"));
                            // The expiry uses the same seconds arithmetic as the login path: the
                            // current time in whole seconds plus session_expire_in.
                            currentSession.setExpireOn(System.currentTimeMillis() / 1000  + response.getLong("session_expire_in"));
                            currentSession.setState(CGSessionBase.State.Active);

                            //Save account email
                            String email = (response.has("email") && !response.isNull("email")) ? response.getString("email") : null;
                            if (email != null) {
                                LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "account_email", response.getString("email"));
                            } else {
                                LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");
                            }
                            currentSession.save();

                            //Create CGSDKBiSession ID
                            String sessionId = response.optString("bi_session_id");
                            // The same empty-string and "null" filtering decides whether a BI
                            // session id is created.
                            if (!TextUtils.isEmpty(sessionId) && !sessionId.equals("null")) {
                                try {
                                    ReflectionUtils.invokePrivateStaticMethod("com.caltanix.sdk.bi.CGSDKBiSession",
                                            "createSessionId", new Class[] {String.class}, sessionId);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sessionId:" + CGSDKBiSession.getSessionId());
                            }
                            //Update Current User
                            if (response.has("created_ts") && !"0".equals(response.getString("created_ts"))) {
                                ContextConstantUtils.getCurrentUser().update(socialType, currentSession.getSnsId(), currentSession.getEmail(),
                                        response.getString("created_ts"));
                                //保存请求成功的created_ts时间
                                JSONObject timeStampJson = new JSONObject();
                                timeStampJson.put("fpid", currentSession.getFpid());
                                timeStampJson.put("created_ts", Long.parseLong(response.getString("created_ts"), 10) * 1000L);//秒转为毫秒
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                        .logLevel(CGLog.LogLevel.d)
                                        .logs("created_ts:" + timeStampJson.toString())
                                        .build());
                                LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "created_ts", timeStampJson.toString());
                            }
                            // New users are reported, but nothing further depends on is_new in
                            // this overload.
                            if (response.has("is_new") && response.getBoolean("is_new")) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .methodName("authenticate")
                                        .eTag("account-bind-callback")
                                        .eventParams(accountType.getSocialType())
                                        .currentState("success")
                                        .logs("new_user fpid :" + fpid)
                                        .build());
                                CGDataControl.logNewUser(fpid);
                            } else {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .methodName("authenticate")
                                        .eTag("account-bind-callback")
                                        .eventParams(accountType.getSocialType())
                                        .currentState("success")
                                        .logs("not new_user fpid :" + fpid)
                                        .build());
                            }
                            // Social binds emit the same profile trace as social logins, with
                            // social_type always present.
                            if (accountType.getGroup().equals(CGAccountType.Group.Social)) {

                                JSONObject logSocialUser = new JSONObject();
                                if (parameters.containsKey("pic")) {
                                    logSocialUser.put("pic", parameters.get("pic").toString());
                                }
                                if (parameters.containsKey("platform_name")) {
                                    logSocialUser.put("name", parameters.get("platform_name").toString());
                                }
                                if (parameters.containsKey("platform_email")) {
                                    logSocialUser.put("email", parameters.get("platform_email").toString());
                                }
                                if (parameters.containsKey("gender")) {
                                    logSocialUser.put("gender", parameters.get("gender").toString());
                                }
                                logSocialUser.put("social_type", accountType.getSocialType());
                                CGDataControl.traceData("BiKpiDscDataEvent", logSocialUser, 4);

                            }
                            // Success is reported before the cg_code check, so the caller is
                            // notified even if the cgid auto-login step then fails to parse.
                            tryBind.tryBindSuccess(currentSession);
                            //服务器返回 cg_code 时，使用 platform_ids 中的 cgid 自动登录
                            if (response.has("cg_code")) {
                                String cgCode = response.getString("cg_code");
                                JSONArray platformIds = response.getJSONArray("platform_ids");
                                int size = platformIds.length();
                                String cgid = null;
                                for (int i = 0; i < size; i++) {
                                    String value = platformIds.getString(i);
                                    if (value.contains("cgid:")) {
                                        cgid = value.replace("cgid:", "");
                                        break;
                                    }
                                }

                                CGAccountGlobalPresenter.getInstance().onCgidAutoLogin(cgid, cgCode, fpid);
                            } else if (!CGAccountType.Cgid.equals(accountType)) {
                                //清除缓存中的cgid相关信息
                                CGIdHelper.getInstance().clearLocalCGidInfo();
                            }
                        }
                    } else {
                        // forceLogin skips the conflict check entirely: the current user is reset
                        // and a logout is reported before the session is rebuilt for the returned
                        // fpid, even if it differs from the old one.
                        if (ContextConstantUtils.getCurrentUser() != null) {
                            ContextConstantUtils.getCurrentUser().reset();
                        }
                        CGDataControl.logUserLogout();
                        // From here on the rebuild repeats the non-forced branch, so changes to
                        // how fields are stored must be made in each of these copies.
                        currentSession.clear();
                        currentSession.setAccountType(accountType);
                        String socialType = null;
                        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                            currentSession.setSnsId(parameters.get("platform_id"));
                            currentSession.setSnsPlatform(accountType.name());
                            currentSession.setSnsName(parameters.get("platform_name"));
                            currentSession.setSnsAccessToken(parameters.get("access_token"));
                            currentSession.setEmail(parameters.get("platform_email"));
                            socialType = parameters.get("social_type");
                        } else if (accountType.getGroup().equals(CGAccountType.Group.Email)) {
                            currentSession.setEmail(parameters.get("email"));
                            socialType = "email";
                        } else if (accountType.getGroup().equals(CGAccountType.Group.Express)) {
                            if (response.has("email") && !response.isNull("email")) {
                                String email = response.getString("email");
                                if (LibStringUtil.isEmail(email)) {
                                    currentSession.setEmail(response.getString("email"));
                                }
                            }
                            if (response.has("mobile") && !response.isNull("mobile")) {
                                currentSession.setMobile(response.getString("mobile"));
                            }
                            if (response.has("csc") && !TextUtils.isEmpty(response.getString("csc"))) {
                                currentSession.setCsc(response.getString("csc"));
                            }
                        } else if (accountType.getGroup().equals(CGAccountType.Group.Mobile)) {
                            currentSession.setMobile(parameters.get("mobile"));
                            currentSession.setCsc(parameters.get("csc"));
                        }
                        // Reading the required fields can throw after the current user was reset
                        // and the session cleared, leaving neither the old nor the new account in
                        // place when the catch runs.
                        String fpid = response.getString("fpid");
                        currentSession.setFpid(fpid);
                        ContextConstantUtils.getCurrentUser().setUid(fpid);
                        currentSession.setSessionKey(response.getString("session_key"));
                        currentSession.setExpireOn(System.currentTimeMillis() / 1000  + response.getLong("session_expire_in"));
                        currentSession.setState(CGSessionBase.State.Active);
                        String email = (response.has("email") && !response.isNull("email")) ? response.getString("email") : null;
                        if (email != null) {
                            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "account_email", response.getString("email"));
                        } else {
                            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");
                        }
                        // The session is saved after the account_email entry is updated and before
                        // the BI session and user update, matching the other branches.
                        currentSession.save();

                        //Create CGSDKBiSession ID
                        String sessionId = response.optString("bi_session_id");
                        if (!TextUtils.isEmpty(sessionId) && !sessionId.equals("null")) {
                            try {
                                ReflectionUtils.invokePrivateStaticMethod("com.caltanix.sdk.bi.CGSDKBiSession",
                                        "createSessionId", new Class[] {String.class}, sessionId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sessionId:" + CGSDKBiSession.getSessionId());
                        }
                        //Update Current User
                        if (response.has("created_ts") && !"0".equals(response.getString("created_ts"))) {
                            ContextConstantUtils.getCurrentUser().update(socialType, currentSession.getSnsId(), currentSession.getEmail(),
                                    response.getString("created_ts"));
                            //保存请求成功的created_ts时间
                            JSONObject timeStampJson = new JSONObject();
                            timeStampJson.put("fpid", currentSession.getFpid());
                            timeStampJson.put("created_ts", Long.parseLong(response.getString("created_ts"), 10) * 1000L);//秒转为毫秒
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("created_ts:" + timeStampJson.toString())
                                    .build());
                            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "created_ts", timeStampJson.toString());
                        }
                        // As in the non-forced branch, a missing is_new counts as an existing
                        // user.
                        if (response.has("is_new") && response.getBoolean("is_new")) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-bind-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("new_user fpid :" + fpid)
                                    .build());
                            CGDataControl.logNewUser(fpid);
                        } else {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-bind-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("not new_user fpid :" + fpid)
                                    .build());
                        }
                        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {

                            JSONObject logSocialUser = new JSONObject();
                            if (parameters.containsKey("pic")) {
                                logSocialUser.put("pic", parameters.get("pic").toString());
                            }
                            if (parameters.containsKey("platform_name")) {
                                logSocialUser.put("name", parameters.get("platform_name").toString());
                            }
                            if (parameters.containsKey("platform_email")) {
                                logSocialUser.put("email", parameters.get("platform_email").toString());
                            }
                            if (parameters.containsKey("gender")) {
                                logSocialUser.put("gender", parameters.get("gender").toString());
                            }
                            logSocialUser.put("social_type", accountType.getSocialType());
                            CGDataControl.traceData("BiKpiDscDataEvent", logSocialUser, 4);

                        }
                        // The forced login is reported through the same tryBindSuccess callback as
                        // a normal bind.
                        tryBind.tryBindSuccess(currentSession);
                        //服务器返回 cg_code 时，使用 platform_ids 中的 cgid 自动登录
                        if (response.has("cg_code")) {
                            String cgCode = response.getString("cg_code");
                            JSONArray platformIds = response.getJSONArray("platform_ids");
                            int size = platformIds.length();
                            String cgid = null;
                            for (int i = 0; i < size; i++) {
                                String value = platformIds.getString(i);
                                if (value.contains("cgid:")) {
                                    cgid = value.replace("cgid:", "");
                                    break;
                                }
                            }
                            CGAccountGlobalPresenter.getInstance().onCgidAutoLogin(cgid, cgCode, fpid);
                        } else if (!CGAccountType.Cgid.equals(accountType)) {
                            //清除缓存中的cgid相关信息
                            CGIdHelper.getInstance().clearLocalCGidInfo();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("authenticate")
                            .eTag("account-bind-callback")
                            .eventParams(accountType.getSocialType())
                            .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                            .logs("onLoginError error  =" + e.getMessage())
                            .build());
                    // Parse failures are reported to tryBind only; the global presenter is not
                    // told here.
                    tryBind.tryBindError(CGError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(final CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("authenticate")
                        .eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType())
                        .errorCode(error.getErrCode())
                        .logs("login error:" + error.toJsonString())
                        .build());
                // The caller is notified first; the global logout below follows only for an
                // invalid token on the Google account type.
                tryBind.tryBindError(error);
                if (CGError.InvalidPlatformToken.getErrCode() == error.getErrCode() &&
                        CGAccountType.Google.equals(accountType)) {
                    // This overload logs out through the global presenter, whereas the
                    // two-argument overload calls CGAccount's logout.
                    CGAccountGlobalPresenter.getInstance().logout();
                }
            }
        });
    }

    @Override
    protected void socialUserInfoUpdate(JSONObject user) {
        // Without a session there is no social id to match the update against.
        if (currentSession == null) {
            return;
        }
        CGAccountType accountType = currentSession.getAccountType();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("login")
                .eTag("account-login-callback")
                .eventParams(accountType.getSocialType())
                .currentState("success")
                .logs("Social Login Success user.toJson = " + user.toString())
                .build());
        try {
            // The update applies only to the signed-in social identity: the platform and uid are
            // joined as platform:uid, for example p and 123 give p:123, and must equal the stored
            // snsId.
            if (!String.format("%s:%s", accountType.getSocialPlatform(), user.getString("uid"))
                    .equals(currentSession.getSnsId())) {
                return;
            }
            // Email and name are optional and each is copied only when present; they change only
            // the in-memory session, since save() is not called here.
            if (user.has("email")) {
                currentSession.setEmail(user.getString("email"));
            }
            if (user.has("name")) {
                currentSession.setSnsName(user.getString("name"));
            }
        } catch (JSONException e) {
            // A reply without a uid lands here and is only logged; the session is left unchanged.
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("login")
                    .eTag("account-login-callback")
                    .eventParams(accountType.getSocialType())
                    .errorCode(CGError.ErrorUnspecific.getErrCode())
                    .logs("Social Login error ： " + e.getMessage())
                    .build());
        }
    }

    @Override
    protected void updateGooglePGS(String playerId, String name, String email) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("login")
                .eTag("account-login-callback")
                .errorCode(CGError.ErrorUnspecific.getErrCode())
                .logs("Social updateGooglePGS  playerId： "+ playerId)
                .build());
        // Null or empty name and email are sent as empty strings, so the request always carries
        // both keys.
        Map<String , String> params = new HashMap<>();
        params.put("method", "bindGooglePgs");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("player_id", playerId);
        params.put("platform_name",  TextUtils.isEmpty(name) ? "" : name);
        params.put("platform_email",TextUtils.isEmpty(email) ? "" : email);
        // The fpid is read from CGLoginSession's instance directly rather than the static field,
        // and there is no session null guard in this method.
        params.put("fpid",CGLoginSession.getInstance().getFpid());

        // Built once before sending so both callbacks log the same request values.
        final JSONObject requestJson = new JSONObject(params);
        // Neither callback touches the session or notifies the global presenter; the outcome of
        // this PGS bind is only logged.
        RequestHelper.request(params, new RequestHelper.OnRequestListener(){
            @Override
            public void onSuccess(JSONObject response) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("login")
                        .eTag("account-login-callback")
                        .eventParams(requestJson.toString())
                        .logs("Social updateGooglePGS  onSuccess： "+ response.toString())
                        .build());
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("login")
                        .eTag("account-login-callback")
                        .eventParams(requestJson.toString())
                        .errorCode(CGError.ErrorUnspecific.getErrCode())
                        .logs("Social updateGooglePGS  onError： "+ error.toJsonString())
                        .build());
            }
        });
    }
}
