/*
 * Wraps one JSONObject and writes values into it through a single conversion step, putValue. That
 * step turns selected enums into codes, drops empty strings and formats dates. put writes at the
 * top level, putPath creates nested objects along a key path, and putAll deep-merges another
 * object into the wrapped one. getJson returns the wrapped instance itself, so later puts show up
 * in objects handed out earlier.
 */
package com.dranenor.speedtestengine.reporting;

import android.text.TextUtils;

import com.dranenor.framework.Result;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestengine.LocationProvider;
import com.dranenor.speedtestengine.NetworkType;
import com.dranenor.speedtestengine.TestResult;
import com.dranenor.speedtestengine.server.JsonWriter;
import com.dranenor.utils.JsonUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSONObject and provides simple methods to add data to it, the result is
 * read back with {@link #getJson()}.
 */

public class JsonReportBuilder {

    private static final String LOG_TAG = "JsonReportBuilder";

    private final JsonWriter logger = new JsonWriter(LOG_TAG);

    /**
     * The object every put writes into. With the second constructor it is the caller's own object,
     * so changes are visible to the caller.
     */
    private final JSONObject json;

    public JsonReportBuilder() {
        json = new JSONObject();
    }

    public JsonReportBuilder(JSONObject json) {
        if (json == null) {
            throw new NullPointerException("null json object given");
        }
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public void put(Object value, String key) {
        putValue(json, value, key);
    }

    /**
     * Example: putPath(5, "a", "b") on {} gives {"a":{"b":5}}. If "a" already holds a number, the
     * error is logged and nothing is written. With no keys the loop does nothing.
     */
    public void putPath(Object value, String... keys) {
        JSONObject obj = json;
        for (int i=0; i < keys.length; i++) {
            String key = keys[i];
            // Walk down the path creating missing objects, the last key receives the value
            if (i + 1 == keys.length) {
                putValue(obj, value, key);
                break;
            }
            if (!obj.has(key)) {
                logger.put(obj, key, (Object) new JSONObject());
            }
            try {
                Object nextObj = obj.get(key);
                if (nextObj instanceof JSONObject) {
                    obj = (JSONObject) nextObj;
                } else {
                    DevMetrics.logError("JsonReportBuilder Cannot add value to non-object",
                            "key=" + key + " " +
                                    "containerType=" + ("nonObjectType=" +
                                            (nextObj == null ? "null" : nextObj.getClass().getSimpleName()))
                    );
                    return;
                }
            } catch (JSONException e) {
                DevMetrics.logError(new Exception("JsonReportBuilder: Expected key missing key=" + key, e));
                return;
            }
        }

    }

    public void putAll(JSONObject json) {
        mergeObject(this.json, json);
    }

    /**
     * Keys missing on the left are copied. Where both sides hold objects the merge recurses;
     * otherwise the right value replaces the left. Example: left {"a":{"x":1},"b":1} and right
     * {"a":{"y":2},"b":{"z":3}} give {"a":{"x":1,"y":2},"b":{"z":3}}. Because values pass through
     * putValue, an empty string on the right leaves the left value in place.
     */
    private void mergeObject(JSONObject left, JSONObject right) {

        Iterator<String> iter = right.keys();
        while (iter.hasNext()) {
            String key = iter.next();

            if (!left.has(key)) {
                // If the left object doesn't have the value then add it
                Result<Object> res = JsonUtils.valueAtPath(right, Object.class, key);
                if (res.isOk()) {
                    putValue(left, res.getValue(), key);
                }
            } else {
                Result<JSONObject> leftResult = JsonUtils.valueAtPath(left, JSONObject.class, key);
                boolean leftIsObject = leftResult.hasValue();
                Result<JSONObject> rightResult = JsonUtils.valueAtPath(right, JSONObject.class, key);
                boolean rightIsObject = rightResult.hasValue();
                if (leftIsObject && (!leftIsObject || rightIsObject)) {
                    // Both values are JSON objects, merge them
                    mergeObject(leftResult.getValue(), rightResult.getValue());
                } else {
                    // Otherwise the right value replaces the left one
                    Result<Object> res = JsonUtils.valueAtPath(right, Object.class, key);
                    if (res.isOk()) {
                        putValue(left, res.getValue(), key);
                    }
                }
            }
        }
    }

    /**
     * NetworkType and LocationProvider are written by code, TestResult.Protocol by toString, and
     * all other enums through putEnum.
     */
    private void putValue(JSONObject json, Object value, String key) {
        if (value instanceof Enum) {
            // Certain Enum types are special, they are stored by code or by name
            if (value instanceof NetworkType) {
                logger.putIfNotNull(json, key, ((NetworkType) value).getCode());
            } else if (value instanceof LocationProvider) {
                logger.putIfNotNull(json, key, ((LocationProvider) value).getCode());
            } else if (value instanceof TestResult.Protocol) {
                logger.putIfNotNull(json, key, value.toString());
            } else {
                logger.putEnum(json, key, (Enum) value);
            }
        } else if (value instanceof CharSequence) {
            // Don't add keys with empty values
            if (!TextUtils.isEmpty(((CharSequence) value))) {
                logger.putIfNotNull(json, key, value);
            }
        } else if (value instanceof Date) {
            // Dates become text of the form yyyy-MM-dd'T'HH:mm:ss.SSS followed by a numeric offset
            // such as +0100, in the device's default time zone. A new formatter is created for
            // each value.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            formatter.setTimeZone(TimeZone.getDefault());
            String formatted = formatter.format((Date) value);
            logger.putIfNotNull(json, key, formatted);
        } else {
            logger.putIfNotNull(json, key, value);
        }
    }
}
