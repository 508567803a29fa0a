/*
 * Sends requests to the account server. The caller's parameters are copied into a form, game_id is
 * added, the form is signed, and it is queued to apiUrl. The reply is split on error_code into
 * onSuccess or onError, and a transport failure becomes a generic error. Each request ends in one
 * of the listener's two callbacks.
 */
package com.caltanix.sdk.account;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 账号服务器请求：参数（含 method）以表单 POST 到账号配置的 api_url，带 game_id 与签名；
 * 应答带 error_code 时为失败，其 error_code/error_msg 即回调的错误
 */
public class RequestHelper {

    private static final String LOG_TAG = "RequestHelper";

    /**
     * The account server, "api_url" of the account config.
     */
    static String apiUrl;

    public interface OnRequestListener {
        void onSuccess(JSONObject response);

        void onError(CGError error);
    }

    /**
     * Defaults to no retry, which suits requests that change state on the server.
     */
    public static void request(Map<String, String> params, OnRequestListener listener) {
        request(params, false, listener);
    }

    /**
     * @param retry whether a request that timed out is sent again; only for requests that change
     *              nothing on the server, such as check_session
     */
    public static void request(Map<String, String> params, boolean retry, final OnRequestListener listener) {
        Map<String, String> form = new HashMap<>(params);
        // game_id goes into the copy, not the caller's map, and is added before signing so the
        // signature covers it.
        form.put("game_id", ContextConstantUtils.getGameId());
        CGJsonRequest request = new CGJsonRequest(apiUrl, form, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optInt gives 0 when error_code is missing or not numeric, so only a nonzero code
                // fails. For example, {"error_code":1002,"error_msg":"bad"} calls onError with
                // 1002 and "bad".
                int errorCode = response.optInt("error_code");
                if (errorCode != 0) {
                    listener.onError(CGError.createUnKnowError(errorCode, response.optString("error_msg")));
                } else {
                    listener.onSuccess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(LogUtil.LogType.e, error, LOG_TAG, "account request failed: " + error);
                // Every transport failure maps to the same error, and its cause is kept only in
                // the log.
                listener.onError(CGError.ErrorUnspecific);
            }
        });
        request.setAuth(EncryptionUtils.makeSignatureV3(form));
        // With retry, Volley sends a timed-out request up to two more times, three tries in all,
        // using the default timeout and backoff. Without retry it is sent once.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, retry ? 2 : 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkUtils.add(request);
    }
}
