/*
 * Sends a CD-key exchange to a payment server and reports the outcome through a caller-supplied
 * Delegate. initialize reads the server URL from config, may ping its host and switch to a backup
 * URL, then marks the helper initialized. exchange refuses to run before that. It validates its
 * input, lets only one request run at a time through the static mIsRunning flag, builds and signs
 * a parameter map, and queues a Volley request. Each listener informs the delegate, records a
 * service-monitoring trace and then clears the flag.
 */
package com.caltanix.sdk.payment.cdkey;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rum.events.RumEventModel;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CGCdkeyHelper extends BasePaymentHelper {
    private static final String LOG_TAG = CGCdkeyHelper.class.getSimpleName();
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.8.0", 0);
    private static CGLogUtil mLogUtil = new CGLogUtil("payment", CGCdkeyHelper.class.getSimpleName());
    private static String throughCargo = null;
    /**
     * Set when a request is queued and cleared by whichever listener handles the response, always
     * after the delegate has been called; while it is true, further exchange calls only log and
     * return, so an exchange started from inside a delegate callback is dropped.
     */
    private static boolean mIsRunning = false;
    private static RumEventModel rumEventModel;

    public static CGCdkeyHelper getInstance() {
        return instance;
    }

    private boolean mHelperStarted = false;
    /**
     * Read by exchange at call time, so a switch to the backup URL made by the ping callback
     * applies only to requests built after that switch.
     */
    private String mPaymentServerUrl = null;
    /**
     * Created once when the class loads; getInstance always returns this object.
     */
    private final static CGCdkeyHelper instance = new CGCdkeyHelper();
    static {
        rumEventModel = new RumEventModel();
    }

    @Override
    public synchronized void initialize(JSONObject config) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());

        mPaymentServerUrl = config.getString("payment_server_url");
        // Falls back to the primary URL, so the ping callback's switch has no effect unless a
        // backup is configured.
        String backupPaymentServerUrl = config.has("payment_server_url_backup") ?
                config.getString("payment_server_url_backup") : mPaymentServerUrl;
        // The reachability check runs only when a global config endpoint backup is set.
        if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())) {

            // Switch to the backup server when the primary host is unreachable
            String[] paymentServerUrlSplit = mPaymentServerUrl.split("/");
            if (paymentServerUrlSplit.length > 0) {
                SystemUtil.ping(new SystemUtil.pingCallBack() {
                    @Override
                    public void connect(boolean result) {
                        if (!result) {
                            // Without a configured backup URL the primary one is kept.
                            mPaymentServerUrl = backupPaymentServerUrl;
                        }
                    }
                }, paymentServerUrlSplit[2]);
            }
        }
        // Set without waiting for the ping result; if that result arrives later, exchanges issued
        // before it use the primary URL.
        helperInitialized = true;
    }

    @Override
    public boolean canMakePurchases() {
        return helperInitialized;
    }

    @ApiAnnotation(clazz = "CGCdkeyHelper")
    public void exchange(String cdkey, String platform, String channel, String through_cargo,
                         boolean isGameUserID, Delegate delegate) {
        // Passing a null group_id means no appservid parameter is sent.
        exchange(cdkey, platform, channel, through_cargo, null, isGameUserID, delegate);
    }

    @ApiAnnotation(clazz = "CGCdkeyHelper")
    public void exchange(String cdkey, String platform, String channel, String through_cargo,
                         String group_id, boolean isGameUserID, Delegate delegate) {
        // Checked before anything else, so a missing delegate throws even when the helper is not
        // initialized.
        if (delegate == null) {
            throw new IllegalArgumentException("place call buy function before，set delegate by CGCdkeyHelper.getInstance().setDelegate(this);");
        }
        if (!helperInitialized) {
            CGError.PaymentError paymentError = new CGError.PaymentError(cdkey, through_cargo);
            CGError error = CGError.InitCdKeyFailed.copy();
            error.setPaymentError(paymentError);
            delegate.onCdkeyError(error);
            return;
        }
        if (TextUtils.isEmpty(cdkey)) {
            CGError.PaymentError paymentError = new CGError.PaymentError(cdkey, through_cargo);
            CGError error = CGError.CdKeyIsEmptyFailed.copy();
            error.setPaymentError(paymentError);
            delegate.onCdkeyError(error);
            return;
        }
        // The uninitialized and empty-key cases report an error to the delegate, but a call made
        // while another exchange is running gets no callback at all.
        if (mIsRunning) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "exchange function is runing");
            return;
        }
        mIsRunning = true;
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "sendRequest throughcargo:" + through_cargo);
        final HashMap parameters = new HashMap<>();
        parameters.put("game_id", ContextConstantUtils.getGameId());
        // uid switches to the game user id when isGameUserID is true, while fpid always carries
        // the SDK uid.
        parameters.put("uid", !isGameUserID ? userInfo.getUid() : userInfo.getGameUserId());
        parameters.put("fpid", userInfo.getUid());
        parameters.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        parameters.put("platform", "android");
        parameters.put("cdkey", cdkey);
        // The wire names differ from the argument names: platform is sent as channel and channel
        // as section; a null or empty value becomes an empty string.
        parameters.put("channel", TextUtils.isEmpty(platform) ? "" : platform);
        parameters.put("through_cargo", TextUtils.isEmpty(through_cargo) ? "" : through_cargo);
        parameters.put("section", TextUtils.isEmpty(channel) ? "" : channel);
        parameters.put("service_name", "cdkey-exchange-request");
        if (!TextUtils.isEmpty(group_id)) {
            parameters.put("appservid", group_id);
        }
        String eTag = "payment-server-to-sdk-callback-exchange";
        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("sendRequest")
                .eTag(eTag).logs("Buy sendRequest parameters = " + parameters.toString())
                .build());
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).methodName("sendRequest")
                .logs("mPaymentServerUrl = " + mPaymentServerUrl).build());

        // Captured so the trace reports the URL this request actually used, even if
        // mPaymentServerUrl changes before the response arrives.
        String serviceUrl = mPaymentServerUrl;
        String requestId = DeviceUtils.createUuid();
        long requestTime = System.currentTimeMillis();

        CGJsonRequest request = new CGJsonRequest(mPaymentServerUrl, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
                try {
                    // Only status 1 counts as success. Any other status becomes an error carrying
                    // that status and the server's reason; if status or reason is missing, the
                    // JSONException path reports CdKeyGameSendProductsFailed instead.
                    switch (jsonObject.getInt("status")) {
                        case 1:
                            delegate.onCdkeySuccess(cdkey, through_cargo);
                            break;
                        default:
                            CGError.PaymentError paymentError = new CGError.PaymentError(cdkey, through_cargo);
                            CGError error = CGError.createUnKnowError(jsonObject.getInt("status"), jsonObject.getString("reason"));
                            error.setPaymentError(paymentError);
                            if (jsonObject != null) {
                                error.setExtra(jsonObject.toString());
                            }
                            delegate.onCdkeyError(error);
                            break;
                    }
                } catch (JSONException e) {
                    mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e).methodName("sendRequest")
                            .eTag("payment-server-to-sdk-callback-cdkey").eventParams(parameters.toString())
                            .logs("Send request failed, try to re-send:" + e.getMessage())
                            .build());
                    e.printStackTrace();
                    CGError.PaymentError paymentError = new CGError.PaymentError(cdkey, through_cargo);
                    CGError error = CGError.CdKeyGameSendProductsFailed.copy();
                    error.setPaymentError(paymentError);
                    error.setExtra(e.getMessage());
                    delegate.onCdkeyError(error);
                } finally {
                    // Runs after the success, server-error and parse-failure paths alike, so the
                    // trace is recorded as "success" whenever an HTTP response arrived, and the
                    // running flag is released.
                    long requestEndTime = System.currentTimeMillis();
                    // Elapsed wall-clock milliseconds, narrowed to int.
                    int duration = (int) (requestEndTime - requestTime);
                    // Byte count of the platform-default encoding of the response text, reported
                    // as the payload size.
                    int byteSize = jsonObject.toString().getBytes().length;
                    CGRum.getInstance().traceServiceMonitoring("cdkey-exchange-request", serviceUrl, "success",
                            duration, 0, byteSize, "", requestId, "sdk",
                            requestTime, requestEndTime, "" + (jsonObject != null ? jsonObject.toString() : "null"));
                    mIsRunning = false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handles network or HTTP failures: the trace records "failure" with zero bytes,
                // and the delegate gets CdKeyGameSendProductsFailed with the Volley message as
                // extra.
                error.printStackTrace();
                StringBuilder builder = new StringBuilder();
                builder.append("Send request failed, try to re-send");
                builder.append("\n,detail:");
                builder.append(error.getMessage());
                mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m).methodName("sendRequest")
                        .eTag("payment-server-to-sdk-callback-cdkey").eventParams(parameters.toString())
                        .logs(builder.toString()).build());
                long requestEndTime = System.currentTimeMillis();
                int duration = (int) (requestEndTime - requestTime);
                CGRum.getInstance().traceServiceMonitoring("cdkey-exchange-request", serviceUrl, "failure",
                        duration, 0, 0, "", requestId, "sdk",
                        requestTime, requestEndTime, String.format("failure:%s", error.toString()));
                CGError.PaymentError paymentError = new CGError.PaymentError(cdkey, through_cargo);
                CGError cgError = CGError.CdKeyGameSendProductsFailed.copy();
                cgError.setPaymentError(paymentError);
                cgError.setExtra(error.getMessage());
                delegate.onCdkeyError(cgError);
                mIsRunning = false;
            }
        });
        // The signature is computed over the finished parameter map, so every put must happen
        // before this line.
        request.setAuth(EncryptionUtils.makeSignatureV3(parameters));
        NetworkUtils.add(request);
    }

    @Override
    protected JsonObject createBaseDateToBiPayment(String appsFlyer, Object tst) {
        // CD-key exchanges supply no BI payment object to the base class.
        return null;
    }

    /**
     * For each exchange that is actually sent, exactly one of these methods is called, on
     * whichever thread Volley delivers the response.
     */
    public interface Delegate {

        void onCdkeySuccess(String cdkey, String through_cargo);

        void onCdkeyError(CGError paymentError);
    }
}
