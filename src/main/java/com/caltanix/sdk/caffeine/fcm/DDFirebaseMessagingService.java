/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is forwarded by reflection to a
 * marketing helper. Each non-empty data message is reported as a delivered event and then routed.
 * Messages with a specific origin are handed whole to a support helper by reflection. If an
 * activity is current and the app is in the foreground, the code reports an open event or queues
 * the campaign, then calls the registered listener. Otherwise it posts a local notification whose
 * builder is picked by the "type" field. Both builders share the static request-code counter, the
 * package-named channel and a 2.5 second wait for downloaded images.
 */
package com.caltanix.sdk.caffeine.fcm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.ResourceUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class DDFirebaseMessagingService extends FirebaseMessagingService {
    private static String LOG_TAG = DDFirebaseMessagingService.class.getSimpleName();
    /**
     * Request-code source for the tap PendingIntents, starting at 100 so the first code issued is
     * 101. Extras are not part of PendingIntent identity, so with FLAG_UPDATE_CURRENT a shared
     * code would overwrite an earlier notification's JSON; a fresh code for each post keeps each
     * tap carrying its own data.
     */
    private static AtomicInteger notificationCount = new AtomicInteger(100);

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Every new token is logged, including empty ones, before the emptiness check below.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                CGNormalReportLog.CAFFEINE_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .methodName("onNewToken")
                .eTag("registerPushToken")
                .logs("FCM onNewToken: " + token)
                .build());
        // Empty tokens are logged but never forwarded.
        if (!TextUtils.isEmpty(token)) {
            try {
                // The helper is reached by class name, so there is no compile-time reference to
                // it; if the class or method is absent, the exception is printed and logged and
                // token handling simply ends.
                ReflectionUtils.invokeInstanceMethod(
                        "com.caltanix.sdk.marketing.adjust.CGAdjustHelper",
                        "setPushToken", new Class[]{String.class}, new Object[]{token});
            }catch (Exception e){
                e.printStackTrace();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logs(String.format("tag:%s\n,%s",LOG_TAG, e.getMessage()))
                        .build());
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Registers this service's application with the shared context holder before any of the
        // lookups below read from it.
        ContextConstantUtils.setApplication(getApplication());
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("From: " + remoteMessage.getFrom())
                .build());
        Map<String, String> data = remoteMessage.getData();
        // Stays empty unless the data map carries a "payload" key; the foreground listener
        // receives this value as is.
        String payload = "";
        if (data != null && data.size() > 0) {
            // Reused for two reports: first the delivered event, then, in the foreground with a
            // known user, the same map plus app_focus as the open event.
            HashMap<String, Object> deliverMap = new HashMap<>();
            // campaign_id is always put, even when absent (null value), whereas push_id further
            // down is added only if present.
            deliverMap.put("campaign_id", data.get("campaign_id"));
            deliverMap.put("from", remoteMessage.getFrom());

            JSONObject pushDataJson = new JSONObject();
            Set<String> keySet = data.keySet();
            // Copies every data entry into the JSON that later feeds the notification builders,
            // capturing "payload" on the way; a JSONException skips only the offending key.
            for (String key : keySet) {
                try {
                    if ("payload".equals(key)) {
                        payload = data.get(key);
                    }
                    pushDataJson.put(key, data.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Serialized form of the whole data map, e.g. data {campaign_id=7, type=left} gives
            // {"campaign_id":"7","type":"left"}.
            deliverMap.put("receive_data", pushDataJson.toString());
            if (data.containsKey("push_id")) {
                deliverMap.put("push_id", data.get("push_id"));
            }
            deliverMap.put("android_id", DeviceUtils.getAndroidId(this));
            CGFcmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.delivered, deliverMap);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                    CGNormalReportLog.CAFFEINE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("receive data message:" + data.toString())
                    .build());
            String origin = data.get("origin");
            // Messages with this origin take a separate path: they are passed on in full and never
            // reach the foreground listener or the local notification code.
            if (origin != null && origin.equals("helpshift")) {
                Map<String, String> hsData = new HashMap<>();
                Set<String> hsKeySet = data.keySet();
                for (String key : hsKeySet) {
                    String value = data.get(key);
                    hsData.put(key, value);
                }
                try {
                    // A failure here is only logged; nothing falls back to showing a notification.
                    ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.support.helpshift.CGHelpshiftHelper",
                            "handlePush", new Class[]{Map.class}, hsData);
                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logs(String.format("tag:%s\n,%s",LOG_TAG, e.getMessage()))
                            .build());
                }
            } else {
                // Remains false when no activity is registered, which sends control straight to
                // the notification code.
                boolean isFg = false;
                try {
                    // The foreground path needs both a current activity and the foreground flag; a
                    // current activity in the background also falls through to posting a
                    // notification.
                    if (ContextConstantUtils.getCurrentActivity() != null) {
                        isFg = ContextConstantUtils.getIsAppInForeground();
                        if (isFg) {
                            // With a stored recent user id, the message counts as opened
                            // immediately; without one, only the campaign id is passed to
                            // writeCustomQueue and no open event is sent here.
                            String userId = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), ContextConstantUtils.KEY_RECENTLY_USERID, null);
                            if (userId != null) {
                                deliverMap.put("app_focus", true);
                                CGFcmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.open, deliverMap);
                            } else {
                                CGFcmHelper.getInstance().writeCustomQueue(ContextConstantUtils.getCurrentActivity(), data.get("campaign_id"));
                            }

                            CGCaffeine.OnReceivePushNotificationListener listener = CGCaffeine.getNotificationListener();
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                                    CGNormalReportLog.CAFFEINE_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("receive notification listener is: " + listener)
                                    .build());

                            // The listener receives the source "google", isFg (always true on this
                            // path) and the raw payload string.
                            if (listener != null) {
                                listener.onReceivePushNotification("google", isFg, payload);
                            }

                            // In the foreground no system notification is posted; the listener is
                            // the only visible effect.
                            return;
                        }
                    }

                    // Added only after the delivered report, so package_name appears in the
                    // notification JSON but not in receive_data.
                    pushDataJson.put("package_name", getPackageName());
                    // "left" posts the compact custom view, "full_left" the banner custom view and
                    // "full_right" the standard style. Any other type value posts nothing but is
                    // still logged, while a missing type falls back to the compact custom view.
                    if (pushDataJson.has("type")) {
                        String type = pushDataJson.getString("type");
                        if ("left".equals(type)) {
                            sendCustomNotification(pushDataJson.toString(), false);
                        } else if ("full_left".equals(type)) {
                            sendCustomNotification(pushDataJson.toString(), true);
                        } else if ("full_right".equals(type)) {
                            sendNotification(pushDataJson.toString());
                        }

                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                                CGNormalReportLog.CAFFEINE_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("sendNotification: " + pushDataJson.toString())
                                .build());
                    } else {
                        sendCustomNotification(pushDataJson.toString(), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Notification-only messages (no data): payload is still empty here, so a null body
            // becomes "" and a null title becomes "".
            if (remoteMessage.getNotification() != null) {
                String title = remoteMessage.getNotification().getTitle();
                String body = remoteMessage.getNotification().getBody();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                        CGNormalReportLog.CAFFEINE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("receive notification message:, title: " + title + ";body:" + body)
                        .build());
                JSONObject payloadObject = new JSONObject();
                try {
                    payloadObject.put("title", title == null ? "" : title);
                    payloadObject.put("body",  body == null ? payload : body);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // These messages go only to the listener, and only when an activity exists;
                // nothing is posted by this code in this branch.
                if(ContextConstantUtils.getCurrentActivity() != null) {
                    CGCaffeine.OnReceivePushNotificationListener listener = CGCaffeine.getNotificationListener();
                    if (listener != null) {
                        listener.onReceivePushNotification("google", ContextConstantUtils.getIsAppInForeground(), payloadObject.toString());
                    }
                }
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Builds a RemoteViews notification from the JSON string. isBanner selects the banner layout
     * plus an expanded view. The method returns early without posting when both title and body are
     * empty or absent.
     */
    private void sendCustomNotification(final String notification, boolean isBanner) {
        Activity lastActivity = ContextConstantUtils.getCurrentActivity();
        // Resources, layouts and the NotificationManager are all resolved against this context,
        // the current activity's application or else the service itself.
        Context ctx = lastActivity == null ? this : lastActivity.getApplicationContext();
        // One-element array so the download thread can hand its bitmap back to this method.
        final Bitmap icon[] = {null};

        Intent getLaunchIntent = new Intent(Intent.ACTION_MAIN);
        ComponentName compName = null;
        if (lastActivity == null) {
            compName = new ComponentName(getPackageName(), getLauncherClass(getPackageName()));
        } else {
            compName = lastActivity.getComponentName();
        }
        getLaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        getLaunchIntent.setComponent(compName);
        getLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent contentIntent = null;

        // Android 12 blocks activity starts from receivers launched by a notification tap. There
        // the tap opens the activity directly, while older versions broadcast to the receiver;
        // both carry the full JSON under "notification".
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intent = new Intent(ctx, CGTramolineActivity.class);
            intent.putExtra("notification", notification);
            contentIntent = PendingIntent.getActivity(ctx, notificationCount.incrementAndGet(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            Intent intent = new Intent(ctx, DispatchNotificationReceiver.class);
            intent.putExtra("notification", notification);
            contentIntent = PendingIntent.getBroadcast(ctx, notificationCount.incrementAndGet(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // The notification id is the current millisecond count narrowed to int (its low 32 bits),
        // so posts made in different milliseconds get different ids.
        int id = (int) Calendar.getInstance().getTimeInMillis();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Nonzero only when the app ships its own dd_notification_layout; the value decides both
        // the layout here and the background view id later.
        int customLayoutId = ResourceUtils.getLayoutId(ctx, "dd_notification_layout");
        String packageName = ctx.getPackageName();
        String layoutName = "dd_notification_layout";
        // Banner uses notification_banner_layout. Otherwise dd_notification_layout is used when it
        // exists (id > 0), else notification_layout.
        if (isBanner) {
            layoutName = "notification_banner_layout";
        } else {
            if (customLayoutId <= 0) {
                layoutName = "notification_layout";
            }
        }
        RemoteViews contentView = new RemoteViews(packageName, ResourceUtils.getLayoutId(ctx, layoutName));
        // The expanded view is only filled and attached for banners.
        RemoteViews exContentView = new RemoteViews(ctx.getPackageName(), ResourceUtils.getLayoutId(ctx, "notification_ex_layout"));
        try {
            JSONObject pushObject = new JSONObject(notification);
            String titleOrigin = null;
            String bodyOrigin = null;
            // An optional color prefixes a font tag that Html.fromHtml renders. For example,
            // title_color "#FF0000" and title "Win" give "<font color='#FF0000'>Win".
            if (pushObject.has("title")) {
                titleOrigin = pushObject.getString("title");
                StringBuilder sb = new StringBuilder();
                if (pushObject.has("title_color")) {
                    sb.append(String.format("<font color='%s'>", pushObject.getString("title_color")));
                }
                sb.append(titleOrigin);
                String displayText = sb.toString();
                contentView.setTextViewText(ResourceUtils.getId(ctx, "notification_title"), Html.fromHtml(displayText));
                if (isBanner) {
                    exContentView.setTextViewText(ResourceUtils.getId(ctx, "notification_title"), Html.fromHtml(displayText));
                }
            }
            if (pushObject.has("body")) {
                bodyOrigin = pushObject.getString("body");
                StringBuilder sb = new StringBuilder();
                if (pushObject.has("body_color")) {
                    sb.append(String.format("<font color='%s'>", pushObject.getString("body_color")));
                }
                sb.append(bodyOrigin);
                String displayText = sb.toString();
                contentView.setTextViewText(ResourceUtils.getId(ctx, "notification_body"), Html.fromHtml(displayText));
                if (isBanner) {
                    exContentView.setTextViewText(ResourceUtils.getId(ctx, "notification_body"), Html.fromHtml(displayText));
                }
            }

            // nothing to show: no notification is posted
            if (TextUtils.isEmpty(titleOrigin) && TextUtils.isEmpty(bodyOrigin)) {
                return;
            }
            // All named resources below are looked up in the context's package; an identifier of 0
            // means the name was not found.
            Resources resources = ctx.getResources();
            if (pushObject.has("sound")) {
                String soundName = pushObject.getString("sound");
                int soundId = resources.getIdentifier(soundName, "raw", ctx.getPackageName());
                if (soundId > 0) {
                    soundUri = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + soundId);
                }
            }
            String backgroundName = "dd_custom_background";
            // A supplied background name is kept only if a drawable by that name exists; otherwise
            // the default dd_custom_background is used.
            if (pushObject.has("background")) {
                backgroundName = pushObject.getString("background");
                if (resources.getIdentifier(backgroundName, "drawable", ctx.getPackageName()) <= 0) {
                    backgroundName = "dd_custom_background";
                }
            }

            String bannerName = "dd_custom_banner";
            // Same check for the banner drawable, falling back to dd_custom_banner.
            if (pushObject.has("banner")) {
                bannerName = pushObject.getString("banner");
                if (resources.getIdentifier(bannerName, "drawable", ctx.getPackageName()) <= 0) {
                    bannerName = "dd_custom_banner";
                }
            }

            // The icon value is a URL fetched on a separate thread. This thread sleeps 2500 ms and
            // then uses whatever bitmap has been stored by then.
            if (pushObject.has("icon")) {
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL iconUrl = new URL(pushObject.getString("icon"));
                            try (InputStream in = iconUrl.openConnection().getInputStream()) {
                                icon[0] = BitmapFactory.decodeStream(in);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                new Thread(run).start();
                // give the icon download a short time to finish
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // With no icon URL, or a failed or slow download, the bundled dd_custom_icon drawable
            // is used.
            if (icon[0] == null) {
                icon[0] = BitmapFactory.decodeResource(resources, resources.getIdentifier("dd_custom_icon", "drawable", ctx.getPackageName()));
            }
            contentView.setImageViewBitmap(ResourceUtils.getId(ctx, "notification_icon"), icon[0]);

            // The background target must match the layout chosen earlier: noti_ba_layout with the
            // banner drawable for banners, otherwise custom_layout or noti_layout (per
            // customLayoutId) with the background drawable.
            String layout = null;
            String bgName = null;
            if (isBanner) {
                layout = "noti_ba_layout";
                bgName = bannerName;
            } else {
                if (customLayoutId > 0) {
                    layout = "custom_layout";
                } else {
                    layout = "noti_layout";
                }
                bgName = backgroundName;
            }
            // setInt invokes setBackgroundResource on the named view when the notification is
            // rendered, passing the resolved drawable id.
            contentView.setInt(ResourceUtils.getId(ctx, layout), "setBackgroundResource",
                    resources.getIdentifier(bgName, "drawable", ctx.getPackageName()));

            // The banner's expanded view takes the background drawable, not the banner one.
            if (isBanner) {
                exContentView.setInt(ResourceUtils.getId(ctx, "noti_ex_layout"), "setBackgroundResource", resources.getIdentifier(backgroundName, "drawable", ctx.getPackageName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Small icon is the fp__gcm_icon drawable, or the application icon when that drawable is
        // missing (id 0).
        int iconId = ResourceUtils.getDrawableId(ctx, "fp__gcm_icon");
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("small icon id: " + iconId)
                .build());
        if (iconId == 0) {
            iconId = ctx.getApplicationInfo().icon;
        }

        NotificationCompat.Builder notificationBuilder = null;

        // Banners attach the expanded view with DecoratedCustomViewStyle so the system header
        // frames both custom views. The channel id is the package name, matching
        // createNotificationChannel.
        if (isBanner) {
            notificationBuilder = new NotificationCompat.Builder(ctx, ctx.getPackageName())
                    .setSmallIcon(iconId)
                    .setCustomContentView(contentView)
                    .setCustomBigContentView(exContentView)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setSound(soundUri)
                    .setContentIntent(contentIntent);
        } else {
            notificationBuilder = new NotificationCompat.Builder(ctx, ctx.getPackageName())
                    .setSmallIcon(iconId)
                    .setCustomContentView(contentView)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setSound(soundUri)
                    .setContentIntent(contentIntent);
        }

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8+ needs the channel before notify. Recreating an existing channel only updates
        // its name and description, so the sound passed here applies only when the channel is
        // first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                createNotificationChannel(notificationManager, soundUri);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Standard-style notification from the same JSON shape: title and body as content text, the
     * icon URL as large icon and the background URL as a big picture. Every failure is caught at
     * the end, skipping the post.
     */
    private void sendNotification(final String notification) {

        try {
            Activity lastActivity = ContextConstantUtils.getCurrentActivity();
            Context ctx = lastActivity == null ? this : lastActivity.getApplicationContext();
            final Bitmap background[] = {null};
            final Bitmap icon[] = {null};

            ComponentName compName = null;
            if (lastActivity == null) {
                compName = new ComponentName(getPackageName(), getLauncherClass(getPackageName()));
            } else {
                compName = lastActivity.getComponentName();
            }

            PendingIntent contentIntent = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent intent = new Intent(ctx, CGTramolineActivity.class);
                intent.putExtra("notification", notification);
                contentIntent = PendingIntent.getActivity(ctx, notificationCount.incrementAndGet(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }else{
                Intent intent = new Intent(ctx, DispatchNotificationReceiver.class);
                intent.putExtra("notification", notification);
                contentIntent = PendingIntent.getBroadcast(ctx, notificationCount.incrementAndGet(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }

            // Same millisecond-based id as the custom variant.
            int id = (int) Calendar.getInstance().getTimeInMillis();
            int iconId = ResourceUtils.getDrawableId(ctx, "fp__gcm_icon");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                    CGNormalReportLog.CAFFEINE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("small icon id: " + iconId)
                    .build());
            if (iconId == 0) {
                iconId = ctx.getApplicationInfo().icon;
            }

            JSONObject pushObject = new JSONObject(notification);
            String titleOrigin = "";
            String bodyOrigin = "";
            // Title and body may be wrapped in a font tag for color. When absent they stay "" and
            // render as empty text.
            if (pushObject.has("title")) {
                StringBuilder sb = new StringBuilder();
                if (pushObject.has("title_color")) {
                    sb.append(String.format("<font color='%s'>", pushObject.getString("title_color")));
                }
                titleOrigin = sb.append(pushObject.getString("title")).toString();
            }
            if (pushObject.has("body")) {
                StringBuilder sb = new StringBuilder();
                if (pushObject.has("body_color")) {
                    sb.append(String.format("<font color='%s'>", pushObject.getString("body_color")));
                    bodyOrigin = sb.append(pushObject.getString("body")).toString();
                } else {
                    bodyOrigin = pushObject.getString("body");
                }
            }
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (pushObject.has("sound")) {
                String soundName = pushObject.getString("sound");
                int soundId = ctx.getResources().getIdentifier(soundName, "raw", ctx.getPackageName());
                if (soundId > 0) {
                    soundUri = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + soundId);
                }
            }

            // Both images are fetched one after the other on a single thread, background first. An
            // exception on the background URL also stops the icon download, leaving both to the
            // bundled fallbacks.
            if (pushObject.has("background") || pushObject.has("icon")) {
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pushObject.has("background")) {
                                URL url = new URL(pushObject.getString("background"));
                                try (InputStream in = url.openConnection().getInputStream()) {
                                    background[0] = BitmapFactory.decodeStream(in);
                                }
                            }
                            if (pushObject.has("icon")) {
                                URL url = new URL(pushObject.getString("icon"));
                                try (InputStream in = url.openConnection().getInputStream()) {
                                    icon[0] = BitmapFactory.decodeStream(in);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                new Thread(run).start();
                // give the image downloads a short time to finish
                Thread.sleep(2500);
            }

            // Fallback drawables are used for whichever image was not obtained within the wait.
            if (background[0] == null) {
                background[0] = BitmapFactory.decodeResource(ctx.getResources(), ctx.getResources().getIdentifier("dd_custom_background", "drawable", ctx.getPackageName()));
            }
            if (icon[0] == null) {
                icon[0] = BitmapFactory.decodeResource(ctx.getResources(), ctx.getResources().getIdentifier("dd_custom_icon", "drawable", ctx.getPackageName()));
            }
            // BigPictureStyle is used whenever a background bitmap exists, with bigLargeIcon(null)
            // hiding the large icon when expanded. BigTextStyle is used only when no background
            // bitmap could be obtained.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, ctx.getPackageName())
                    .setSmallIcon(iconId)
                    .setLargeIcon(icon[0])
                    .setContentTitle(Html.fromHtml(titleOrigin))
                    .setContentText(Html.fromHtml(bodyOrigin))
                    .setStyle(background[0] != null ?
                            new NotificationCompat.BigPictureStyle().bigPicture(background[0]).bigLargeIcon(null) : new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(bodyOrigin)))
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentIntent(contentIntent);

            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);


            // Unlike the custom variant, a NameNotFoundException here reaches the outer catch and
            // the notification is not posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(notificationManager, soundUri);
            }

            notificationManager.notify(id, notificationBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates or updates the single channel used by both builders. Its id is the package name and
     * its name comes from the cg_fcm_push_channel_id string. It has default importance, the
     * caller's sound, lights, and vibration.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(NotificationManager notificationManager, Uri soundUri) throws PackageManager.NameNotFoundException {


        Activity lastActivity = ContextConstantUtils.getCurrentActivity();
        Context applicationContext = lastActivity == null ? this : lastActivity.getApplicationContext();

        String channelId = applicationContext.getPackageName();
        String channelName = ResourceUtils.getString(applicationContext, "cg_fcm_push_channel_id");
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        notificationChannel.setDescription("CaltaNix game");
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        // Vibration timings in milliseconds alternate off and on, starting with an initial 100 ms
        // delay.
        notificationChannel.setVibrationPattern(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Returns the class name of the first activity in the package that answers MAIN/LAUNCHER.
     */
    private String getLauncherClass(String packageName) {

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(packageName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> infos = getPackageManager().queryIntentActivities(intent, 0);


        // Requires at least one launcher activity: next() on an empty result throws rather than
        // reaching the null check.
        ResolveInfo ri = infos.iterator().next();
        return ri != null ? ri.activityInfo.name : null;
    }

}
