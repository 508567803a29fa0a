/*
 * Keeps the signed-in account as JSON in the app's private preferences, where save writes it and
 * signOut removes it; a null or unreadable intent gives a task failed with CANCELED.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google sign-in (not served): the signed-in account is kept on the device (the
 * app's preferences) until sign-out.
 */
public class GoogleSignIn {

    private static final String PREFS = "google_sign_in";
    private static final String KEY_ACCOUNT = "account";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return GoogleSignInAccount.fromJson(prefs(context).getString(KEY_ACCOUNT, null));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null) {
            return false;
        }
        for (Scope scope : scopes) {
            if (!account.grantedScopes().contains(scope.getScopeUri())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the sign-in screen's result: the account, or an ApiException when the user left it.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null
                : GoogleSignInAccount.fromJson(data.getStringExtra(GoogleSignInActivity.EXTRA_ACCOUNT));
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        return Tasks.forResult(account);
    }

    static void save(Context context, GoogleSignInAccount account) {
        prefs(context).edit().putString(KEY_ACCOUNT, account.toJson()).apply();
    }

    static void signOut(Context context) {
        prefs(context).edit().remove(KEY_ACCOUNT).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
