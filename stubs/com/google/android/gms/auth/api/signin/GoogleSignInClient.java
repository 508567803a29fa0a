package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;

/**
 * Stand-in for Google sign-in's client (not served): the sign-in screen's intent, silent sign-in
 * of the account kept on the device, and sign-out.
 */
public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(context, GoogleSignInActivity.class);
        options.putInto(intent);
        return intent;
    }

    /**
     * Signs the kept account in again with new tokens; fails with SIGN_IN_REQUIRED when nobody is
     * signed in or the account lacks a scope the options ask for.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (!GoogleSignIn.hasPermissions(account, options.getScopeArray())) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        try {
            account = account.renew(options);
            GoogleSignIn.save(context, account);
            return Tasks.forResult(account);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> signOut() {
        GoogleSignIn.signOut(context);
        return Tasks.forResult(null);
    }
}
