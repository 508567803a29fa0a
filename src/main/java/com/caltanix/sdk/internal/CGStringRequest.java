/*
 * Sends a JSON text as the body of an uncached POST and hands the server's answer to the listener
 * as a string, encoding the body as UTF-8 to match the declared content type.
 */
package com.caltanix.sdk.internal;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;

/**
 * POST of a JSON text body; the answer is handed over as a string.
 */
public class CGStringRequest extends StringRequest {
    private final String body;

    public CGStringRequest(String url, String body, Response.Listener<String> listener,
                           Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        setShouldCache(false);
        this.body = body;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body gives no body bytes, so the POST goes out empty.
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }
}
