package com.caltanix.sdk.utils.VerificationTool;

import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feeds the verification tool on a PC: each record is written as one JSON line to the device log
 * under the tag {@link #TAG}, which the PC tool reads over adb.
 * The type tells the record's kind: 0 for an API call with its parameters, 1 for a result or a
 * reported event.
 */
public class VerificationUtils {
    public static final String TAG = "CGVerification";

    /**
     * Sends an SDK function record, e.g. ("exchange", "{...params...}", 0) or
     * ("result", "onPushRegisterReady:{...}", 1).
     */
    public static void FunctionSendToPc(String name, String data, int type) {
        sendToPc("function", name, data, type);
    }

    /**
     * Sends a BI event record: the event name and the event as its JSON string.
     */
    public static void BiSendToPc(String eventName, String data, int type) {
        sendToPc("bi", eventName, data, type);
    }

    private static void sendToPc(String channel, String name, String data, int type) {
        JSONObject record = new JSONObject();
        // The keys are constants. A record that fails to build is not sent.
        try {
            record.put("channel", channel);
            record.put("name", name);
            // A null data makes put remove the key, so that record has no data field.
            record.put("data", data);
            record.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // toString writes no line breaks, since those inside data are escaped. Each record
        // therefore stays one log line for the PC tool.
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, record.toString());
    }
}
