package com.caltanix.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.caltanix.sdk.ContextConstantUtils;

/**
 * Holds the one Volley RequestQueue of the process; every SDK request goes through add().
 */
public class NetworkUtils {
    private static RequestQueue requestQueue;

    /**
     * Adds the request to the process-wide queue, which is created on first use with the active
     * context (application first). Listeners are called on the main thread.
     */
    public static synchronized void add(Request<?> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ContextConstantUtils.getActiveContext().getApplicationContext());
        }
        requestQueue.add(request);
    }
}
