/*
 * Checks CarrierParser. parseNameMap takes the carriers JSON and gives its "en" table or null, and
 * parseCarriers joins that table with per-tile count arrays into carrier entries.
 */
package com.dranenor.speedtest.coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.dranenor.speedtest.coverage.ui.CarrierSpinnerController.CarrierEntry;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The carriers table of the coverage style and the per-tile counts read against it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CarrierParserTest {

    @Test
    public void countsAreSummedPerCarrierAndShortBoundsStillKeepTheEntry() {
        // Carrier 7 has a name, a colour and four bound values; carrier 9 has only two.
        JSONObject table = CarrierParser.parseNameMap("{\"en\":{"
                + "\"7\":{\"n\":\"Seven\",\"c\":[\"#ff0000\"],\"b\":[-10,40,10,60]},"
                + "\"9\":{\"n\":\"Nine\",\"b\":[1,2]}}}");

        Map<String, CarrierEntry> entries = new HashMap<>();
        // Two tiles: carrier 7 counts 3 + 5 = 8 and carrier 9 counts 1. Carrier 8 appears only in
        // the counts, with no table row, so two entries result.
        for (CarrierEntry e : CarrierParser.parseCarriers(table,
                new String[] {"[{\"i\":\"7\",\"c\":3},{\"i\":\"9\",\"c\":1}]", "[{\"i\":\"7\",\"c\":5},{\"i\":\"8\",\"c\":2}]"})) {
            entries.put(e.getCarrierId(), e);
        }

        assertEquals(2, entries.size());
        assertEquals(8, entries.get("7").getTestCount());
        assertEquals("Seven", entries.get("7").getDisplayName());
        assertNotNull(entries.get("7").getBounds());
        // Too few bound values give null bounds, but the entry is still kept.
        assertNull(entries.get("9").getBounds());
    }

    @Test
    public void malformedCarriersJsonGivesNoTable() {
        // Truncated JSON and a table without "en" both give null.
        assertNull(CarrierParser.parseNameMap("{\"en\":"));
        assertNull(CarrierParser.parseNameMap("{\"fr\":{}}"));
    }
}
