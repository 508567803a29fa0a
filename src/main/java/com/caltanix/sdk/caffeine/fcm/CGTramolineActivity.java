/*
 * Entry activity for a tapped notification. It reads the JSON in the "notification" extra and
 * passes its payload to the registered push listener, or saves it in local storage when no
 * listener exists. It then starts the app's launcher activity. One second later it reports an open
 * event for the campaign id, or queues that id in CGFcmHelper if no user has logged in, and then
 * finishes. With no extra, it only starts the app and finishes after the same delay.
 */
package com.caltanix.sdk.caffeine.fcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import static com.caltanix.sdk.utils.LogUtils.CGLog.LogLevel.d;

public class CGTramolineActivity extends Activity {

    private static String LOG_TAG = "CGTramolineActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String json = intent.getStringExtra("notification");
        // A missing or empty extra skips parsing and reporting.
        if (TextUtils.isEmpty(json)) {
            jumpLauncherActivity(this);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
            return;
        }

        CGCaffeine.OnReceivePushNotificationListener listener = CGCaffeine.getNotificationListener();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(d)
                .logs("receive notification listener is: " + (listener == null ? "null" : "not null"))
                .build());

        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        // Stays "" when there is no current activity, so the package check below cannot match and
        // the payload is not dispatched.
        String currentPackageName = "";
        if (currentActivity != null) {
            currentPackageName = ContextConstantUtils.getCurrentActivity().getPackageName();
        }
        String pushPackageName = null;
        String payload = "";
        String customId = null;
        String pushId = null;
        // Fields are read only when present. A parse failure leaves the defaults (null ids, ""
        // payload), and the app is still launched.
        try {
            JSONObject result = new JSONObject(json);
            if (result.has("package_name")) {
                pushPackageName = result.getString("package_name");
            }
            if (result.has("payload")) {
                payload = result.getString("payload");
            }
            if (result.has("campaign_id")) {
                customId = result.getString("campaign_id");
            }
            if (result.has("push_id")) {
                pushId = result.getString("push_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            //已有推送监听，直接分发
            if (pushPackageName != null && pushPackageName.equals(currentPackageName)) {
                listener.onReceivePushNotification("google", ContextConstantUtils.getIsAppInForeground(), payload);
            }
        } else {
            //尚无推送监听，先保存通知内容
            LocalStorageUtils.save(this, "push_reback_open", true);
            LocalStorageUtils.save(this, pushPackageName + "_push", payload);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                    .logLevel(d)
                    .logs("save notification: " + pushPackageName + "_push")
                    .build());
        }
        jumpLauncherActivity(this);

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(d)
                .logs("dispatch notification: " + json)
                .build());
        final String finalCustomId = customId;
        final CGTramolineActivity context = this;
        final String finalPushId = pushId;
        // Reporting and finish run on a Timer thread one second after the launcher is started.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (finalCustomId != null) {
                    String userId = LocalStorageUtils.retrieve(context, ContextConstantUtils.KEY_RECENTLY_USERID, null);
                    //是否登陆，登陆直接发送，未登陆缓存，登陆后上报
                    if (userId != null) {
                        HashMap<String, Object> openEvent = new HashMap<String, Object>();
                        openEvent.put("campaign_id", finalCustomId);
                        openEvent.put("app_focus", false);
                        // push_id is sent only when non-empty, and app_focus is always false here.
                        if (!TextUtils.isEmpty(finalPushId)) {
                            openEvent.put("push_id", finalPushId);
                        }
                        CGFcmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.open, openEvent);
                    } else {
                        // Queued and persisted so that onUserLogin can report it after a login.
                        CGFcmHelper.getInstance().writeCustomQueue(context, finalCustomId);
                    }
                }
                finish();
            }
        }, 1000);
    }

    /**
     * Starts the launcher activity of this app explicitly by component, as a new task because the
     * intent may come from a non-activity context.
     */
    private void jumpLauncherActivity(Context context) {
        ComponentName cn = new ComponentName(context.getPackageName(), getLauncherClass(context.getPackageName(), context));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Queries this package's MAIN/LAUNCHER activities and returns the class name of the first
     * match.
     */
    private String getLauncherClass(String packageName, Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(packageName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        Iterator<ResolveInfo> iterator = context.getPackageManager().queryIntentActivities(intent, 0).iterator();
        ResolveInfo resolveInfo = iterator.next();
        if (resolveInfo != null) {
            return resolveInfo.activityInfo.name;
        }
        return null;
    }
}
