/*
 * Reverse-geocodes a coordinate into JSON. The first address the Android Geocoder returns is
 * converted by AddressToJson. A failed lookup becomes an object whose "error" entry is built by
 * ThrowableJson. geocode and createGeocoder are protected so a subclass can replace the lookup.
 */
package com.dranenor.speedtestengine;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.dranenor.framework.ThrowableResult;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtestengine.server.AddressToJson;
import com.dranenor.speedtestengine.server.JsonWriter;
import com.dranenor.speedtestengine.server.ThrowableJson;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AddressReporter {

    private static final String BLAME = "AddressReport";

    private final JsonWriter reporter;
    private final Context context;

    public AddressReporter(Context context) {
        this.context = context;
        this.reporter = new JsonWriter(BLAME);
    }

    /**
     * Returns null, not an error object, when the lookup succeeds but finds no address.
     */
    public JSONObject lookupAddress(double latitude, double longitude) {
        ThrowableResult<List<Address>> addressesResult = geocode(latitude, longitude);

        if (addressesResult.isOk()) {
            return firstAddressJson(addressesResult.getValue());
        }
        return errorJson(addressesResult.getThrowable());
    }

    private JSONObject errorJson(Throwable throwable) {
        final JSONObject json = new JSONObject();
        final ThrowableJson tj = new ThrowableJson(BLAME);
        // The cast to Object picks the generic put overload for the nested JSON value.
        reporter.put(json, "error", (Object) tj.toJson(throwable));
        return json;
    }

    private JSONObject firstAddressJson(List<Address> addresss) {
        JSONObject addressJson = null;
        // Both a null list and an empty list leave addressJson null.
        if (addresss != null && !addresss.isEmpty()) {
            final Address address = addresss.get(0);
            addressJson = new AddressToJson().toJson(address);
        }
        return addressJson;
    }

    @Unguarded
    protected ThrowableResult<List<Address>> geocode(double latitude, double longitude) {
        ThrowableResult<List<Address>> result;
        Geocoder geocoder = createGeocoder();
        try {
            // Requests at most one result, since only the first is used.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude,1);
            result = ThrowableResult.successWith(addresses);
        } catch (IOException | IllegalArgumentException e) {
            Log.v(BLAME, "Reverse geocode failed", e);
            result = ThrowableResult.failureWith(e);
        }
        return result;
    }

    @Unguarded
    protected Geocoder createGeocoder() {
        // Fixed to US locale, so address text does not follow the device language.
        return new Geocoder(context, Locale.US);
    }
}
