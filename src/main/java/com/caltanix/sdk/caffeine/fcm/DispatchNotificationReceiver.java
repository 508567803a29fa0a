/*
 * Handles a broadcast carrying a push notification as JSON text. It reads the target package,
 * payload, campaign id and push id. It then either hands the payload to the CGCaffeine listener
 * or, when no listener is registered, stores the payload locally for later pickup. In both cases
 * it launches this app's launcher activity. One second later a timer task reports an open event
 * for the campaign if a user id is stored, or queues the campaign id through CGFcmHelper if none
 * is.
 */
package com.caltanix.sdk.caffeine.fcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DispatchNotificationReceiver extends BroadcastReceiver {
    private static String LOG_TAG = DispatchNotificationReceiver.class.getSimpleName();
    @Override
    public void onReceive(final Context context, Intent intent) {
        String message = intent.getStringExtra("notification");
        CGCaffeine.OnReceivePushNotificationListener listener = CGCaffeine.getNotificationListener();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("receive notification listener is: " + listener).build());
        // With no current activity, localPackageName stays "", so a push that names a real package
        // will not match it below.
        String localPackageName = "";
        if (ContextConstantUtils.getCurrentActivity() != null)
            localPackageName = ContextConstantUtils.getCurrentActivity().getPackageName();

        String pushPackageName = null;
        String payload = "";
        String customId = null;
        String pushId = null;
        // Any parse failure, including a missing or malformed extra, is caught here. The fields
        // then keep their defaults: null package name and ids, and an empty payload.
        try {
            JSONObject messageJsonObject = new JSONObject(message);
            pushPackageName = messageJsonObject.has("package_name") ? messageJsonObject.getString("package_name") : null;
            if (messageJsonObject.has("payload")) {
                payload = messageJsonObject.getString("payload");
            }
            customId = messageJsonObject.has("campaign_id") ? messageJsonObject.getString("campaign_id") : null;
            pushId = messageJsonObject.has("push_id") ? messageJsonObject.getString("push_id") : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            // The listener is called only when package_name was present and equals the current
            // activity's package. For example, "com.a.game" against "com.a.game" calls back, while
            // a missing key or a mismatch skips the callback but still launches the app.
            if (!(pushPackageName == null || !pushPackageName.equals(localPackageName))) { //包名不同则不回调
                listener.onReceivePushNotification("google", ContextConstantUtils.getIsAppInForeground(), payload);
            }
        } else {
            //存储包名对应的 payload
            LocalStorageUtils.save(context, "push_reback_open", true);
            LocalStorageUtils.save(context, pushPackageName + "_push", payload);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("save notification: " + pushPackageName + "_push").build());
        }
        //启动程序
        ComponentName componentName = new ComponentName(context.getPackageName(), getLauncherClass
                (context.getPackageName(), context));
        // FLAG_ACTIVITY_NEW_TASK is needed here because a receiver's context is not an activity.
        Intent intentOpenApp = new Intent(Intent.ACTION_MAIN);
        intentOpenApp.addCategory(Intent.CATEGORY_LAUNCHER);
        intentOpenApp.setComponent(componentName);
        intentOpenApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentOpenApp);

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("dispatch notification: " + message).build());

        // customId and pushId are reassigned above, so the anonymous TimerTask needs these final
        // copies to capture them.
        final String finalCustomId = customId;
        final String finalPushId = pushId;
        Timer timer = new Timer();//实例化Timer类
        // Runs on the Timer's own thread after a 1000 ms delay. Nothing is reported or queued when
        // campaign_id was absent.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (finalCustomId != null) {
                    // A stored recent user id counts as logged in; the open event is then sent
                    // with app_focus set to false.
                    boolean isLogined = LocalStorageUtils.retrieve(context, ContextConstantUtils.KEY_RECENTLY_USERID, null) != null;
                    if (isLogined) {
                        HashMap<String, Object> openEvent = new HashMap<>();
                        openEvent.put("campaign_id", finalCustomId);
                        openEvent.put("app_focus", false);
                        if (!TextUtils.isEmpty(finalPushId))
                            openEvent.put("push_id", finalPushId);
                        CGFcmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.open, openEvent);
                    } else {//未登录则存入队列
                        CGFcmHelper.getInstance().writeCustomQueue(context, finalCustomId);
                    }
                }
            }
        }, 1000);
    }

    /**
     * Asks the package manager for the package's MAIN/LAUNCHER activities and returns the class
     * name of the first match, which onReceive uses as the component to start.
     */
    private String getLauncherClass(String packageName, Context context) {
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN);
        resolveIntent.setPackage(packageName);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(resolveIntent, 0);
        ResolveInfo resolveInfo = resolveInfoList.iterator().next();
        if (resolveInfo != null) {
            return resolveInfo.activityInfo.name;
        }
        return null;
    }
}
