/*
 * Turns carrier JSON read from map features into CarrierEntry objects. parseNameMap pulls the "en"
 * object of carrier definitions out of a JSON string. parseCarriers walks arrays of {"i": id, "c":
 * count} records and looks up each new id's name, first colour and bounds in that definitions
 * object, so parseNameMap's result is the expected carrierDefs argument. Every JSONException is
 * logged through DevMetrics and swallowed, so callers get null or partial results instead of an
 * exception.
 */
package com.dranenor.speedtest.coverage;

import android.graphics.Color;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.dranenor.speedtest.coverage.ui.CarrierSpinnerController.CarrierEntry;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestcommon.logger.LogFormat;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarrierParser {
    /**
     * Entries are keyed by id, so an id seen again in the same or a later array is not rebuilt;
     * its count goes to addTestCount on the first entry instead. A bad record is skipped by the
     * inner catch. A string that is not a JSON array hits the outer catch, which stops the
     * remaining arrays but still returns what was already collected.
     */
    public static Collection<CarrierEntry> parseCarriers(JSONObject carrierDefs, String[] carrierJsonArray){
        Map<String, CarrierEntry> collectedCarriers = new HashMap<>();

        try {

            for (int i = 0; i < carrierJsonArray.length; i++) {
                JSONArray carriers = new JSONArray(carrierJsonArray[i]);

                for (int j = 0; j < carriers.length(); j++) {
                    try {
                        JSONObject carrier = carriers.getJSONObject(j);
                        String id = carrier.getString("i");
                        int count = carrier.getInt("c");

                        if (!collectedCarriers.containsKey(id)) {
                            String name = getCarrierName(id, carrierDefs);
                            // An id with no definition makes this throw, after getCarrierName has
                            // already logged it, so the inner catch skips just this record.
                            JSONObject def = carrierDefs.getJSONObject(id);
                            JSONArray clrs = def.optJSONArray("c");
                            // Only the first element of the optional "c" array is used; without
                            // that array the entry gets CarrierEntry.HIGHLIGHT_COLOR.
                            int color = clrs != null ? Color.parseColor(clrs.get(0).toString()) : CarrierEntry.HIGHLIGHT_COLOR;
                            LatLngBounds bounds = getCarrierBounds(id, carrierDefs);

                            // An entry is stored only when a name was found, so a later record
                            // with the same id is tried again from scratch.
                            if (name != null) {
                                CarrierEntry ce = new CarrierEntry(id, name, count, color, bounds);
                                collectedCarriers.put(id, ce);
                            }

                        } else {
                            CarrierEntry ce = collectedCarriers.get(id);
                            ce.addTestCount(count);
                        }

                    } catch (JSONException e) {
                        DevMetrics.logError(String.format("COVERAGE/%s/%s", "getCarriers.Carrier", LogFormat.describe(e)));
                    }

                }
            }

        } catch (JSONException e) {
            DevMetrics.logError(String.format("COVERAGE/%s/%s", "getCarriers.Carriers", LogFormat.describe(e)));
        }

        return collectedCarriers.values();

    }

    /**
     * Returns null, after logging, when the string is not a JSON object or has no "en" key.
     */
    public static JSONObject parseNameMap(String carriersJsonString) {
        // expected format is:
        // {"en": {"<id>": {"i": "<id>", "n": "<name>", ...}, ...}, ...}
        JSONObject carrierIdMap = null;
        try {
            JSONObject carriers = new JSONObject(carriersJsonString);
            carrierIdMap = carriers.getJSONObject("en");
        } catch (JSONException e) {
            DevMetrics.logError(String.format("COVERAGE/%s/%s", "getCarrierNameIdMap", LogFormat.describe(e)));
        }

        return carrierIdMap;
    }


    /**
     * Returns null, after logging, when the id has no definition or the definition has no "n"
     * string.
     */
    public static String getCarrierName(String id, JSONObject nameMap) {
        String name = null;
        try{
            JSONObject carrierDef = nameMap.getJSONObject(id);
            name = carrierDef.getString("n");
        } catch (JSONException e){
            DevMetrics.logError(String.format("COVERAGE/%s/%s", "getCarrierName", LogFormat.describe(e)));
        }
        return name;
    }

    private static LatLngBounds getCarrierBounds(String id, JSONObject carrierDefs) {
        LatLngBounds result = null;
        try {
            JSONObject carrierDef = carrierDefs.getJSONObject(id);
            JSONArray bounds = carrierDef.getJSONArray("b");

            // Fewer than four values leaves the result null. Otherwise the elements are passed in
            // reverse, north, east, south, west, as LatLngBounds.from expects: b = [-10, 40, 5,
            // 50] gives north 50, east 5, south 40, west -10.
            if (bounds.length() < 4) {
                DevMetrics.logError("COVERAGE", "getCarrierLocation incorrect length");
            } else {
                // careful, the order is [west, south, east, north]
                result = LatLngBounds.from(bounds.getDouble(3), bounds.getDouble(2), bounds.getDouble(1), bounds.getDouble(0));
            }

        } catch (JSONException e) {
            DevMetrics.logError(String.format("COVERAGE/%s/%s", "getCarrierLocation", LogFormat.describe(e)));
        }

        return result;
    }
}
