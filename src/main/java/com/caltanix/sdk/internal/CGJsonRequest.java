package com.caltanix.sdk.internal;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * POST of a parameter map as a form (application/x-www-form-urlencoded); the answer is parsed as a
 * JSON object. A null value is sent as "". setAuth sets the Authorization header.
 */
public class CGJsonRequest extends Request<JSONObject> {
    private final Map<?, ?> params;
    private final Response.Listener<JSONObject> listener;
    private String auth;

    public CGJsonRequest(String url, Map<?, ?> params, Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        // each POST is a new exchange: no answer is served from the cache
        setShouldCache(false);
        this.params = params;
        this.listener = listener;
    }

    /**
     * Sets the value of the Authorization header, e.g. EncryptionUtils.makeSignatureV3(params).
     */
    public void setAuth(String auth) {
        this.auth = auth;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copied into a new map so Authorization is added without changing the map the base class
        // returned.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        // No Authorization header is sent until setAuth is given a non-null value.
        if (auth != null) {
            headers.put("Authorization", auth);
        }
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> form = new HashMap<>();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            // Keys and values become text through String.valueOf. A null value is sent as an empty
            // field, not as the text "null".
            form.put(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
        }
        return form;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, or UTF-8 when the header names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
