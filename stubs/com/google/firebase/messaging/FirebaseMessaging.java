package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's client (not served). getToken() gives this install's
 * registration token: made on first use and kept in the app's preferences, so it stays the same
 * across starts.
 */
public class FirebaseMessaging {

    private static final String PREFS_NAME = "firebase_messaging";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * The registration token, as a Task that fails when there is no application to keep it in.
     */
    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String token = sp.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "") + ":" + Long.toHexString(System.currentTimeMillis());
                sp.edit().putString(KEY_TOKEN, token).apply();
            }
            source.setResult(token);
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }
}
