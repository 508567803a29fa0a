package com.caltanix.sdk.utils;

import com.caltanix.sdk.ContextConstantUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Request signatures of the SDK. Every signature is the lower-case hex MD5 of a string built in a
 * fixed order, so the server can build the same string and compare.
 */
public class EncryptionUtils {

    /**
     * Signature of a log-endpoint request: MD5 hex of tag + timestamp + key, concatenated in this
     * order with no separator. For example tag "core", timestamp "1700000000000" and key "k" sign
     * "core1700000000000k".
     */
    public static String makeSignature(String tag, String timestamp, String key) {
        // A null argument joins as "null", so a signature is still produced.
        return DeviceUtils.md5(tag + timestamp + key);
    }

    /**
     * Signature of a parameter map, sent as the Authorization header: the keys are sorted
     * ascending, joined as "k1=v1&k2=v2...", and the game key is appended with no separator; the
     * result is the MD5 hex of that string. A null value counts as "", as it is sent.
     * For example {b=2, a=1} with game key "gk" signs "a=1&b=2gk".
     */
    public static String makeSignatureV3(Map<?, ?> params) {
        List<String> keys = new ArrayList<>();
        for (Object key : params.keySet()) {
            // Keys compare as strings by character code, so "B" sorts before "a" and "10" before
            // "9".
            keys.add(String.valueOf(key));
        }
        Collections.sort(keys);
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            Object value = params.get(key);
            builder.append(key).append('=').append(value == null ? "" : String.valueOf(value));
        }
        // The game key follows the last pair with no '&'; an empty map signs the game key alone.
        builder.append(ContextConstantUtils.getGameKey());
        return DeviceUtils.md5(builder.toString());
    }
}
