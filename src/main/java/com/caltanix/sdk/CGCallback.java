/*
 * Callback for async results: onSuccess carries a JSON result, onError a CGError.
 */
package com.caltanix.sdk;

import org.json.JSONObject;

/**
 * 通用异步回调
 */
public interface CGCallback {

    void onSuccess(JSONObject result);

    void onError(CGError error);
}
