/*
 * Exercises push handling from the launcher activity onward under Robolectric. Before each test,
 * start() brings up the local server, a new request queue and AceLaunchActivity, and points
 * CGCaffeineWrapper's delegate at the unity list so that every message meant for Unity is captured
 * as raw JSON. Messages are injected by calling onMessageReceived on a freshly built
 * DDFirebaseMessagingService. Taps are replayed by launching CGTramolineActivity or by
 * broadcasting to DispatchNotificationReceiver. Outcomes are read from three places: the unity
 * list, which unity() consumes one message at a time; the records held by LogEndpoint and
 * PushRegisterEndpoint; and the shadow NotificationManager. Server records persist between tests,
 * so reports are filtered by a random campaign id.
 */
package com.caltanix.sdk.caffeine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.caffeine.fcm.CGTramolineActivity;
import com.caltanix.sdk.caffeine.fcm.DDFirebaseMessagingService;
import com.caltanix.sdk.caffeine.fcm.DispatchNotificationReceiver;
import com.caltanix.sdk.SdkTest;
import com.caltanix.sdk.unity3d.CGCaffeineWrapper;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.d01.global.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.vallenix.acelauncher.AceLaunchActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.LogEndpoint;
import standin.PushRegisterEndpoint;
import standin.StandInServer;
import supportdesk.SupportDesk;

