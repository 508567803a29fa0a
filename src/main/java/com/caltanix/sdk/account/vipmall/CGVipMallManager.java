/*
 * Talks to the account server about VIP mall authorization through one shared instance and the
 * delegate set on it. checkAuthorization sends vip_mall_status and calls the delegate only when
 * the user still needs to authorize. authorizeVipMallUser needs an active login session, sends
 * vip_mall_authorize with the role, and reports through onResult. Without a delegate, all outcomes
 * are silent.
 */
package com.caltanix.sdk.account.vipmall;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGLoginSession;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * VIP 商城授权：登录后向账号服务器查询是否已授权，未授权时通知 onNeedVIPMAllAuthorization；
 * authorizeVipMallUser 把角色授权给 VIP 商城，结果经 onAuthorizeVipMallUserCallback 回调
 */
public class CGVipMallManager {

    private static final String LOG_TAG = "CGVipMallManager";
    private static final CGVipMallManager instance = new CGVipMallManager();

    /**
     * Both callbacks read this field when a response arrives, so the delegate that is current at
     * that moment receives the result.
     */
    private CGAccount.Delegate delegate;

    public static CGVipMallManager getInstance() {
        return instance;
    }

    public void setDelegate(CGAccount.Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Asks the account server whether the session's user has authorized the VIP mall.
     */
    public void checkAuthorization(String sessionKey) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "vip_mall_status");
        params.put("session_key", sessionKey);
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // optBoolean gives false when authorized is missing, so a reply without that field
                // also asks for authorization. Server error codes never get here; they go to
                // onError.
                if (!response.optBoolean("authorized") && delegate != null) {
                    delegate.onNeedVIPMAllAuthorization();
                }
            }

            @Override
            public void onError(CGError error) {
                // A failed status check is only logged, and the delegate hears nothing.
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("checkAuthorization")
                        .errorCode(error.getErrCode())
                        .logs("vip mall status error:" + error.toJsonString())
                        .build());
            }
        });
    }

    public void authorizeVipMallUser(AuthorizeVipMallUserBean authorizeParams) {
        CGLoginSession session = CGLoginSession.getInstance();
        // Checked before building the request, so a logged-out user gets UserNotLoggedIn at once,
        // with no network call.
        if (!session.isActive()) {
            onResult(CGError.UserNotLoggedIn);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("method", "vip_mall_authorize");
        params.put("session_key", session.getSessionKey());
        params.put("server_id", authorizeParams.getServerId());
        params.put("role_id", authorizeParams.getRoleId());
        params.put("role_name", authorizeParams.getRoleName());
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // A success reply carries no data the callback needs, and a null error means
                // authorized.
                onResult(null);
            }

            @Override
            public void onError(CGError error) {
                onResult(error);
            }
        });
    }

    /**
     * Both the not-logged-in case and the server outcome go through this one callback, with a null
     * error meaning success.
     */
    private void onResult(CGError error) {
        if (delegate != null) {
            delegate.onAuthorizeVipMallUserCallback(error);
        }
    }
}
