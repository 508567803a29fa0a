package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Firebase Analytics (not served). It keeps in memory what the app gives it (events,
 * user properties, user id, consent) so a run can read it, and hands out an app instance id that is
 * made once and kept on the device.
 */
public class FirebaseAnalytics {

    public enum ConsentType {
        AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION, ANALYTICS_STORAGE
    }

    public enum ConsentStatus {
        GRANTED, DENIED
    }

    /** One logged event: its name and parameters. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static final String PREFS_NAME = "firebase_analytics";
    private static final String KEY_APP_INSTANCE_ID = "app_instance_id";

    private static FirebaseAnalytics instance;

    private final Context context;
    private final List<Event> events = new ArrayList<>();
    private final Map<String, String> userProperties = new LinkedHashMap<>();
    private final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);
    private String userId;

    private FirebaseAnalytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context);
        }
        return instance;
    }

    /**
     * Any event name is kept here; Firebase Analytics itself drops events whose names break its
     * rules.
     */
    public synchronized void logEvent(String name, Bundle params) {
        events.add(new Event(name, params == null ? new Bundle() : new Bundle(params)));
    }

    /**
     * A null value is stored under the name here, while Firebase removes the property.
     */
    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        consent.putAll(consentSettings);
    }

    /**
     * The id of this app install: made on first use and kept in the app's preferences.
     */
    public Task<String> getAppInstanceId() {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_APP_INSTANCE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_APP_INSTANCE_ID, id).apply();
        }
        return Tasks.forResult(id);
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized Map<String, String> getUserProperties() {
        return new LinkedHashMap<>(userProperties);
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized Map<ConsentType, ConsentStatus> getConsent() {
        return new EnumMap<>(consent);
    }
}
