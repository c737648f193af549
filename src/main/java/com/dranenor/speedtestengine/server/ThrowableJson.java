package com.dranenor.speedtestengine.server;

import org.json.JSONObject;

/**
 * A throwable as a typed object with its message.
 */
public class ThrowableJson extends JsonConverter<Throwable>
{
    public ThrowableJson(String tag)
    {
        super(new JsonWriter(tag));
    }

    @Override
    protected void fillJson(Throwable throwable, JSONObject jsonObject)
    {
        // A throwable without a message gives only the "class" key.
        jsonWriter.putIfNotNull(jsonObject, "message", throwable.getMessage());
    }
}
