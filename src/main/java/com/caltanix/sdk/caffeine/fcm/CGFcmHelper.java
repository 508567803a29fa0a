/*
 * Gets the FCM registration token when the module starts, hands it to a marketing helper, and,
 * once a user logs in, registers it with the register URL as an MD5-signed JSON body. It also
 * posts push "open" events to the BI endpoint. Campaign ids that arrive before a login wait in a
 * deque stored in app file storage. onUserLogin reports the head of that deque, and each accepted
 * report removes the head and sends the next, so the queue drains one request at a time. The
 * static token is written by the Firebase callback and read by onUserLogin, so a login before the
 * callback registers no token.
 */
package com.caltanix.sdk.caffeine.fcm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.caffeine.BaseCaffeineHelper;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rum.events.RumTraceNormalEvent;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

import static com.caltanix.sdk.utils.LogUtils.CGLog.LogLevel.d;
import static com.caltanix.sdk.utils.LogUtils.CGLog.LogLevel.e;
import static com.caltanix.sdk.utils.LogUtils.CGLog.LogType.rum;
import static com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog.CAFFEINE_MODULE;

public class CGFcmHelper extends BaseCaffeineHelper {
    private static final String LOG_TAG = "CGFcmHelper";
    //sub-module版本号
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.18.0", 0);
    /**
     * Eager singleton, so the customQueue and the static fields are shared by every caller,
     * including CGTramolineActivity.
     */
    private static final CGFcmHelper instance = new CGFcmHelper();
    /**
     * Stays null until the Firebase callback delivers a non-empty token, and is never cleared
     * after that.
     */
    private static String token;

    /**
     * Appended last, after a '#', to the registration signature source, so it takes part in the
     * hash but is never sent as a parameter.
     */
    private static final String SALT = "YOUR_PUSH_SALT";

    /**
     * Default BI event endpoint. Because the field is static, a non-empty CGBi endpoint overwrites
     * it for every later report, even if that endpoint is empty later.
     */
    private static String API_PUSH_EVENT_HOOK = "https://log-agent.example/log";
    /**
     * File name passed to getFileStreamPath and ObjectStorageUtils, so the deque is serialized to
     * the app's private files.
     */
    private static final String CUSTOM_IDS = "FcmCustomIds";
    /**
     * Campaign ids still waiting to be reported, oldest first. The head is the next one sent, and
     * the field is null until getCustomQueue loads or creates it.
     */
    private Deque<String> customQueue;

