package com.caltanix.sdk.account;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.vipmall.AuthorizeVipMallUserBean;
import com.caltanix.sdk.account.vipmall.CGVipMallManager;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class include method &amp; listener related to account.
 * <p>
 * Every call is forwarded to the region-specific account presenter.
 *
 * Note: Before you can use this class, you need to complete the configuration of account module.
 */
public class CGAccount extends BaseModule {

    private static final String LOG_TAG = CGAccount.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so the constructor runs on first access to CGAccount.
     * ContextConstantUtils.IS_CHINA must already hold its final value by then, or the wrong
     * presenter is picked for the whole process.
     */
    private static final CGAccount instance = new CGAccount();
    private static final String MODULE_TAG = "ACCOUNT";
    /**
     * Appends a zero sub-build to the module version, giving "7.0.43.0.0" in the initialize log.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.43.0", 0);

    private Delegate delegate;
    public CGAccountInterface cgAccountInterface;

    /**  Login parameter, the value is {@value}. */
    public static final String LOGIN_PARAMS = "login_params";

    /**
     * These string codes are the values expected for the smsType argument of sendSmsCode.
     */
    public static final String SEND_SMS_CODE_TYPE_UNREGISTERED = "0"; // Sends an SMS verification code to an unregistered mobile number
    public static final String SEND_SMS_CODE_TYPE_REGISTERED = "1"; // Sends an SMS verification code to a registered mobile number


    /**
     * Gets an instance of CGAccount
     *
     * @return instance of CGAccount
     */
    public static CGAccount getInstance() {
        return instance;
    }

    /**
     * Private, so the only instance is the eager singleton.
     */
    private CGAccount() {
        // The presenter is chosen by region and loaded reflectively
        String presenterClassName = ContextConstantUtils.IS_CHINA ? "com.caltanix.sdk.account.cn.CGAccountCNPresenter"
                : "com.caltanix.sdk.account.CGAccountGlobalPresenter";
        // The loaded class must implement CGAccountInterface, or this cast throws
        // ClassCastException while the singleton is being built. If the reflective call returns
        // null, every forwarding method below only logs an error and does nothing.
        cgAccountInterface = (CGAccountInterface) ReflectionUtils.invokeStaticMethod(presenterClassName, "getInstance", null);
    }

