package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Google sign-in's options (not served): the scopes asked for, and the client ids an
 * ID token and a server auth code are made for.
 */
public class GoogleSignInOptions {

    static final String EXTRA_SCOPES = "scopes";
    static final String EXTRA_ID_TOKEN_CLIENT = "id_token_client_id";
    static final String EXTRA_SERVER_CLIENT = "server_client_id";

    /** The user's id and basic profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(
            new LinkedHashSet<>(Arrays.asList("openid", "profile")), null, null);

    final Set<String> scopes;
    final String idTokenClientId;
    final String serverClientId;

    private GoogleSignInOptions(Set<String> scopes, String idTokenClientId, String serverClientId) {
        this.scopes = scopes;
        this.idTokenClientId = idTokenClientId;
        this.serverClientId = serverClientId;
    }

    public Scope[] getScopeArray() {
        Scope[] array = new Scope[scopes.size()];
        int i = 0;
        for (String scope : scopes) {
            array[i++] = new Scope(scope);
        }
        return array;
    }

    /** Hands the options to the sign-in screen. */
    void putInto(Intent intent) {
        intent.putExtra(EXTRA_SCOPES, scopes.toArray(new String[0]))
                .putExtra(EXTRA_ID_TOKEN_CLIENT, idTokenClientId)
                .putExtra(EXTRA_SERVER_CLIENT, serverClientId);
    }

    public static final class Builder {

        private final Set<String> scopes;
        private String idTokenClientId;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            scopes = new LinkedHashSet<>(options.scopes);
            idTokenClientId = options.idTokenClientId;
            serverClientId = options.serverClientId;
        }

        /**
         * The stand-in hands out a new auth code on every sign-in, so forceCodeForRefreshToken
         * changes nothing.
         */
        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            scopes.add("email");
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, idTokenClientId, serverClientId);
        }
    }
}
