/*
 * Template for serializers. toJson turns null into null, starts the object with a "class" key
 * naming the value's class, and then lets the subclass's fillJson add the fields.
 */
package com.dranenor.speedtestengine.server;

import org.json.JSONObject;

/**
 * Turns a T into a typed JSON object; null gives null.
 */
public abstract class JsonConverter<T>
{
    protected final JsonWriter jsonWriter;

    protected JsonConverter(JsonWriter jsonWriter)
    {
        this.jsonWriter = jsonWriter;
    }

    protected abstract void fillJson(T value, JSONObject jsonObject);

    public JSONObject toJson(T value)
    {
        if (value == null) {
            return null;
        }
        JSONObject obj = jsonWriter.newTypedObject(value);
        fillJson(value, obj);
        return obj;
    }
}