/**
 * Push from the real start: Unity's callback set through CGCaffeineWrapper, messages delivered
 * to the manifest's messaging service, taps through the trampoline and the receiver, results seen
 * at the stand-in server, in the notification manager and in what Unity gets.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Raw JSON strings handed to the delegate, in the order they arrived; unity() removes each one
     * it returns.
     */
    private final List<String> unity = new ArrayList<>();
    /**
     * Kept so that tests can pause and stop the launcher to put the app in the background, or pass
     * it permission results.
     */
    private ActivityController<AceLaunchActivity> launcher;
    private Application app;

    @Before
    public void start() throws Exception {
        StandInServer.start();
        SdkTest.newRequestQueue();
        launcher = Robolectric.buildActivity(AceLaunchActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        CGCaffeineWrapper.setDelegate(unity::add);
    }

    /** The next message Unity got for this callback function. */
    private JSONObject unity(String function) throws Exception {
        // After the wait the message is looked up again and removed, so a second call for the same
        // function returns the next matching message rather than the same one.
        assertTrue("no " + function, SdkTest.await(() -> find(function) != null));
        String message = find(function);
        unity.remove(message);
        return new JSONObject(message);
    }

    private String find(String function) {
        // The loop runs over a copy, so messages the delegate adds during the scan cannot break
        // the iteration.
        for (String message : new ArrayList<>(unity)) {
            // Matching is by the serialized field text, so it relies on the message having no
            // whitespace around the colon.
            if (message.contains("\"callback_function_name\":\"" + function + "\"")) {
                return message;
            }
        }
        return null;
    }

    /**
     * Creates an express account and waits until a user id is set; that id is the fpid the push
     * registration is stored under.
     */
    private static String login() throws InterruptedException {
        CGAccount.getInstance().createNewExpressAccount();
        assertTrue(SdkTest.await(() -> !ContextConstantUtils.getUserId().isEmpty()));
        return ContextConstantUtils.getUserId();
    }

    private static void deliver(Map<String, String> data, RemoteMessage.Notification notification) throws InterruptedException {
        // Each message gets a newly created service; the sender "1234567890" must come back as the
        // from property of the delivered report.
        Robolectric.buildService(DDFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("1234567890", data, notification));
        // Without this pause, two messages delivered within the same millisecond would share an
        // id, the second notification would replace the first, and the count of posted
        // notifications would drop.
        Thread.sleep(2); // the notification id is the time in ms
    }

    /**
     * Builds a data payload with campaign_id, push_id "p-" plus the campaign, and the given
     * key/value pairs; an odd number of pairs throws ArrayIndexOutOfBoundsException on the last
     * key.
     */
    private static Map<String, String> push(String campaign, String... pairs) {
        Map<String, String> data = new HashMap<>();
        data.put("campaign_id", campaign);
        data.put("push_id", "p-" + campaign);
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    /** The accepted reports of this event and campaign. */
    private static List<JSONObject> reports(String event, String campaign) {
        List<JSONObject> list = new ArrayList<>();
        // Reports are recorded under the tag "push_" plus the event name, for example push_open
        // with event open.
        for (JSONObject e : LogEndpoint.received("push_" + event, event)) {
            if (campaign.equals(e.optJSONObject("properties").optString("campaign_id"))) {
                list.add(e);
            }
        }
        return list;
    }

    private static String campaign() {
        // Eight characters of a random UUID keep each campaign apart from records left by earlier
        // tests.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private List<Notification> posted() {
        // The main looper is idled first, so that work posted there has run before the
        // notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent tapIntent(String packageName, String campaign, String payload) throws Exception {
        // The extra has the same shape the notifications carry: the push data plus package_name,
        // as a JSON string under "notification".
        return new Intent().putExtra("notification", new JSONObject(push(campaign, "payload", payload))
                .put("package_name", packageName).toString());
    }

    /** The campaign ids queued on the device. */
    private int queued() {
        try {
            // Any failure to read the stored ids, for example before anything has been stored,
            // yields -1, so callers polling for a count keep waiting instead of throwing.
            return ((Collection<?>) ObjectStorageUtils.readState(app, "FcmCustomIds")).size();
        } catch (Exception e) {
            return -1;
        }
    }

    private ComponentName nextStarted() {
        // Takes the next activity start recorded by the shadow application, or null when there is
        // none.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getComponent();
    }

    @Test
    public void tokenRegisteredAfterLogin() throws Exception {
        String fpid = login();
        JSONObject ready = unity("OnSdkPushRegisterReadyMessage");
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(ready.getBoolean("isRegister"));
        assertEquals(token, ready.getString("pushToken"));
        JSONObject registration = PushRegisterEndpoint.registration(fpid);
        assertEquals(token, registration.getString("push_token"));
        // 2210 is the gameId that registrationSignatureAndRefusal restores after changing it.
        assertEquals("2210", registration.getString("game_id"));
        assertEquals(token, SupportDesk.getPushToken());
    }

    /** Optional fields take their place in the signed key order; a game the server doesn't serve is refused. */
    @Test
    public void registrationSignatureAndRefusal() throws Exception {
        // The game user id is set before login, so the registration must include game_user_id.
        ContextConstantUtils.getCurrentUser().update("s1", "game-user-7", "Hero", "3", "1", true);
        String fpid = login();
        assertTrue(unity("OnSdkPushRegisterReadyMessage").getBoolean("isRegister"));
        assertEquals("game-user-7", PushRegisterEndpoint.registration(fpid).getString("game_user_id"));

        int refused = PushRegisterEndpoint.refused();
        // The server does not serve this game id; finally restores the default so that later tests
        // register normally.
        ContextConstantUtils.gameId = "9999";
        try {
            String other = login();
            assertFalse(unity("OnSdkPushRegisterReadyMessage").getBoolean("isRegister"));
            assertNull(PushRegisterEndpoint.registration(other));
            // Exactly one refusal is expected for the second login.
            assertEquals(refused + 1, PushRegisterEndpoint.refused());
        } finally {
            ContextConstantUtils.gameId = "2210";
        }
    }

    @Test
    public void foregroundDataMessageGoesToUnityAndIsReported() throws Exception {
        login();
        String campaign = campaign();
        // A data-only message while the launcher is in the foreground goes straight to Unity with
        // appState 1. Delivered and open are each reported once, open with app_focus true, and no
        // notification is posted.
        deliver(push(campaign, "payload", "{\"gift\":1}", "title", "Hi"), null);
        JSONObject message = unity("OnSdkReceiveNotificationMessage");
        assertEquals(1, message.getInt("appState"));
        assertEquals("google", message.getString("channel"));
        assertEquals("{\"gift\":1}", message.getString("message"));
        assertTrue(SdkTest.await(() -> reports("delivered", campaign).size() == 1 && reports("open", campaign).size() == 1));
        JSONObject delivered = reports("delivered", campaign).get(0).getJSONObject("properties");
        assertEquals("1234567890", delivered.getString("from"));
        assertEquals("p-" + campaign, delivered.getString("push_id"));
        assertEquals("Hi", new JSONObject(delivered.getString("receive_data")).getString("title"));
        assertTrue(reports("open", campaign).get(0).getJSONObject("properties").getBoolean("app_focus"));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void backgroundDataMessagesPostNotificationsOfEachType() throws Exception {
        // Pausing and stopping the launcher puts the app in the background, where data messages
        // post notifications instead of reaching Unity.
        launcher.pause().stop();
        deliver(push(campaign(), "type", "left", "title", "Left", "body", "b1"), null);
        deliver(push(campaign(), "type", "full_left", "title", "Banner", "body", "b2"), null);
        deliver(push(campaign(), "type", "full_right", "title", "Right", "body", "b3"), null);
        deliver(push(campaign(), "title", "Plain", "body", "b4"), null);
        deliver(push(campaign()), null); // nothing to show
        deliver(new HashMap<>(), null); // empty message
        List<Notification> notifications = posted();
        // Six messages are delivered but only four are posted, because the last two carry nothing
        // to show.
        assertEquals(4, notifications.size());
        Map<Integer, Integer> layouts = new HashMap<>();
        for (Notification n : notifications) {
            // Layout 0 stands for a notification without a custom content view. Only the
            // full_right message ("Right") is expected to use it; left and the untyped message use
            // notification_layout, and full_left uses the banner with notification_ex_layout
            // expanded.
            int layout = n.contentView == null ? 0 : n.contentView.getLayoutId();
            layouts.merge(layout, 1, Integer::sum);
            assertEquals(app.getPackageName(), n.getChannelId());
            assertEquals(R.drawable.fp__gcm_icon, n.getSmallIcon().getResId());
            // Every tap intent targets the trampoline activity and carries the push JSON with this
            // app's package_name.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(CGTramolineActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(app.getPackageName(), new JSONObject(tap.getStringExtra("notification")).getString("package_name"));
            if (layout == R.layout.notification_banner_layout) {
                assertEquals(R.layout.notification_ex_layout, n.bigContentView.getLayoutId());
            } else if (layout == 0) {
                assertEquals("Right", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            }
        }
        assertEquals(2, (int) layouts.get(R.layout.notification_layout));
        assertEquals(1, (int) layouts.get(R.layout.notification_banner_layout));
        assertEquals(1, (int) layouts.get(0));
        // The channel created for these notifications uses the package name as its id and is named
        // "Game notifications".
        assertEquals("Game notifications", ((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotificationChannel(app.getPackageName()).getName().toString());
        assertTrue(unity.isEmpty());
    }

    @Test
    public void notificationOnlyMessageAndSupportPush() throws Exception {
        // With the launcher still in the foreground, a notification-only message with null data
        // passes its title and body to Unity as the message JSON.
        deliver(null, new RemoteMessage.Notification("Sale", "Today only"));
        JSONObject payload = new JSONObject(unity("OnSdkReceiveNotificationMessage").getString("message"));
        assertEquals("Sale", payload.getString("title"));
        assertEquals("Today only", payload.getString("body"));

        int unread = SupportDesk.fetchUnreadCount().getResult();
        // A message marked with the support origin is routed to SupportDesk, raising its unread
        // count by one, and nothing reaches Unity.
        deliver(push(campaign(), "origin", "helpshift"), null);
        assertEquals(unread + 1, (int) SupportDesk.fetchUnreadCount().getResult());
        assertTrue(unity.isEmpty());
    }

    @Test
    public void tapThroughTrampolineStartsLauncherAndReportsOpen() throws Exception {
        login();
        launcher.pause().stop();
        String campaign = campaign();
        deliver(push(campaign, "title", "Come back", "payload", "{\"p\":2}"), null);
        PendingIntent tap = posted().get(0).contentIntent;
        // Clearing the list drops the register-ready message left by login, so the check below
        // sees only what the tap produced.
        unity.clear();
        CGTramolineActivity trampoline = Robolectric.buildActivity(CGTramolineActivity.class,
                shadowOf(tap).getSavedIntent()).setup().get();
        assertEquals("{\"p\":2}", unity("OnSdkReceiveNotificationMessage").getString("message"));
        assertEquals(AceLaunchActivity.class.getName(), nextStarted().getClassName());
        // The open report arrives with app_focus false, and the trampoline finishes after starting
        // the launcher.
        assertTrue(SdkTest.await(() -> reports("open", campaign).size() == 1 && trampoline.isFinishing()));
        JSONObject open = reports("open", campaign).get(0).getJSONObject("properties");
        assertFalse(open.getBoolean("app_focus"));
        assertEquals("p-" + campaign, open.getString("push_id"));
    }

    /** Opens tapped before login are queued on the device, survive a restart and go after login in order. */
    @Test
    public void tapThroughReceiverQueuesOpensUntilLogin() throws Exception {
        String first = campaign();
        String second = campaign();
        for (String campaign : new String[]{first, second}) {
            // Each tap is sent explicitly to the receiver; it must start the launcher and pass the
            // payload to Unity even before login.
            app.sendBroadcast(tapIntent(app.getPackageName(), campaign, "{}").setClass(app, DispatchNotificationReceiver.class));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(AceLaunchActivity.class.getName(), nextStarted().getClassName());
            unity("OnSdkReceiveNotificationMessage");
        }
        // With no user logged in, both campaign ids wait in the device queue instead of being
        // reported.
        assertTrue(SdkTest.await(() -> queued() == 2));
        Robolectric.buildActivity(AceLaunchActivity.class).setup(); // a later start reads the stored queue
        String fpid = login();
        // After login both opens arrive, the first before the second, both under the new user's
        // fpid, and the queue empties.
        assertTrue(SdkTest.await(() -> reports("open", second).size() == 1));
        assertEquals(1, reports("open", first).size());
        assertTrue(LogEndpoint.received("push_open", "open").indexOf(reports("open", first).get(0))
                < LogEndpoint.received("push_open", "open").indexOf(reports("open", second).get(0)));
        assertEquals(fpid, reports("open", first).get(0).getString("user_id"));
        assertTrue(SdkTest.await(() -> queued() == 0));
    }

    /** Only the game's own notifications reach the listener; with no listener the tap waits for one. */
    @Test
    public void tapPackageCheckAndClickBack() throws Exception {
        // A tap for another package still starts the launcher, but its payload must not reach
        // Unity, as the check below confirms.
        Robolectric.buildActivity(CGTramolineActivity.class, tapIntent("com.other.game", campaign(), "{\"o\":1}")).setup();
        assertEquals(AceLaunchActivity.class.getName(), nextStarted().getClassName());

        // With the listener removed, this game's tap is held, and the broadcast for another
        // package is ignored.
        CGCaffeine.registerPushNotificationListener(null);
        Robolectric.buildActivity(CGTramolineActivity.class, tapIntent(app.getPackageName(), campaign(), "{\"mine\":1}")).setup();
        app.sendBroadcast(tapIntent("com.other.game", campaign(), "{\"o\":2}").setClass(app, DispatchNotificationReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unity.isEmpty());

        // Setting the delegate again hands over the held tap as OnPushNotificationClickBack with
        // its pushMessage.
        CGCaffeineWrapper.setDelegate(unity::add);
        assertEquals("{\"mine\":1}", unity("OnPushNotificationClickBack").getString("pushMessage"));
        // A second registration gets nothing, so a held tap is delivered only once.
        CGCaffeineWrapper.setDelegate(unity::add);
        assertTrue(unity.isEmpty());
    }

    /** A tap whose extra is missing still opens the game and reports nothing. */
    @Test
    public void receiverWithoutNotificationExtra() throws Exception {
        app.sendBroadcast(new Intent().setClass(app, DispatchNotificationReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AceLaunchActivity.class.getName(), nextStarted().getClassName());
        assertTrue(unity.isEmpty());
    }

    @Test
    public void notificationAuthorizationStatusAndSettings() throws Exception {
        // Status 3 is expected while notifications are enabled and 2 once the shadow disables
        // them, and isNotificationStatus agrees with each.
        CGCaffeineWrapper.getAppNotificationAuthorizationStatus();
        assertEquals(3, unity("OnGetNotificationAuthorizationStatus").getInt("status"));
        assertTrue(CGCaffeineWrapper.isNotificationStatus());
        shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        CGCaffeineWrapper.getAppNotificationAuthorizationStatus();
        assertEquals(2, unity("OnGetNotificationAuthorizationStatus").getInt("status"));
        assertFalse(CGCaffeineWrapper.isNotificationStatus());

        // Opening the settings must start the app notification settings screen for this package.
        CGCaffeineWrapper.showNotificationSettings();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void permissionResultsGiveUnityTheNotificationStatus() throws Exception {
        String[] notifications = {Manifest.permission.POST_NOTIFICATIONS};
        // Request code 7 with POST_NOTIFICATIONS granted gives status 3 and denied gives 2, while
        // a result for CAMERA sends Unity nothing.
        launcher.get().onRequestPermissionsResult(7, notifications, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(3, unity("OnNotificationAuthorizationStatus").getInt("status"));
        launcher.get().onRequestPermissionsResult(7, notifications, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(2, unity("OnNotificationAuthorizationStatus").getInt("status"));
        launcher.get().onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(unity.isEmpty());
    }
}
