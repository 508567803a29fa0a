/*
 * Wraps Google Sign-In behind the shared social-helper interface through one eagerly created
 * static instance. initialize checks Play services, reads the config JSON, builds sign-in options
 * that request an ID token, a server auth code and email, and tries to restore a cached or
 * silently signed-in account. login reuses a cached account, then tries silentSignIn, and only
 * then launches the interactive sign-in screen, whose result comes back through onActivityResult
 * with RC_GET_TOKEN. Every success path ends in handleSignInResult, which turns the account into
 * SocialUser JSON for the callback. mAccount is the shared state that isUserLoggedIn reads and
 * logout clears.
 */
package com.caltanix.sdk.social.google;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import org.json.JSONObject;

public class CGGoogleHelper extends BaseSocialHelper {

    private static final String LOG_TAG = CGGoogleHelper.class.getSimpleName();
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.8.0", 0);
    private static final CGGoogleHelper instance = new CGGoogleHelper();
    /**
     * Request code for the interactive sign-in activity; onActivityResult ignores results carrying
     * any other code.
     */
    private static final int RC_GET_TOKEN = 9002;
    private static final String SOCIAL_MODULE = "social";

    private GoogleSignInOptions signInOptions = null;
    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInAccount mAccount;
    private String clientId;
    /**
     * Kept in a field because the interactive result arrives later in onActivityResult. Each login
     * call overwrites it.
     */
    private CGCallback loginCallback;
    /**
     * Set from the config but read only to choose the wording of a log line in initialize.
     */
    private boolean isUseGoogleSignIn = false;
    /**
     * Records whether the last cached or silent sign-in attempt produced an account; logout resets
     * it only when signOut succeeds.
     */
    private boolean mCanSilentLogin = false;

