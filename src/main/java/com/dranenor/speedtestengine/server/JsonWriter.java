package com.dranenor.speedtestengine.server;

import com.dranenor.framework.Result;
import com.dranenor.func.Func1;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestcommon.logger.LogFormat;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes values into JSON objects and arrays. A JSONException is never thrown: it is logged under
 * the tag and the value is left out.
 */
public class JsonWriter
{
    private final String tag;

    public JsonWriter(String tag)
    {
        this.tag = tag;
    }

    public JSONObject newObject()
    {
        return new JSONObject();
    }

    /**
     * A new object whose "class" key names the class of src.
     */
    public JSONObject newTypedObject(Object src)
    {
        JSONObject obj = newObject();
        // getName gives the binary name, so a nested class appears as Outer$Inner.
        put(obj, "class", src.getClass().getName());
        return obj;
    }

    public void putIfNotNull(JSONObject obj, String key, Object value)
    {
        if (value != null) {
            put(obj, key, value);
        }
    }

    /**
     * Every other put method goes through here, so all write failures are logged in one place.
     */
    public void put(JSONObject obj, String key, Object value)
    {
        try {
            // JSONObject.put throws for a null key or a NaN or infinite number; a null value
            // removes the key instead of writing it.
            obj.put(key, value);
        } catch (JSONException e) {
            logError("Failed to put key=" + key + ": " + LogFormat.describe(e));
        }
    }

    /**
     * The key is written even when the result holds no value; it then holds JSONObject.NULL.
     */
    public void put(JSONObject obj, String key, Result<?> result)
    {
        // JSONObject.NULL keeps the key present, where a plain null would remove it.
        put(obj, key, result.hasValue() ? result.getValue() : JSONObject.NULL);
    }

    /**
     * Written only when the result holds a value.
     */
    public void putOptional(JSONObject obj, String key, Result<?> result)
    {
        if (result.hasValue()) {
            put(obj, key, result.getValue());
        }
    }

    public void putEnum(JSONObject obj, String key, Enum<?> value)
    {
        if (value != null) {
            // name() rather than toString(), so the written text is always the constant's declared
            // name.
            put(obj, key, value.name());
        }
    }

    public void putArrayIfNotEmpty(JSONObject obj, String key, JSONArray array)
    {
        // An empty array is treated like null: the key is omitted.
        if (array != null && array.length() > 0) {
            put(obj, key, array);
        }
    }

    public void putAt(JSONArray array, int index, Object value)
    {
        try {
            // An index past the end pads the array with nulls up to that index.
            array.put(index, value);
        } catch (JSONException e) {
            logError("Failed to put index=" + index + ": " + LogFormat.describe(e));
        }
    }

    /**
     * Null gives null; each element goes through func, so a null mapping gives a null element.
     */
    public <R, T> JSONArray toJsonArrayMapped(List<T> list, Func1<R, T> func)
    {
        if (list == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (T item : list) {
            array.put(func.call(item));
        }
        return array;
    }

    public JSONArray toJsonArray(List<String> list)
    {
        return list == null ? null : new JSONArray(list);
    }

    /**
     * Null when the result holds no array.
     */
    public JSONArray toJsonArrayInts(Result<int[]> result)
    {
        if (!result.hasValue()) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (int value : result.getValue()) {
            array.put(value);
        }
        return array;
    }

    public String toStringOrNull(Object value)
    {
        return value == null ? null : value.toString();
    }

    public void logError(String msg)
    {
        // All failures reach DevMetrics under this writer's tag.
        DevMetrics.logError(tag, msg);
    }
}
