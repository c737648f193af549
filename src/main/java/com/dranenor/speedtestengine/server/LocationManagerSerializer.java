/*
 * Builds a JSON object that lists the last known location of each enabled provider, except the
 * passive one. Each location is serialized by a new LocationSerializer that shares this instance's
 * clock. The resulting array is placed under lastKnownLocations through putArrayIfNotEmpty.
 */
package com.dranenor.speedtestengine.server;

import android.location.Location;
import android.location.LocationManager;

import com.dranenor.speedtest.utils.RealtimeClock;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationManagerSerializer
{
    private final JsonWriter jsonHelper;
    private final RealtimeClock clock;

    public LocationManagerSerializer(RealtimeClock clock)
    {
        this.clock = clock;
        jsonHelper = new JsonWriter("LocationManagerToJson");
    }

    /**
     * Unlike most serializers here, there is no null check: a null LocationManager throws
     * NullPointerException at getProviders.
     */
    public JSONObject toJson(LocationManager locationManager)
    {
        JSONObject obj = new JSONObject();

        JSONArray lastKnownLocations = lastKnownLocationsToJson(locationManager);
        jsonHelper.putArrayIfNotEmpty(obj, "lastKnownLocations", lastKnownLocations);

        return obj;
    }

    private JSONArray lastKnownLocationsToJson(LocationManager locationManager)
    {
        JSONArray array = new JSONArray();

        // Passing true limits the list to enabled providers.
        List<String> providers = locationManager.getProviders(true);
        if (providers != null) {
            for (String provider : providers) {
                // The passive provider only relays fixes obtained by other providers, so it is
                // left out of the list.
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    array.put(providerLocationToJson(locationManager, provider));
                }
            }
        }

        return array;
    }

    private JSONObject providerLocationToJson(LocationManager locationManager, String provider)
    {
        // getLastKnownLocation may return null; LocationSerializer then returns null, and
        // JSONArray.put appends it as a null element.
        Location location = locationManager.getLastKnownLocation(provider);

        LocationSerializer serializer = new LocationSerializer(this.clock);
        return serializer.toJson(location);
    }
}
