package com.dranenor.speedtestengine.reporting.subreports;

import android.location.LocationManager;

import com.dranenor.speedtest.utils.RealtimeClock;
import com.dranenor.speedtestengine.server.LocationManagerSerializer;

import org.json.JSONObject;

/**
 * The "location" part of a report: the last known location of each enabled provider.
 */
public class LocationReport {

    private final LocationManager locationManager;

    public LocationReport(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public JSONObject toJson() {
        // Builds a fresh serializer on each call, handing it the clock from
        // RealtimeClock.getInstance().
        return new LocationManagerSerializer(RealtimeClock.getInstance()).toJson(locationManager);
    }
}
