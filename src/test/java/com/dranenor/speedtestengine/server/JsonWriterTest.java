/*
 * Checks how JsonWriter treats absent values. putIfNotNull skips a null but writes zero, and
 * mapping a null list yields null. A failed Result becomes JSON null under put but is left out
 * entirely by putOptional.
 */
package com.dranenor.speedtestengine.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dranenor.framework.Result;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonWriterTest {
    private final JsonWriter writer = new JsonWriter("JsonWriterTest");

    @Test
    public void putIfNotNullLeavesNullOut() {
        JSONObject obj = new JSONObject();
        writer.putIfNotNull(obj, "gone", null);
        writer.putIfNotNull(obj, "kept", 0);
        assertFalse(obj.has("gone"));
        // The default of -1 tells an absent key apart from a stored 0.
        assertEquals(0, obj.optInt("kept", -1));
    }

    @Test
    public void mappingNullListGivesNull() {
        assertNull(writer.toJsonArrayMapped(null, null));
    }

    @Test
    public void absentResultIsWrittenByPutOnly() {
        JSONObject obj = new JSONObject();
        writer.put(obj, "frequency", Result.<Integer>failure());
        writer.putOptional(obj, "optional", Result.<Integer>failure());
        // isNull is also true for a missing key, so has() confirms the key was written.
        assertTrue(obj.isNull("frequency") && obj.has("frequency"));
        assertFalse(obj.has("optional"));
    }
}
