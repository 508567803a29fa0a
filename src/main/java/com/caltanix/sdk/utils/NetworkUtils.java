package com.caltanix.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGStringRequest;

/**
 * Holds the one Volley RequestQueue of the process; every SDK request goes through add().
 */
public class NetworkUtils {
    /**
     * Only read and written inside the synchronized add, so only one queue is ever created.
     */
    private static RequestQueue requestQueue;

    /**
     * Adds the request to the process-wide queue, which is created on first use with the active
     * context (application first). Listeners are called on the main thread.
     */
    public static synchronized void add(Request<?> request) {
        if (requestQueue == null) {
            // The application context is used so the queue does not hold on to an activity.
            requestQueue = Volley.newRequestQueue(ContextConstantUtils.getActiveContext().getApplicationContext());
        }
        requestQueue.add(request);
    }

    /**
     * Posts a report to the log endpoint as ?tag=&timestamp=&num=1&signature=, the signature being
     * EncryptionUtils.makeSignature(tag, timestamp, key), as the push reports do.
     */
    public static void postLog(String endpoint, String tag, String key, String timestamp, String body,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // tag and timestamp go into the URL without encoding, so they must contain only URL-safe
        // characters.
        String url = endpoint + "?tag=" + tag + "&timestamp=" + timestamp + "&num=1&signature="
                + EncryptionUtils.makeSignature(tag, timestamp, key);
        add(new CGStringRequest(url, body, listener, errorListener));
    }
}
