package com.dranenor.utils;

import com.dranenor.framework.Result;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * Follows the keys from source and returns the value found there. A null source, a missing
     * key or a value not of the requested type gives a failure; a number asked for as Integer is
     * converted.
     */
    public static <T> Result<T> valueAtPath(JSONObject source, Class<T> type, String... path) {
        // A null source always fails: it is not a JSONObject, and with an empty path null fails
        // the type check.
        Object value = source;
        for (String key : path) {
            // A missing key gives null and a JSON null gives JSONObject.NULL; neither can be
            // followed further.
            if (!(value instanceof JSONObject)) {
                return Result.failure();
            }
            value = ((JSONObject) value).opt(key);
        }
        // intValue truncates, so 2.9 becomes 2 and a long beyond int range wraps.
        if (type == Integer.class && value instanceof Number) {
            value = ((Number) value).intValue();
        }
        return type.isInstance(value) ? Result.success(type.cast(value)) : Result.<T>failure();
    }

    public static boolean isEmpty(JSONObject json) {
        return json == null || json.length() == 0;
    }
}
