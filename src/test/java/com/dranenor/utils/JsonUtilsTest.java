/*
 * Checks JsonUtils.valueAtPath, which walks nested keys and returns a Result. A null source, a
 * missing key, a path running past a leaf, or a value of the wrong type each give a non-ok Result;
 * a matching path gives the value.
 */
package com.dranenor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

public class JsonUtilsTest {

    @Test
    public void pathLookupFailsOnNullSourceMissingOrMistypedKeys() throws Exception {
        JSONObject json = new JSONObject("{\"pre\":{\"core\":{\"latitude\":1.5,\"name\":\"x\"}}}");

        assertFalse(JsonUtils.valueAtPath(null, Object.class, "pre").isOk());
        assertFalse(JsonUtils.valueAtPath(json, JSONObject.class, "pre", "missing").isOk());
        assertFalse(JsonUtils.valueAtPath(json, Number.class, "pre", "core", "latitude", "deeper").isOk());
        assertFalse(JsonUtils.valueAtPath(json, String.class, "pre", "core", "latitude").isOk());
        assertFalse(JsonUtils.valueAtPath(json, Number.class, "pre", "core").isOk());
        assertFalse(JsonUtils.valueAtPath(json, Boolean.class, "pre", "core", "name").isOk());

        assertEquals(1.5, JsonUtils.valueAtPath(json, Number.class, "pre", "core", "latitude").getValue().doubleValue(), 0);
        json.put("serverId", 4321L);
        // A value stored as a Long comes back as an Integer when Integer is asked for: 4321L gives
        // 4321.
        assertEquals(Integer.valueOf(4321), JsonUtils.valueAtPath(json, Integer.class, "serverId").getValue());
    }
}