    public static CGFcmHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject caffeineConfig) {
        // The deque is loaded before the token request, so ids queued in earlier runs are ready
        // when onUserLogin drains them.
        customQueue = getCustomQueue(ContextConstantUtils.getCurrentActivity());
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CAFFEINE_MODULE)
                .logLevel(d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        try {
            // 在 Android 端获取当前 token
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // On a failed task, token and helperInitialized keep their earlier
                            // values, and only an error is logged.
                            if (!task.isSuccessful()) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CAFFEINE_MODULE)
                                        .logType(rum)
                                        .logLevel(e)
                                        .methodName("initialize")
                                        .eTag("caffeine-fcm-init-callback")
                                        .logs("fcm fail")
                                        .build());
                                return;
                            }
                            // Get new FCM registration token
                            token = task.getResult();

                            // A null or empty token is ignored with no log, and helperInitialized
                            // stays unset.
                            if (!TextUtils.isEmpty(token)) {
                                try {
                                    // The helper class is looked up by name at run time. If this
                                    // call throws, the catch below logs it and helperInitialized
                                    // stays false, since it is set only after the call returns.
                                    ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "setPushToken", new Class[]{String.class}, new Object[]{token});
                                    //直接通知初始化成功
                                    helperInitialized = true;
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CAFFEINE_MODULE)
                                            .logType(rum)
                                            .logLevel(d)
                                            .methodName("initialize")
                                            .eTag("caffeine-fcm-init-callback")
                                            .currentState("success")
                                            .logs("token:" + token)
                                            .build());
                                } catch (Exception ex) {
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CAFFEINE_MODULE)
                                            .logType(rum)
                                            .logLevel(e)
                                            .methodName("initialize")
                                            .eTag("caffeine-fcm-init-callback")
                                            .logs(String.format("tag:%s\n,%s", LOG_TAG, ex.getMessage()))
                                            .build());
                                }
                            }
                        }
                    });
        } catch (Exception ex) {
            // This catch only sees exceptions thrown while getting the Firebase instance or
            // starting the request. Task failures arrive through the isSuccessful check instead.
            ex.printStackTrace();

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CAFFEINE_MODULE)
                    .logType(rum)
                    .logLevel(e)
                    .methodName("initialize")
                    .eTag("caffeine-fcm-init-callback")
                    .logs("fcm fail")
                    .build());
        }
    }

    @Override
    public void onUserLogin(String uid) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CAFFEINE_MODULE)
                .logLevel(d)
                .logs("FCM onUserLogin:" + uid)
                .build());

        // An empty uid sends nothing and leaves the queued campaign ids in place for a later
        // login.
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        // The token is registered only if the Firebase callback has already run. Otherwise this
        // login sends nothing for it.
        if (!TextUtils.isEmpty(token)) {
            sendRegistrationTokenToCaffeine(token);
        }
        // The queue is drained whether or not a token was available.
        sendCustomQueueFirst();
    }


    /**
     * Builds the registration parameters, signs them, posts them as JSON, and then reports the
     * result to a RUM trace, the verification tool and any push listener. Both the success and the
     * failure path do all three.
     */
    private void sendRegistrationTokenToCaffeine(final String token) {
        //如果有本地的FCM token，则去完成register push token API调用
        ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.support.helpshift.CGHelpshiftHelper", "registerDeviceToken", new Class[]{String.class}, token);

        UserInfo user = ContextConstantUtils.getCurrentUser();
        final Bundle params = new Bundle();
        params.putString("game_id", ContextConstantUtils.getGameId());
        params.putString("funplus_id", user.getUid());
        // game_user_id and timezone are added only when non-null, so when absent they drop out of
        // the signature as well as the body.
        if (user.getGameUserId() != null) {
            params.putString("game_user_id", user.getGameUserId());
        }
        params.putString("push_type", "gcm");
        params.putString("os_type", "Android");
        params.putString("os_version", DeviceUtils.getOsVersion());
        params.putString("device_info", DeviceUtils.getDeviceName());
        params.putString("lang", RuntimeConstantsUtils.getLanguageCode());
        params.putString("push_token", token);
        params.putString("client_version", Integer.toString(DeviceUtils.getGameVersionCode(ContextConstantUtils.getCurrentActivity())));
        final String tz = DeviceUtils.getCurrentTimeZone();
        if (tz != null) {
            params.putString("timezone", tz);
        }
        // Values are joined in sorted key order, not insertion order. For example, game_id "g1",
        // lang "en" and push_type "gcm" contribute "g1#en#gcm", in that order.
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        List<String> values = new ArrayList<>();
        for (String key : keys) {
            values.add(params.getString(key));
        }
        //获取签名key
        String signatureSource = TextUtils.join("#", values) + "#" + SALT;
        String md5 = DeviceUtils.md5(signatureSource);
        // "s" is added after hashing, so it is sent in the body but is not part of its own input.
        params.putString("s", md5);


        JSONObject data = new JSONObject();
        try {
            // Copies every Bundle entry, "s" included, into the JSON body. A JSONException
            // abandons the registration without sending anything.
            for (String key : params.keySet()) {
                data.put(key, params.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String registerUrl = CGCaffeine.getInstance().getRegisterUrl();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CAFFEINE_MODULE)
                .logLevel(d)
                .logs("SendRegistrationTokenToCaffeine registerUrl = " + registerUrl + " params = " + params.toString())
                .build());
        // Shared by both callbacks. Each adds "status" (true or false) before tracing
        // "registerPushToken".
        final JsonObject properties = new JsonObject();
        properties.addProperty("push_token", token);
        properties.addProperty("funplus_id", user.getUid());
        // The listener is read once, when the request is built, so one registered after this point
        // is not told about this result.
        final CGCaffeine.OnReceivePushNotificationListener notificationListener = CGCaffeine.getNotificationListener();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(registerUrl, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        properties.addProperty("status", true);
                        new RumTraceNormalEvent("registerPushToken", properties).trace();
                        VerificationUtils.FunctionSendToPc("result", "onPushRegisterReady:" + properties.toString(), 1);
                        if (notificationListener != null) {
                            notificationListener.onPushRegisterReady(true, token);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                properties.addProperty("status", false);
                new RumTraceNormalEvent("registerPushToken", properties).trace();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CAFFEINE_MODULE)
                        .logLevel(d)
                        .logs("Failed to send registration token to server")
                        .build());
                VerificationUtils.FunctionSendToPc("result", "onPushRegisterReady:" + properties.toString(), 1);

                // A failed registration asks the connectivity checker to recheck the caffeine
                // module's domain.
                CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.CAFFEINE_MODULE);

                if (notificationListener != null) {
                    notificationListener.onPushRegisterReady(false, token);
                }
            }
        });

        // Only queues the request. The callbacks above run when Volley delivers the response.
        NetworkUtils.add(jsonObjectRequest);
    }

    /**
     * Builds a BI-format message (app, user, event, timestamp, with the payload under
     * "properties") and posts it to the event hook with a signed query string. When it succeeds
     * and a user id is stored, the next queued campaign id is reported.
     */
    public void caffeinePushEventReport(BiSingleEventName eventName, HashMap<String, Object> payload) {
        Context context = ContextConstantUtils.getActiveContext();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CAFFEINE_MODULE)
                .logLevel(e)
                .logs(String.format("caffeinePushEventReport %s", eventName.name()))
                .build());
        try {
            // The same millisecond string is used for "ts" in the body and for the URL timestamp
            // and signature, so all three agree.
            String timestamp = System.currentTimeMillis() + "";
            JSONObject msg = new JSONObject();
            msg.put("data_version", "2.0");
            String recentGameId = LocalStorageUtils.retrieve(context, ContextConstantUtils.KEY_RECENTLY_GAMEID, null);
            String appKey = LocalStorageUtils.retrieve(context, "bi_app_key", null);
            // app_id falls back in steps. An empty app key with game id "123" gives "123", a
            // non-empty app key always wins, and "never_install" is used only when both are empty.
            if (TextUtils.isEmpty(appKey) && TextUtils.isEmpty(recentGameId)) {
                msg.put("app_id", "never_install");
            } else {
                msg.put("app_id", TextUtils.isEmpty(appKey) ? recentGameId : appKey);
            }
            msg.put("ts", timestamp);
            msg.put("event", eventName.name());

            // A null stored user id becomes "never_login" in the body. The same null check later
            // decides whether the queue advances.
            final String userId = LocalStorageUtils.retrieve(context, ContextConstantUtils.KEY_RECENTLY_USERID, null);
            if (userId != null) {
                msg.put("user_id", userId);
            } else {
                msg.put("user_id", "never_login");
            }

            // Starts from the caller's payload. The fixed keys put below overwrite any payload
            // entries with the same names.
            JSONObject data = new JSONObject(payload);
            data.put("os", "fcm");
            final String recentServerId = LocalStorageUtils.retrieve(context, ContextConstantUtils.KEY_RECENTLY_SERVERID, null);
            if (recentServerId != null) {
                data.put("gameserver_id", recentServerId);
            } else {
                data.put("gameserver_id", "never_update_user_info");
            }
            if (payload.containsKey("app_focus")) {
                // The value is re-put as a primitive boolean. A non-Boolean value throws
                // ClassCastException, which the outer catch swallows, so that event is never sent.
                data.put("app_focus", (boolean) payload.get("app_focus"));
            }
            data.put("push_status", "ok");
            data.put("fail_reason", "none");
            msg.put("properties", data);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CAFFEINE_MODULE)
                    .logLevel(d)
                    .logs("caffeinePushEvent = " + msg.toString())
                    .build());

            final String tag = eventName.getTag();
            String signature = EncryptionUtils.makeSignature(tag, timestamp, eventName.getKey());
            String eventHook = CGBi.getInstance().getEndpoint();
            // The overwrite is static, so later calls keep this endpoint.
            if (!TextUtils.isEmpty(eventHook)) {
                API_PUSH_EVENT_HOOK = eventHook;
            }
            // Produces hook?tag=<tag>&timestamp=<ts>&num=1&signature=<sig>, with the body carrying
            // a single event.
            final String urlRequest = new StringBuilder()
                    .append(API_PUSH_EVENT_HOOK)
                    .append("?tag=").append(tag)
                    .append("&timestamp=").append(timestamp)
                    .append("&num=").append(1)
                    .append("&signature=").append(signature)
                    .toString();

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CAFFEINE_MODULE)
                    .logLevel(d)
                    .logs("caffeine adm events flushed, request url = " + urlRequest + " message = : " + msg.toString())
                    .build());

            CGStringRequest stringRequest = new CGStringRequest(urlRequest, msg.toString(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The queue advances only after the server accepts and a user id was stored. A
                    // failed post leaves the head in place for the next login.
                    if (userId != null) {
                        //单独发送事件的结束状态,进行FCM消息重试
                        sendCustomQueueNext(context);
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CAFFEINE_MODULE).logLevel(d).logs("caffeine fcm events flushed, request: " + response).build());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors trigger a recheck of the BI module's domain, not the caffeine
                    // module's.
                    CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.BI_MODULE);
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CAFFEINE_MODULE).logLevel(d).logs("caffeine adm events flushed, error: " + error.toString()).build());
                }
            });

            NetworkUtils.add(stringRequest);
        } catch (Exception e) {
            // Covers JSON, cast and storage errors. The report is then dropped without any retry.
            e.printStackTrace();
        }
    }

    /**
     * 未登陆我们的用户系统时，FCM消息的campaign id储存在队列里
     */
    public void writeCustomQueue(Context context, String customId) {
        // Loads the deque lazily when this runs before initialize, for example from
        // CGTramolineActivity.
        if (customQueue == null) {
            customQueue = getCustomQueue(context);
        }
        if (customQueue != null) {
            synchronized (customQueue) {
                // Appends at the tail and keeps duplicates. The whole deque is rewritten each
                // time, and if that write fails the id survives only in memory.
                customQueue.add(customId);
                try {
                    ObjectStorageUtils.writeState(customQueue, context, CUSTOM_IDS);
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CAFFEINE_MODULE)
                            .logLevel(d)
                            .logs("writeCustomQueue: " + customQueue)
                            .build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 从队列中删除该消息
     */
    public synchronized void deleteCustomQueue(Context context, String customId) {
        // Removes only the first equal id, then rewrites the file. It does nothing if the queue
        // was never loaded.
        if (customQueue != null) {
            try {
                customQueue.remove(customId);
                ObjectStorageUtils.writeState(customQueue, context, CUSTOM_IDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sets customQueue and also returns it. If the file exists, the deque is read back from it. If
     * not, a new empty one is created and written only on the first add.
     */
    public synchronized Deque<String> getCustomQueue(Context context) {
        if (context.getFileStreamPath(CUSTOM_IDS).exists()) {
            try {
                // If the read throws, customQueue keeps its earlier value, which may be null, and
                // that value is what gets returned.
                customQueue = (Deque<String>) ObjectStorageUtils.readState(context, CUSTOM_IDS);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            customQueue = new LinkedBlockingDeque<String>();
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CAFFEINE_MODULE)
                .logLevel(d)
                .logs("getCustomQueue: " + customQueue)
                .build());
        return customQueue;
    }

    /**
     * Reports the first queued campaign id as an open event
     */
    public void sendCustomQueueFirst() {
        // Reports the head with app_focus false and leaves it in the queue. Only
        // sendCustomQueueNext removes it, after the server accepts.
        if (customQueue != null) {
            synchronized (customQueue) {
                if (!customQueue.isEmpty()) {
                    HashMap<String, Object> payload = new HashMap<String, Object>();
                    String id = customQueue.peek();
                    payload.put("campaign_id", id);
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CAFFEINE_MODULE)
                            .logLevel(d)
                            .logs("sendCustomQueueFirst: " + customQueue + " id: " + id)
                            .build());
                    payload.put("app_focus", false);
                    // The report is only enqueued, so this lock is released long before the
                    // response arrives.
                    caffeinePushEventReport(BiSingleEventName.open, payload);
                }
            }
        }
    }

    /**
     * 移除队首已上报的消息，并继续上报下一条
     */
    private void sendCustomQueueNext(Context context) {
        if (customQueue != null) {
            synchronized (customQueue) {
                if (!customQueue.isEmpty()) {
                    // Removes the head that sendCustomQueueFirst peeked, persists, then reports
                    // the new head. For a queue [a, b], login sends a, success removes a and sends
                    // b, and success removes b and stops on the empty queue.
                    customQueue.removeFirst();
                    try {
                        ObjectStorageUtils.writeState(customQueue, context, CUSTOM_IDS);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CAFFEINE_MODULE)
                                .logLevel(d)
                                .logs("sendCustomQueueNext: " + customQueue)
                                .build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendCustomQueueFirst();
                }
            }
        }
    }

}