    @Override
    public void initialize(JSONObject moduleConfig) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        // The config is stored and handed to the presenter before the module is marked
        // initialized. If the presenter's initialize throws, moduleInitialized stays false.
        this.moduleConfig = moduleConfig;
        // Unlike the other methods, this call has no null check. With no presenter loaded,
        // initialize throws NullPointerException and the module is never marked initialized.
        cgAccountInterface.initialize(moduleConfig);
        moduleInitialized = true;
    }

    /**
     * Sets the delegate for this instance to receive events.
     *
     * @param delegate used to receive events
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void setDelegate(Delegate delegate) {
        // The delegate is kept here even when no presenter exists, but events only reach it
        // through the presenter.
        this.delegate = delegate;
        if (null != cgAccountInterface) {
            cgAccountInterface.setDelegate(delegate);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: setDelegate(Delegate delegate)").build());
        }
    }

    /**
     * Check if the current CGID need to bind social information. If yes, redirect to the social
     * information binding page.
     *
     * @param isCallback true to report the result to Delegate.onBindSocialInfo, false to open the
     *                   binding page when it is needed.
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void bindSocialInfo(final boolean isCallback) {
        if (null != cgAccountInterface) {
            cgAccountInterface.bindSocialInfo(isCallback);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindSocialInfo(final boolean isCallback)").build());
        }
    }

    /**
     * Starts the default login flow into the CGID server.
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void login() {
        if (null != cgAccountInterface) {
            cgAccountInterface.login();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: login()").build());
        }
    }

    /**
     * Starts a login flow into a CGID server with the given account type.
     *
     * @param accountType account type
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void login(final CGAccountType accountType) {
        // accountType.name() is read before any check, so a null accountType throws
        // NullPointerException here and nothing is forwarded.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("login(CGAccountType accountType)")
                .logs("Login:" + accountType.name()).build());
        if (null != cgAccountInterface) {
            cgAccountInterface.login(accountType);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: login(final CGAccountType accountType)").build());
        }
    }

    public void loginWithPGSPrior() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("loginWithPGSPrior")
                .logs("start").build());

        if (null != cgAccountInterface) {
            cgAccountInterface.loginWithPGSPrior();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: loginWithPGSPrior()").build());
        }
    }

    /**
     * Mobile phone number logs in CGID server.
     *
     * @param mobilePhoneNumber mobile phone number.
     * @param mobileCountryCode country code.
     * @param password account password.
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void loginMobile(String mobilePhoneNumber, String mobileCountryCode, String password) {
        if (null != cgAccountInterface) {
            cgAccountInterface.loginMobile(mobilePhoneNumber, mobileCountryCode, password);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: loginMobile(String phoneNumber, String csc, String password)").build());
        }
    }

    /**
     * Starts a login flow into a CGID server with developer parameters.
     *
     * @param accountType account type
     * @param parameters  developer parameters
     */

    public void login(final CGAccountType accountType, Map<String, String> parameters) {
        if (null != cgAccountInterface) {
            cgAccountInterface.login(accountType, parameters);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:login(final CGAccountType accountType, Map<String, String> parameters) ").build());
        }
    }

    /**
     * Registers a new CGID account via an email.
     *
     * @param email    email
     * @param password password
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void register(String email, String password) {
        if (null != cgAccountInterface) {
            cgAccountInterface.register(email, password);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:register(String email, String password)").build());
        }
    }

    /**
     * Registers a new CGID account via a mobile.
     *
     * @param mobileLoginBean account data
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void registerMobile(MobileLoginBean mobileLoginBean) {
        if (null != cgAccountInterface) {
            cgAccountInterface.registerMobile(mobileLoginBean);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:registerMobile(final MobileLoginBean mobileLoginBean)").build());
        }
    }

    /**
     * Creates a guest account without registering.
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void createNewExpressAccount() {
        if (null != cgAccountInterface) {
            cgAccountInterface.createNewExpressAccount();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:createNewExpressAccount()").build());
        }
    }

    /**
     * Clears the logged-in account session.
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void logout() {
        if (null != cgAccountInterface) {
            cgAccountInterface.logout();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:logout()").build());
        }
    }

    /**
     * Binds an experience account to a social account.
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void bind() {
        if (null != cgAccountInterface) {
            cgAccountInterface.bind();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bind() ").build());
        }
    }

    /**
     * Binds an experience account to a social account of the given type.
     *
     * @param accountType account type to bind.
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void bind(final CGAccountType accountType) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("bind")
                .logs("bind start").build());
        if (null != cgAccountInterface) {
            cgAccountInterface.bind(accountType);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bind(CGAccountType accountType) ").build());
        }
    }

    /**
     * The guest account name is bound to the mobile account.
     *
     * @param mobileLoginBean account data
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void bindMobile(MobileLoginBean mobileLoginBean) {
        if (null != cgAccountInterface) {
            cgAccountInterface.bindMobile(mobileLoginBean);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindMobile(final MobileLoginBean bean)").build());
        }
    }

    /**
     * Binds an experience account to a social account with developer parameters.
     *
     * @param accountType account type
     * @param parameters  developer parameters
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void bind(final CGAccountType accountType, Map<String, String> parameters) {
        if (null != cgAccountInterface) {
            cgAccountInterface.bind(accountType, parameters);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindMobile(final CGAccountType accountType, Map<String, String> parameters)").build());
        }
    }

    /**
     * Tries to bind the given account type, otherwise logs in with it.
     *
     * @param accountType account type
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void tryBindElseLogin(CGAccountType accountType) {
        // As in login(CGAccountType), a null accountType throws at this log line before the
        // presenter is reached.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("tryBindElseLogin")
                .logs("tryBindElseLogin:" + accountType.name()).build());
        if (null != cgAccountInterface) {
            cgAccountInterface.tryBindElseLogin(accountType);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: tryBindElseLogin(final CGAccountType accountType)").build());
        }
    }

    /**
     * Binding or logging accounts using user cgid data.
     *
     * @param uid         user id
     * @param accessToken access token
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void tryBindElseLoginCgid(String uid, String accessToken) {
        if (null != cgAccountInterface) {
            cgAccountInterface.tryBindElseLoginCgid(uid, accessToken);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: tryBindElseLoginCgid(String uid, String accessToken)").build());
        }
    }

    /**
     * Bind or login to a social account after the user confirms.
     *
     * @param accountType account type
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void bindOrLoginWithConfirm(CGAccountType accountType) {
        if (null != cgAccountInterface) {
            cgAccountInterface.bindOrLoginWithConfirm(accountType);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindOrLoginWithConfirm(final CGAccountType accountType)").build());
        }
    }

    /**
     * Sends an SMS verification code to the mobile phone number
     * to verify the ownership of the mobile phone number.
     *
     * @param mobilePhoneNumber mobile phone number.
     * @param mobileCountryCode country code.
     * @param smsType           Sends a registered or unregistered type of SMS verification code.
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void sendSmsCode(String mobilePhoneNumber, String mobileCountryCode, String smsType) {
        if (null != cgAccountInterface) {
            cgAccountInterface.sendSmsCode(mobilePhoneNumber, mobileCountryCode, smsType);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: sendSmsCode(phoneNumber,csc,type)").build());
        }
    }

    /**
     * Requests the supported country calling codes.
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void countryCallingCode() {
        if (null != cgAccountInterface) {
            cgAccountInterface.countryCallingCode();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: countryCallingCode()").build());
        }
    }

    /**
     * Resets the password of an email account.
     *
     * @param email email
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void resetPassword(String email) {
        if (null != cgAccountInterface) {
            cgAccountInterface.resetPassword(email);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: changePassword(oldPassword,newPassword)").build());
        }
    }

    /**
     * Resets the password of a mobile account.
     *
     * @param mobileLoginBean account data
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void resetMobilePassword(MobileLoginBean mobileLoginBean) {
        if (null != cgAccountInterface) {
            cgAccountInterface.resetMobilePassword(mobileLoginBean);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: resetMobilePassword(mobileLoginBean)").build());
        }
    }

    /**
     * Opens user profile screen.
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void showUserCenter() {
        if (null != cgAccountInterface) {
            cgAccountInterface.showUserCenter();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: showUserCenter()").build());
        }
    }

    /**
     * Returns whether user logged in successfully.
     *
     * @return success and failure
     */
    public boolean isUserLoggedIn() {
        if (null != cgAccountInterface) {
            return cgAccountInterface.isUserLoggedIn();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: isUserLoggedIn()").build());
            // With no presenter, callers always see "not logged in".
            return false;
        }
    }

    /**
     * Returns the current session of logged in account.
     *
     * @return session
     */
    public CGSessionBase getSession() {
        if (null != cgAccountInterface) {
            return cgAccountInterface.getSession();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: getSession()").build());
            // With no presenter this returns null, so callers must handle a null session.
            return null;
        }
    }

    @Override
    public void onStart() {
        if (null != cgAccountInterface) {
            cgAccountInterface.onStart();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onStart()").build());
        }
    }

    @Override
    public void onResume() {
        if (null != cgAccountInterface) {
            cgAccountInterface.onResume();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onResume()").build());
        }
    }

    @Override
    public void onPause() {
        if (null != cgAccountInterface) {
            cgAccountInterface.onPause();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onPause()").build());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class handles the permission result first, then the presenter receives the same
        // arguments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (null != cgAccountInterface) {
            cgAccountInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onRequestPermissionsResult(requestCode,permissions,grantResults)").build());
        }
    }

    @Override
    public void onStop() {
        if (null != cgAccountInterface) {
            cgAccountInterface.onStop();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onStop()").build());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != cgAccountInterface) {
            cgAccountInterface.onActivityResult(requestCode, resultCode, data);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onActivityResult()").build());
        }
    }

    @Override
    public void onDestroy() {
        if (null != cgAccountInterface) {
            cgAccountInterface.onDestroy();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onDestroy()").build());
        }
    }

    /**
     * Passes the user's choice on whether to log in again.
     *
     * @param isConfirm user chooses whether to continue to log in.
     */
    public void confirmLogin(boolean isConfirm) {
        // Logged before the null check, so the user's choice is recorded even when it cannot be
        // forwarded.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logs("Login again is confirm, confirm status:" + isConfirm).build());
        if (null != cgAccountInterface) {
            cgAccountInterface.confirmLogin(isConfirm);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: showUserCenter()").build());
        }
    }

    /**
     * Authorizes the user at the VIP store through CGVipMallManager.
     *
     * @param authorizeParams authorization information.
     */
    public void authorizeVipMallUser(AuthorizeVipMallUserBean authorizeParams) {
        // Goes straight to CGVipMallManager rather than the region presenter, so it still runs
        // when cgAccountInterface is null.
        CGVipMallManager.getInstance().authorizeVipMallUser(authorizeParams);
    }

    public void showClearLoginStatusAllDevices(final ClearLoginStatusAllDevicesCallback callback) {
        // The presenter call is posted to the UI thread, so this method returns before the dialog
        // is shown. The null check runs later, on the UI thread. When there is no presenter, the
        // callback is never invoked.
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != cgAccountInterface) {
                    cgAccountInterface.showClearLoginStatusAllDevices(callback);
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .module(CGNormalReportLog.ACCOUNT_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logs("cgAccountInterface is null: showClearLoginStatusAllDevices()").build());
                }

            }
        });
    }

    /**
     * The result of an authenticate that binds the account or logs in.
     */
    protected interface tryBind {
        void tryBindSuccess(CGLoginSession session);

        void tryBindError(CGError error);
    }

    /**
     * Listener form of the SMS-code result, carrying the same success and error data as the
     * Delegate callbacks.
     */
    public interface SendSmsCodeListener {
        /**
         * Callback for success sending the msg.
         *
         * @param message callback message.
         */
        void onSuccess(String message);

        /**
         * callback for failed sending the msg.
         *
         * @param error err code.
         */
        void onError(CGError error);
    }

    public interface CountryCallingCodeListener {
        /**
         * Callback for success calling the country code.
         *
         * @param countryCallingCodeBeans a list of supported country codes.
         */
        void onSuccess(List<CountryCallingCodeBean> countryCallingCodeBeans);

        /**
         * callback for failed calling the country code.
         *
         * @param error err code.
         */
        void onError(CGError error);
    }

    public interface ResetMobilePasswordListener {
        /**
         * Callback for successful password reset operation.
         *
         * @param message Verification successfully.
         */
        void onSuccess(String message);

        /**
         * Callback for password reset operation failure.
         *
         * @param error err code.
         */
        void onError(CGError error);
    }

    /**
     * The error is the only result value.
     */
    public interface ClearLoginStatusAllDevicesCallback {

        void onResult(CGError error);
    }

    /**
     * Receives account events from the presenter once it is registered through setDelegate.
     */
    public interface Delegate {

        /**
         * Callback for when the login operation is successful.
         *
         * @see #authorizeVipMallUser(AuthorizeVipMallUserBean)
         *
         * @param session current user session.
         */
        void onLoginSuccess(CGSessionBase session);

        /**
         * Callback for an automatic CGID login.
         *
         * @param cgId cgid of the current user instance
         * @param uid user uid for cgid log in.
         * @param token user token for cgid log in.
         */
        void onCgIdAutoLogin(String cgId,String uid, String token);

        /**
         * Callback asking the user to confirm binding or logging in.
         *
         * @see #login()
         * @see #confirmLogin(boolean)
         *
         * @param cgId People are unique identify on CGID server.
         */
        void onBindOrLoginWithConfirm(String cgId);

        /**
         * Callback after the account binding operation fails.
         *
         * @param error error message of failure.
         */
        void onBindOrLoginError(CGError error);

        /**
         * Callback for when the guest account binding or login operation is successful.
         *
         * @see #authorizeVipMallUser(AuthorizeVipMallUserBean)
         *
         * @param isGPAccountLoggedIn whether login in google service.
         * @param session current user session.
         */
        void onBindOrLoginSuccess(boolean isGPAccountLoggedIn, CGSessionBase session);

        /**
         * Callback for when the account logs out.
         */
        void onLogout();

        /**
         * Callback for closing the user profile interface.
         */
        void onCloseUserCenter();

        /**
         * Callback for requesting a password reset of an email account.
         *
         * @param message success message for resetting password.
         */
        void onResetPasswordPending(String message);

        /**
         * Callback for password reset failure for email account request.
         *
         * @param cgError error message of password reset failure of email account request.
         */
        void onResetPasswordError(CGError cgError);

        /**
         * Callback for the status of switching the Google PGS account.
         *
         * @see #authorizeVipMallUser(AuthorizeVipMallUserBean)
         *
         * @see CGSwitchAccountStatus
         *
         * @param switchAccountStatus result status of switch PGS account
         * @param oldAccountType origin of account type.
         * @param isSuccess account switch result.
         * @param cgId new account cgid info.
         * @param googleId new account googleId info.
         */
        void onSwitchPGSAccountStatus(CGSwitchAccountStatus switchAccountStatus, CGAccountType oldAccountType,
                                      boolean isSuccess, String cgId, String googleId);


        /**
         * Callback for when the country calling code info is successful.
         *
         * @see CountryCallingCodeBean
         *
         * @param list a list of country calling code data
         */
        void onCountryCallingCodeSuccess(List<CountryCallingCodeBean> list);

        /**
         * Callback for when the country calling code failure.
         *
         * @see CountryCallingCodeBean
         *
         * @param error error message of country calling code failure
         */
        void onCountryCallingCodeError(CGError error);

        /**
         * Callback for sending SMS verification code success.
         *
         * @param message success message of sending SMS verification code success
         */
        void onSendSmsCodeSuccess(String message);

        /**
         * Callback for failure of sending SMS verification code.
         *
         * @param error error message of sending SMS verification code failure
         */
        void onSendSmsCodeError(CGError error);

        /**
         * Callback for successful reset password operation of the mobile phone account.
         *
         * @param message message of resetting password of mobile phone account success
         */
        void onResetMobilePasswordSuccess(String message);

        /**
         * Callback for password reset operation failure of mobile number account.
         *
         * @param error error message of resetting password of mobile phone account failure
         */
        void onResetMobilePasswordError(CGError error);

        /**
         * Callback for when the user needs VIP Mall authorization.
         */
        void onNeedVIPMAllAuthorization();

        /**
         * Callback for social account binding, triggered by
         * calling the method {@link #bindSocialInfo(boolean)}.
         *
         * @param result The result of judging whether to jump to the social account binding page,
         * not the result of whether the user binding operation succeeds.
         * @param json social info data.
         */
        void onBindSocialInfo(boolean result, JSONArray json);

        /**
         * Callback for when the user center fails to open.
         */
        void onUserCenterOpenFailed();

        /**
         * Callback for authorization result of VIP Mall.
         *
         * @param error If successful, the callback is empty, otherwise there is a message.
         */
        void onAuthorizeVipMallUserCallback(CGError error);

        /**
         * Callback for account binding success.
         *
         * @see #authorizeVipMallUser(AuthorizeVipMallUserBean)
         *
         * @param session current user session.
         */
        void onBindAccountSuccess(CGSessionBase session);

        /**
         * Callback after account binding failure.
         *
         * @param error error message of binding failure.
         */
        void onBindAccountError(CGError error);
    }

    public interface OnGetAccountTypesListener {

        void onSuccess(Set<CGAccountType> list);

        void onError(CGError error);
    }
}
