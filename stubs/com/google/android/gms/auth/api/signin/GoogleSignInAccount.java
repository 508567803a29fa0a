package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a signed-in Google account (not served). The user's id follows from the e-mail
 * address; the e-mail is given out only when its scope was granted. Each sign-in makes a new ID
 * token (an unsigned token naming the client it was made for) and, when asked for, a new server
 * auth code.
 */
public class GoogleSignInAccount {

    private final JSONObject json;

    private GoogleSignInAccount(JSONObject json) {
        this.json = json;
    }

    /** The account a user signs in with, granted the scopes and tokens that extras ask for. */
    static GoogleSignInAccount signIn(String email, String name, String photoUrl, String[] scopes,
                                      String idTokenClientId, String serverClientId) throws JSONException {
        Set<String> granted = new LinkedHashSet<>(Arrays.asList(scopes));
        // In this stub the id is a hash of the e-mail, while a real account's id is assigned by
        // Google.
        String id = String.valueOf(UUID.nameUUIDFromBytes(email.trim().toLowerCase().getBytes(StandardCharsets.UTF_8))
                .getMostSignificantBits() & Long.MAX_VALUE);
        JSONObject json = new JSONObject()
                .put("id", id)
                .put("email", email.trim())
                .put("display_name", name)
                .put("photo_url", TextUtils.isEmpty(photoUrl) ? null : photoUrl)
                .put("scopes", new JSONArray(granted));
        if (idTokenClientId != null) {
            // This ID token is only base64url claims with no header or signature, unlike a real
            // Google ID token, which is a signed JWT.
            JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", idTokenClientId)
                    .put("sub", id).put("email", email.trim()).put("iat", System.currentTimeMillis() / 1000);
            json.put("id_token", Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        }
        if (serverClientId != null) {
            json.put("server_auth_code", "4/" + UUID.randomUUID());
        }
        return new GoogleSignInAccount(json);
    }

    /** The same user signed in again with options: new tokens. */
    GoogleSignInAccount renew(GoogleSignInOptions options) throws JSONException {
        return signIn(json.optString("email"), getDisplayName(), json.optString("photo_url", null),
                options.scopes.toArray(new String[0]), options.idTokenClientId, options.serverClientId);
    }

    static GoogleSignInAccount fromJson(String saved) {
        try {
            return saved == null ? null : new GoogleSignInAccount(new JSONObject(saved));
        } catch (JSONException e) {
            return null;
        }
    }

    String toJson() {
        return json.toString();
    }

    Set<String> grantedScopes() {
        Set<String> scopes = new LinkedHashSet<>();
        JSONArray array = json.optJSONArray("scopes");
        for (int i = 0; array != null && i < array.length(); i++) {
            scopes.add(array.optString(i));
        }
        return scopes;
    }

    public String getId() {
        return json.optString("id");
    }

    public String getEmail() {
        return grantedScopes().contains("email") ? json.optString("email") : null;
    }

    public String getDisplayName() {
        return json.optString("display_name", null);
    }

    public Uri getPhotoUrl() {
        return json.has("photo_url") ? Uri.parse(json.optString("photo_url")) : null;
    }

    public String getIdToken() {
        return json.optString("id_token", null);
    }

    public String getServerAuthCode() {
        return json.optString("server_auth_code", null);
    }
}
