/*
 * Builds the "power" JSON object from three sources. These are the battery state from
 * BatteryReporter, the PowerManager flags and ActivityTracker's started flag. Each key is written
 * only when its value is non-null, so a missing source drops its key instead of writing null.
 */
package com.dranenor.speedtestengine.reporting.subreports;

import android.content.Context;
import android.os.PowerManager;

import com.dranenor.app.ActivityTracker;
import com.dranenor.speedtestengine.BatteryReporter;
import com.dranenor.speedtestengine.server.JsonWriter;
import com.dranenor.speedtestengine.server.PowerManagerSerializer;

import org.json.JSONObject;

/**
 * The "power" part of a report: battery, power manager flags and whether an activity of the app
 * is started.
 */
public class PowerReport {

    private final PowerManager powerManager;
    private final BatteryReporter batteryReporter;
    private final ActivityTracker activityTracker;
    /**
     * A failed put is logged under "PowerReport", and the key is left out instead of an exception
     * being thrown.
     */
    private final JsonWriter jsonWriter = new JsonWriter("PowerReport");

    public PowerReport(PowerManager powerManager, BatteryReporter batteryReporter, ActivityTracker activityTracker) {
        this.powerManager = powerManager;
        this.batteryReporter = batteryReporter;
        this.activityTracker = activityTracker;
    }

    /**
     * The context is passed in per call because the battery reading needs one and the report does
     * not hold one.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        jsonWriter.putIfNotNull(json, "battery", batteryReporter.getBatteryJson(context));
        jsonWriter.putIfNotNull(json, "powerManager", new PowerManagerSerializer().toJson(powerManager));
        jsonWriter.putIfNotNull(json, "foreground", activityTracker.isStarted());
        return json;
    }
}
