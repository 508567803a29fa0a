package com.caltanix.sdk.webviewutil;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

/**
 * JSON parsing for the strings web pages pass in.
 */
public class CGSWebJsonUtils {

    /**
     * Parses a JSON array, e.g. "[\"a\",\"b\"]"; throws if the text is not valid JSON or not an
     * array.
     */
    public static JsonArray parserJsonArray(String json) {
        // JsonParser throws JsonSyntaxException for malformed text. getAsJsonArray throws
        // IllegalStateException for any other JSON type.
        return JsonParser.parseString(json).getAsJsonArray();
    }
}
