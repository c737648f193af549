/*
 * Turns Android Address objects into JSONObjects, one per address, and lists of addresses into a
 * JSONArray. toJsonArray hands each element to toJson through the writer's toJsonArrayMapped, so a
 * list entry and a single address produce the same object. Every key goes through one JsonWriter
 * that is created in the constructor and shared by both methods.
 */
package com.dranenor.speedtestengine.server;

import android.location.Address;

import com.dranenor.func.Func1;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressToJson {
    private static final String NAME = "AddressToJson";

    /**
     * Single writer used by both toJson and toJsonArray; it is assigned once in the constructor
     * and never replaced.
     */
    private final JsonWriter builder;

    public AddressToJson() {
        builder = new JsonWriter(NAME);
    }

    public JSONArray toJsonArray(List<Address> addresses) {
        return builder.toJsonArrayMapped(
            addresses,
            new Func1<JSONObject, Address>() {
                @Override
                public JSONObject call(Address address) {
                    return toJson(address);
                }
            }
        );
    }

    /**
     * A null address gives null rather than an empty object, and toJsonArray receives that same
     * null for a null list element.
     */
    public JSONObject toJson(Address address) {
        JSONObject addressObject = null;
        if(address != null) {
            addressObject = new JSONObject();

            if (address.getMaxAddressLineIndex() >= 0) {
                ArrayList<String> lines = new ArrayList<>();
                for (int idx = 0; idx <= address.getMaxAddressLineIndex(); ++idx) {
                    lines.add(address.getAddressLine(idx));
                }
                builder.put(addressObject, "addressLines", builder.toJsonArray(lines));
            }

            builder.putIfNotNull(addressObject, "adminArea", address.getAdminArea());
            builder.putIfNotNull(addressObject, "countryCode", address.getCountryCode());
            builder.putIfNotNull(addressObject, "countryName", address.getCountryName());
            builder.putIfNotNull(addressObject, "featureName", address.getFeatureName());

            // Address.getLatitude and getLongitude throw IllegalStateException when no value was
            // assigned, so each coordinate is read only after its has-check succeeds.
            if (address.hasLatitude()) {
                builder.putIfNotNull(addressObject, "latitude", address.getLatitude());
            }
            // The Locale is turned into its string form, or null, before it is written, so the
            // JSON holds text rather than a Locale object.
            builder.putIfNotNull(
                    addressObject,
                    "locale",
                    builder.toStringOrNull(address.getLocale())
            );
            builder.putIfNotNull(addressObject, "locality", address.getLocality());
            if (address.hasLongitude()) {
                builder.putIfNotNull(addressObject, "longitude", address.getLongitude());
            }

            builder.putIfNotNull(addressObject, "phone", address.getPhone());
            builder.putIfNotNull(addressObject, "postalCode", address.getPostalCode());
            builder.putIfNotNull(addressObject, "premises", address.getPremises());
            builder.putIfNotNull(addressObject, "subAdminArea", address.getSubAdminArea());
            builder.putIfNotNull(addressObject, "subLocality", address.getSubLocality());
            builder.putIfNotNull(addressObject, "subThoroughfare", address.getSubThoroughfare());
            builder.putIfNotNull(addressObject, "thoroughfare", address.getThoroughfare());
            builder.putIfNotNull(addressObject, "url", address.getUrl());
        }
        return addressObject;
    }
}