    public static CGGoogleHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject configData) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        // The version log above still runs on repeated calls, but once initialized the rest of the
        // setup is skipped.
        if (isHelperInitialized()) {
            return;
        }
        // The config is stored before the Play services check, so it is kept even when
        // initialization stops there.
        helperConfig = configData;

        final int ret =  GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(ContextConstantUtils.getCurrentActivity());
        // Leaving helperInitialized false makes a later login fail at once with
        // GoogleSignInModeUnInit.
        if (ret != ConnectionResult.SUCCESS) {
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                    .methodName("initialize").eTag("social-init")
                    .errorCode(CGError.DeviceUnSupportGoogleService.getErrCode())
                    .logs(CGError.DeviceUnSupportGoogleService.toJsonString()).build());
            helperInitialized = false;
            return;
        }

        // The flag is optional and stays false when absent. client_id is required: getString
        // throws a JSONException if it is missing, and initialize ends without setting
        // helperInitialized.
        if (configData.has("is_use_google_signin")) {
            isUseGoogleSignIn = configData.getBoolean("is_use_google_signin");
        }
        // The same client ID is used as the server client for both the auth code and the ID token
        // below. validateServerClientID only logs a mismatch and never stops initialization.
        clientId = configData.getString("client_id");

        // Configure sign-in to request the user's ID, email address, and basic profile. ID and
        // basic profile are included in DEFAULT_SIGN_IN.
        validateServerClientID(clientId);

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d).logs(String.format("Google login type:%s",
                        isUseGoogleSignIn?"google signin":"google game sigin")).build());
        // The true argument asks Google to force a code that can be exchanged for a refresh token.
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(clientId, true)
                .requestIdToken(clientId)
                .requestEmail();
        signInOptions = gsoBuilder.build();

        // Build a GoogleSignInClient with the options specified by signInOptions.
        mGoogleSignInClient = GoogleSignIn.getClient(ContextConstantUtils.getCurrentActivity(), signInOptions);

        // With a cached account, the helper is ready at once. Otherwise signInSilently may fill
        // mAccount asynchronously after helperInitialized is already set true below.
        mAccount = GoogleSignIn.getLastSignedInAccount(ContextConstantUtils.getCurrentActivity());
        if(mAccount != null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d).logs("cansilentSignIn: yes").build());
            mCanSilentLogin = true;
        } else {
            signInSilently(ContextConstantUtils.getCurrentActivity());
        }
        helperInitialized = true;
    }

    @Override
    public void login(final CGCallback callback) {

        // Stored before the init check, so the error is delivered through the same callback.
        loginCallback = callback;
        if (!isHelperInitialized()) {
            loginCallback.onError(CGError.GoogleSignInModeUnInit);
            return;
        }
        // isUserLoggedIn only checks the field, so the account is read again from Google. If
        // Google no longer has one, control falls through to the silent sign-in below.
        if (isUserLoggedIn()) {
            mAccount = GoogleSignIn.getLastSignedInAccount(ContextConstantUtils.getCurrentActivity());
            if(mAccount != null) {
                handleSignInResult(loginCallback);
                return;
            }
        }
        // Unlike signInSilently and logout, this listener is not bound to an activity.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d).logs("silentSignIn: success").build());
                    mCanSilentLogin = true;
                    mAccount = task.getResult();

                    handleSignInResult(loginCallback);
                } else {
                    mCanSilentLogin = false;
                    // Silent sign-in failed, so the user is shown the sign-in screen. The callback
                    // is answered later from onActivityResult.
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    ContextConstantUtils.getCurrentActivity().startActivityForResult(signInIntent, RC_GET_TOKEN);
                }
            }
        });
    }

    /**
     * Refreshes user data without storing the callback and without ever starting a sign-in UI.
     * Either missing-account case reports UserNotLoggedIn.
     */
    @Override
    public void userUpdate(final CGCallback callback) {

        if (isUserLoggedIn()) {
            mAccount = GoogleSignIn.getLastSignedInAccount(ContextConstantUtils.getCurrentActivity());
            if (mAccount != null) {
                handleSignInResult(callback);
            } else {
                callback.onError(CGError.UserNotLoggedIn);
            }
        } else {
            callback.onError(CGError.UserNotLoggedIn);
        }
    }

    @Override
    public void logout() {
        if (mGoogleSignInClient != null) {
            // Cleared before signOut completes, so isUserLoggedIn returns false immediately even
            // if the sign-out later fails.
            mAccount = null;
            mGoogleSignInClient.signOut().addOnCompleteListener(ContextConstantUtils.getCurrentActivity(),
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            boolean isSuccess = task.isSuccessful();
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d).logs("signOut(): " + (isSuccess ? "success" : "failed")).build());
                            if (isSuccess) {
                                mCanSilentLogin = false;
                            }
                        }
                    });
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d).logs("Google SignIn logout fail").build());
        }
    }

    @Override
    public boolean isUserLoggedIn() {
        if (mAccount == null) {
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // getResult(ApiException.class) throws when sign-in did not produce an account.
        if (requestCode == RC_GET_TOKEN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                mAccount = task.getResult(ApiException.class);
                handleSignInResult(loginCallback);
            } catch (ApiException e) {
                e.printStackTrace();
                // Every ApiException is reported as GoogleSignInUserCancel. The actual status code
                // only appears in the log.
                if (loginCallback != null) {
                    loginCallback.onError(CGError.GoogleSignInUserCancel);
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE)
                        .logLevel(CGLog.LogLevel.d).methodName("onActivityResult").eTag("social-login")
                        .eventParams("google").errorCode(e.getStatusCode())
                        .logs(String.format("google signInResult:signInResult:failed msg=%s", e.getMessage())).build());
            }
        }
    }

    @Override
    public String getPlatformName() {
        // The same "google" string is used as the eventParams value in this helper's login logs.
        return "google";
    }

    /**
     * When the last account already grants every requested scope, it is adopted synchronously.
     * Otherwise an activity-bound silentSignIn updates mAccount when it completes, and no callback
     * is notified either way.
     */
    private void signInSilently(final Activity activity) {
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        if (GoogleSignIn.hasPermissions(
                lastSignedInAccount,
                signInOptions.getScopeArray())) {
            this.mAccount = lastSignedInAccount;
            mCanSilentLogin = true;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d).logs("hasPermissions: yes").build());
        } else {
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(activity,
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                            if (task.isSuccessful()) {
                                mCanSilentLogin = true;
                                mAccount = task.getResult();
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE)
                                        .logLevel(CGLog.LogLevel.d).logs("mCanSilentLogin: yes").build());
                            } else {
                                mCanSilentLogin = false;
                                // On failure the task's exception is printed and added to the log
                                // message.
                                task.getException().printStackTrace();
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE)
                                        .logLevel(CGLog.LogLevel.d).logs("mCanSilentLogin: no" + task.getException().toString()).build());
                            }
                        }
                    });
        }
    }

    private void handleSignInResult(CGCallback callback ) {

        // A null field means no sign-in path produced an account, so this is reported as
        // LoginFailed.
        if (mAccount == null) {
            callback.onError(CGError.LoginFailed);
            return;
        }
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        // The field is replaced with Google's last signed-in account, so the ID, token and auth
        // code below come from that object rather than from the account handed in.
        mAccount = GoogleSignIn.getLastSignedInAccount(currentActivity);
        if(mAccount == null) {
            mAccount = GoogleSignIn.getLastSignedInAccount(currentActivity);
        }
        // A missing account at this point is reported as a cancel, with the extra text telling it
        // apart from a real cancel.
        if(mAccount == null) {
            CGError err = CGError.GoogleSignInUserCancel.copy();
            err.setExtra("mAccount equal null");
            callback.onError(err);
            return;
        }

        String uid = mAccount.getId();
        String name = mAccount.getDisplayName();
        String email = mAccount.getEmail();
        Uri picUri = mAccount.getPhotoUrl();
        String idToken = mAccount.getIdToken();
        HashMap<String, Object> extraData = new HashMap<>();
        // The auth code is present only when the sign-in requested it, so the extra data may stay
        // empty.
        String authCode = mAccount.getServerAuthCode();
        if (!TextUtils.isEmpty(authCode)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d).logs("display name:" + name + " authCode: present").build());
            extraData.put("auth_code", authCode);
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d).logs("display name:" + name).build());
        // The photo URI becomes a string or null. The fourth constructor argument is always null
        // here.
        SocialUser user = new SocialUser(uid, picUri != null ? picUri.toString() : null, name, null, email, idToken);
        // Extra params are attached only when an auth code was found. Without one, setExtraParams
        // is never called.
        if (extraData.size() > 0) user.setExtraParams(extraData);

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).methodName("handleSignInResult")
                .eTag("social-login").eventParams("google").currentState("success")
                .logs("Google Plus Login Success").build());
        // The callback receives the user's JSON form, not the SocialUser object.
        callback.onSuccess(user.toJson());
    }

    private void validateServerClientID(String serverClientId) {
        // Trimming affects only this local copy; the clientId field passed to the builder keeps
        // any whitespace. For example, "my-app.apps.googleusercontent.com " passes the check,
        // while "my-app" logs the warning.
        serverClientId = serverClientId.trim();
        String suffix = ".apps.googleusercontent.com";
        if (!serverClientId.endsWith(suffix)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d).logs("Invalid server client ID in strings.xml, must end with .apps.googleusercontent.com").build());
        }
    }
}
