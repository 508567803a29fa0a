/*
 * Drives the SDK's Google Analytics module through its real start and checks the results on the
 * FirebaseAnalytics instance of this test environment, which records events, user properties,
 * consent and the user id. Calls go in through the Unity wrapper, the analytics helper and
 * CGDataControl's data bus, and each case then reads the last recorded event or the property map.
 * The last case resets two private fields by reflection to act out a new process, because the
 * enable switch saved in local storage is only read during start.
 */
package com.caltanix.sdk.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.SdkTest;
import com.caltanix.sdk.marketing.googleanalytics.CGGoogleanalyticsHelper;
import com.caltanix.sdk.unity3d.CGGoogleAnalyticsWrapper;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Analytics from the real start through CGGoogleAnalyticsWrapper and the data bus. */
@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsTest {

    private static FirebaseAnalytics firebase() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
    }

    private static FirebaseAnalytics.Event lastEvent() {
        List<FirebaseAnalytics.Event> events = firebase().getEvents();
        // Returns null when nothing has been logged, so a check on an empty history fails with a
        // NullPointerException rather than reading a stale event.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    @Test
    public void wrapperCallsReachFirebase() throws Exception {
        SdkTest.start();
        String id = firebase().getAppInstanceId().getResult();
        // The app instance id reaches local storage under cg_faid asynchronously, hence the poll
        // rather than a direct check.
        assertTrue(SdkTest.await(() -> id.equals(ContextConstantUtils.getNormalKV("cg_faid"))));

        CGGoogleAnalyticsWrapper.setUserProperties("{\"level\":3,\"vip\":true}");
        // User property values are stored as strings, so the JSON number 3 becomes "3" and true
        // becomes "true".
        assertEquals("3", firebase().getUserProperties().get("level"));
        assertEquals("true", firebase().getUserProperties().get("vip"));

        CGGoogleAnalyticsWrapper.traceEvent("battle", "{\"stage\":2,\"mode\":\"pvp\",\"nested\":{}}");
        Bundle params = lastEvent().params;
        assertEquals("battle", lastEvent().name);
        assertEquals(2, params.getInt("stage"));
        assertEquals("pvp", params.getString("mode"));
        // A nested JSON object is dropped rather than flattened, so only the scalar values become
        // event params.
        assertFalse(params.containsKey("nested"));
    }

    @Test
    public void emptyAndMalformedJson() throws Exception {
        SdkTest.start();
        CGGoogleAnalyticsWrapper.traceEvent("opened", "");
        assertEquals("opened", lastEvent().name);
        // An empty JSON string still logs the event, with an empty params bundle.
        assertTrue(lastEvent().params.isEmpty());

        int count = firebase().getEvents().size();
        Map<String, String> properties = firebase().getUserProperties();
        CGGoogleAnalyticsWrapper.traceEvent("broken", "{stage:");
        CGGoogleAnalyticsWrapper.setUserProperties("{level:");
        // Malformed JSON records nothing and no exception escapes the wrapper, so both the event
        // count and the property map stay unchanged.
        assertEquals(count, firebase().getEvents().size());
        assertEquals(properties, firebase().getUserProperties());
    }

    @Test
    public void consentUserIdAndChannels() throws Exception {
        SdkTest.start();
        // The four booleans map in order to ad storage, ad user data, ad personalization and
        // analytics storage, as the assertions below show.
        CGGoogleanalyticsHelper.getInstance().setConsentByInvoke(true, false, true, false);
        assertEquals(ConsentStatus.GRANTED, firebase().getConsent().get(ConsentType.AD_STORAGE));
        assertEquals(ConsentStatus.DENIED, firebase().getConsent().get(ConsentType.AD_USER_DATA));
        assertEquals(ConsentStatus.GRANTED, firebase().getConsent().get(ConsentType.AD_PERSONALIZATION));
        assertEquals(ConsentStatus.DENIED, firebase().getConsent().get(ConsentType.ANALYTICS_STORAGE));

        CGDataControl.logUserLogin("u-9041");
        assertEquals("u-9041", firebase().getUserId());

        // A channel value of -1 reaches Firebase, and so does 0x21 with its JSON params. 0x01 does
        // not reach Firebase, so the last event stays adjust_channel.
        CGDataControl.traceData("all_channels", null, -1);
        assertEquals("all_channels", lastEvent().name);
        CGDataControl.traceData("adjust_channel", new JSONObject("{\"gold\":5}"), 0x21);
        assertEquals(5, lastEvent().params.getInt("gold"));
        CGDataControl.traceData("other_channel", null, 0x01);
        assertEquals("adjust_channel", lastEvent().name);
    }

    /** The config's switch is stored; a stored false keeps Firebase off on the next start only. */
    @Test
    public void enableSwitchReadOnNextStart() throws Exception {
        SdkTest.start();
        // After a normal start, the config's enable switch has been saved as true.
        assertTrue(LocalStorageUtils.retrieveBoolean(null, CGGoogleanalyticsHelper.KEY_ANALYTICS_ENABLE, false));

        LocalStorageUtils.save(null, CGGoogleanalyticsHelper.KEY_ANALYTICS_ENABLE, false);
        newProcess();
        SdkTest.start();
        // With false saved, this start leaves the module uninitialized.
        assertFalse(CGGoogleanalyticsHelper.getInstance().isModuleInitialized());
        int count = firebase().getEvents().size();
        // While the module is off, events are dropped, even one with null params.
        CGGoogleAnalyticsWrapper.traceEvent("while_off", null);
        assertEquals(count, firebase().getEvents().size());

        newProcess();
        // Only one start is kept off: the following start initializes the module again.
        SdkTest.start();
        assertTrue(CGGoogleanalyticsHelper.getInstance().isModuleInitialized());
    }

    /** The helper as a new process would have it: no Firebase yet, not initialized. */
    private static void newProcess() throws Exception {
        set(CGGoogleanalyticsHelper.getInstance(), CGGoogleanalyticsHelper.class, "mFirebaseAnalytics", null);
        set(CGGoogleanalyticsHelper.getInstance(), BaseModule.class, "moduleInitialized", false);
    }

    /**
     * getDeclaredField only sees fields declared on the given class, not inherited ones, so the
     * caller must pass the declaring class. That is why BaseModule.class is passed for
     * moduleInitialized. SurveyTest reuses this helper.
     */
    static void set(Object target, Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
