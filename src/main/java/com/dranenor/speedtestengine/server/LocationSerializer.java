/*
 * Converts an Android Location into a JSON object. It holds the provider, an age, the coordinates,
 * the optional altitude, speed, bearing and accuracy, and a mock-provider flag. The age comes from
 * the injected RealtimeClock and the fix's elapsed-realtime timestamp, which is read through
 * LocationCompat.
 */
package com.dranenor.speedtestengine.server;

import android.location.Location;

import com.dranenor.androidcompat.LocationCompat;
import com.dranenor.framework.Result;
import com.dranenor.speedtest.utils.RealtimeClock;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LocationSerializer
{
    private RealtimeClock clock;
    protected final JsonWriter jsonHelper;

    public LocationSerializer(RealtimeClock clock)
    {
        this.clock = clock;
        jsonHelper = new JsonWriter("LocationToJson");
    }

    public JSONObject toJson(Location location)
    {
        if (location == null) {
            return null;
        }

        JSONObject obj = jsonHelper.newTypedObject(location);

        jsonHelper.putIfNotNull(obj, "provider", location.getProvider());

        // The age is written only when the compat call succeeds. The nanosecond stamp is converted
        // to milliseconds before subtracting, so the clock's value is treated as milliseconds.
        // Example: a clock at 50,000 and a fix stamped at 48,000,000,000 ns (48,000 ms) give an
        // age of 2,000.
        Result<Long> ernResult = LocationCompat.getElapsedRealtimeNanos(location);
        if (ernResult.isOk()) {
            Long age = clock.getElapsedRealtime() - TimeUnit.NANOSECONDS.toMillis(ernResult.getValue());
            jsonHelper.putIfNotNull(obj, "age", age);
        }

        jsonHelper.putIfNotNull(obj, "latitude", location.getLatitude());
        jsonHelper.putIfNotNull(obj, "longitude", location.getLongitude());

        // Each optional field is written only when the Location reports it as set, so a missing
        // key means "not reported", not zero.
        if (location.hasAltitude()) {
            jsonHelper.putIfNotNull(obj, "altitude", location.getAltitude());
        }

        if (location.hasSpeed()) {
            jsonHelper.putIfNotNull(obj, "speed", location.getSpeed());
        }

        if (location.hasBearing()) {
            jsonHelper.putIfNotNull(obj, "bearing", location.getBearing());
        }

        if (location.hasAccuracy()) {
            jsonHelper.putIfNotNull(obj, "accuracy", location.getAccuracy());
        }

        // Written with put rather than putIfNotNull, so the mock flag is sent with every non-null
        // location.
        jsonHelper.put(obj, "fromMockProvider", LocationCompat.isMockLocation(location));

        return obj;
    }

}
