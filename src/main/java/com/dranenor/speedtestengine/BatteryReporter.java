/*
 * Reads the latest battery-changed broadcast and copies its status, plug state, level, scale,
 * presence, technology, temperature and voltage into a JSON object. The system query sits in its
 * own overridable method, so the JSON building can run against a substituted intent.
 */
package com.dranenor.speedtestengine;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.dranenor.framework.Unguarded;
import com.dranenor.speedtestengine.server.JsonWriter;

import org.json.JSONObject;

public class BatteryReporter {

    protected final JsonWriter reporter = new JsonWriter("BatteryReport");

    public JSONObject getBatteryJson(Context context) {

        JSONObject json = null;

        // When no battery intent comes back, the method returns null rather than an empty JSON
        // object.
        final Intent intent = queryBatteryIntent(context);

        if (intent != null) {

            json = new JSONObject();

            // Integer extras missing from the intent come back as Integer.MAX_VALUE, the boolean
            // as false and the technology string as null, and each is handed to putIfNotNull as it
            // is.
            reporter.putIfNotNull(json, "status", intent.getIntExtra(BatteryManager.EXTRA_STATUS, Integer.MAX_VALUE));
            reporter.putIfNotNull(json, "plugged", intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, Integer.MAX_VALUE));
            reporter.putIfNotNull(json, "level", intent.getIntExtra(BatteryManager.EXTRA_LEVEL, Integer.MAX_VALUE));
            reporter.putIfNotNull(json, "levelMax", intent.getIntExtra(BatteryManager.EXTRA_SCALE, Integer.MAX_VALUE));
            reporter.putIfNotNull(json, "present", intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false));
            reporter.putIfNotNull(json, "technology", intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
            reporter.putIfNotNull(json, "temperature", intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MAX_VALUE));
            reporter.putIfNotNull(json, "voltage", intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, Integer.MAX_VALUE));
        }

        return json;
    }

    @Unguarded
    protected Intent queryBatteryIntent(Context context) {

        // Passing a null receiver returns the current sticky battery intent without registering
        // anything, so nothing has to be unregistered afterwards.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        return intent;
    }
}
