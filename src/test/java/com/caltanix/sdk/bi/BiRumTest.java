/*
 * Checks that BI and RUM events reach the local server's log endpoint under Robolectric. Each test
 * starts the SDK with SdkTest.start and triggers events through event classes or CGDataControl. It
 * then polls the records LogEndpoint has collected, keyed by app tag and event name. Those records
 * build up across tests, so a test matches its event either by counting from a size taken before
 * the trigger or by a property value it sets itself.
 */
package com.caltanix.sdk.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.SdkTest;
import com.caltanix.sdk.bi.data.CGBiDataMsg;
import com.caltanix.sdk.bi.events.BiGameInfoEvent;
import com.caltanix.sdk.rum.events.RumTraceNormalEvent;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LogEndpoint;

/**
 * BI and RUM events from the real start reach the log endpoint of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BiRumTest {

    /**
     * App tag of the BI channel; it is also expected back as app_id in the attribution data.
     */
    private static final String BI = "d01global";
    private static final String RUM = "d01global_rum";

    /** Waits for an event of that tag and name whose properties hold key=value. */
    private static JSONObject await(String tag, String event, String key, String value) throws Exception {
        // A one-element array lets the polling lambda record a match, since a lambda can only
        // capture effectively final locals.
        JSONObject[] found = new JSONObject[1];
        SdkTest.await(() -> {
            // Every poll rescans all records of the tag and event, and a later match overwrites an
            // earlier one, so the last matching record is returned.
            for (JSONObject e : LogEndpoint.received(tag, event)) {
                // Values are compared as text through optString, so a numeric property such as
                // 1600000000000 matches the string "1600000000000".
                if (value.equals(e.optJSONObject("properties").optString(key))) {
                    found[0] = e;
                }
            }
            return found[0] != null;
        });
        // The boolean that SdkTest.await returns is not used; this assertion names the missing
        // event and key instead.
        assertTrue(event + " with " + key + "=" + value + " not received", found[0] != null);
        return found[0];
    }

    @Test
    public void gameInfoEventArrives() throws Exception {
        // a device always has the sticky battery state
        Activity activity = SdkTest.start();
        // Only level 40 of scale 100 is put in the sticky battery intent, with no plug or status
        // extra; the event is then expected to report is_charging as "0".
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The installer set here is what install_source must report.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        // Earlier tests leave dsc_gameinfo records behind, so the first new record sits at index
        // before.
        int before = LogEndpoint.received(BI, "dsc_gameinfo").size();
        new BiGameInfoEvent().trace();
        assertTrue(SdkTest.await(() -> LogEndpoint.received(BI, "dsc_gameinfo").size() > before));
        JSONObject event = LogEndpoint.received(BI, "dsc_gameinfo").get(before);
        assertEquals("2.0", event.getString("data_version"));
        JSONObject properties = event.getJSONObject("properties");
        assertEquals("android_phone", properties.getString("data_from"));
        assertEquals("0", properties.getString("is_charging"));
        assertEquals("com.android.vending", properties.getString("install_source"));
        // Only presence is checked, because these values come from the emulated device.
        assertTrue(properties.has("network_type") && properties.has("screen_width") && properties.has("is_whatsapp_installed"));
    }

    @Test
    public void newUserEventArrivesWithItsCreationTime() throws Exception {
        Activity activity = SdkTest.start();
        // The stored creation record pairs fpid u42 with a timestamp, which must come out as
        // install_ts on the BI event and created_ts on the RUM event.
        LocalStorageUtils.save(activity, "created_ts", "{\"fpid\":\"u42\",\"created_ts\":1600000000000}");
        ContextConstantUtils.getCurrentUser().setUid("u42");
        CGDataControl.logNewUser("u42");
        JSONObject event = await(BI, "new_user", "install_ts", "1600000000000");
        assertEquals("u42", event.getString("user_id"));
        // the base event also reports the creation record as RUM
        JSONObject rum = await(RUM, "new_user", "fpid", "u42");
        assertEquals(1600000000000L, rum.getJSONObject("properties").getLong("created_ts"));
    }

    @Test
    public void rumEventsArrive() throws Exception {
        SdkTest.start();
        JsonObject extra = new JsonObject();
        extra.addProperty("push_token", "token-r1");
        new RumTraceNormalEvent("registerPushToken", extra).trace();
        JSONObject event = await(RUM, "registerPushToken", "push_token", "token-r1");
        assertEquals("1.0", event.getString("data_version"));
        assertEquals("success", event.getJSONObject("properties").getString("http_status"));
    }

    @Test
    public void traceDataOnTheBiChannelOnly() throws Exception {
        SdkTest.start();
        // Channel 8 and a session_end with no session running must both produce nothing, while the
        // channel-4 event arrives with its social_type.
        CGDataControl.traceData("BiOtherChannel", new JSONObject().put("marker", "c8"), 8);
        CGDataControl.traceData("session_end", null, 4); // no session started: dropped, not thrown
        CGDataControl.traceData("BiKpiDscDataEvent", new JSONObject().put("social_type", "google").put("marker", "c4"), 4);
        assertEquals("google", await(BI, "BiKpiDscDataEvent", "marker", "c4").getJSONObject("properties").getString("social_type"));
        // These are checked only after the c4 event, sent after them, has arrived, so the earlier
        // calls have had their chance to send.
        assertTrue(LogEndpoint.received(BI, "BiOtherChannel").isEmpty());
        assertTrue(LogEndpoint.received(BI, "session_end").isEmpty());

        // session_start sent with channel -1 still sets the session flag that session_end later
        // clears.
        CGDataControl.traceData("session_start", new JSONObject().put("marker", "s1"), -1);
        assertTrue(CGBi.isIsSessionStarted());
        CGDataControl.traceData("session_end", new JSONObject().put("marker", "s1"), 4);
        await(BI, "session_end", "marker", "s1");
        assertFalse(CGBi.isIsSessionStarted());
    }

    @Test
    public void dataMessagesHoldRealValues() throws Exception {
        Activity activity = SdkTest.start();
        // The private static createSessionId is invoked by reflection so that the session id is a
        // known value for the checks below.
        ReflectionUtils.invokePrivateStaticMethod("com.caltanix.sdk.bi.CGSDKBiSession", "createSessionId",
                new Class[]{String.class}, "bi-session-1");
        LocalStorageUtils.save(activity, "google_ad_id", "gaid-1");
        // no installer on this device: the stored network value stands in
        LocalStorageUtils.save(activity, "install_source_network", "store-1");
        JsonObject properties = CGBiDataMsg.getBiProperties();
        assertEquals("bi-session-1", properties.get("session_id").getAsString());
        // Unlike the dsc_gameinfo properties, the shared BI properties must not carry data_from.
        assertFalse(properties.has("data_from"));
        assertEquals("gaid-1", properties.get("gaid").getAsString());

        JsonObject self = CGBiDataMsg.getSelfAttributionBaseData();
        assertEquals("store-1", self.get("install_source").getAsString());
        assertEquals("gaid-1", self.get("gaid").getAsString());
        assertTrue(self.has("lang") && self.has("android_id") && self.has("app_version"));

        // With the recent user id wiped, the attribution data falls back to user_id "unknown".
        LocalStorageUtils.wipe(activity, ContextConstantUtils.KEY_RECENTLY_USERID);
        JSONObject attribution = CGBiDataMsg.getBiAttributionData("event_3", 5L);
        assertEquals("unknown", attribution.getString("user_id"));
        assertEquals(BI, attribution.getString("app_id"));
        assertEquals("2.0", attribution.getString("data_version"));
        assertEquals("bi-session-1", attribution.getString("session_id"));

        // Accepted event names run from event_1 to event_30 and are written with no leading zero;
        // event_01 and event_31 are rejected.
        assertTrue(CGBiDataMsg.isAvailableSelfAttributionEventName("event_1") && CGBiDataMsg.isAvailableSelfAttributionEventName("event_30"));
        assertFalse(CGBiDataMsg.isAvailableSelfAttributionEventName("event_01") || CGBiDataMsg.isAvailableSelfAttributionEventName("event_31"));
        assertFalse(CGBiDataMsg.isAvailableSelfAttributionParamName("param_0") || CGBiDataMsg.isAvailableSelfAttributionParamName("param_11"));
        // getAvailableParams keeps only valid param names and turns their values into strings, so
        // {"param_10":5,"other":1} becomes {"param_10":"5"}.
        JSONObject params = CGBiDataMsg.getAvailableParams(new JSONObject().put("param_10", 5).put("other", 1));
        assertEquals("{\"param_10\":\"5\"}", params.toString());
    }

    @Test
    public void badSignatureIsRefusedAndUnreachableEndpointIsChecked() throws Exception {
        SdkTest.start();
        String server = "http://127.0.0.1:" + standin.StandInServer.PORT;
        try {
            int refused = LogEndpoint.refused();
            // Re-initialising with a wrong app_key makes the server refuse the signature, which
            // shows as a rise in LogEndpoint.refused over the count taken before.
            CGBi.getInstance().initialize(new JSONObject().put("endpoint", server + "/log")
                    .put("app_tag", BI).put("app_key", "wrong-key"));
            new BiGameInfoEvent().trace();
            assertTrue(SdkTest.await(() -> LogEndpoint.refused() > refused));
            // the failure makes the BI module re-check its domain, reported as a rum log
            await(RUM, "sdk_log", "logs", "127.0.0.1:" + standin.StandInServer.PORT);

            // Nothing is expected to listen on port 1 of the loopback address, so the domain check
            // must report current_state "unreachable".
            CGBi.getInstance().initialize(new JSONObject().put("endpoint", "http://127.0.0.1:1/log")
                    .put("app_tag", BI).put("app_key", "d01globalbikey"));
            new BiGameInfoEvent().trace();
            assertEquals("unreachable", await(RUM, "sdk_log", "logs", "127.0.0.1:1")
                    .getJSONObject("properties").getString("current_state"));
        } finally {
            // Starting again in finally restores the normal endpoint and key for later tests, even
            // when an assertion above fails.
            SdkTest.start();
        }
    }
}
