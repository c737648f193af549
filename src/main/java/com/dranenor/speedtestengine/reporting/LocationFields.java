/*
 * Reads a coordinate pair from a nested object inside a JSON report, resolves it to an address
 * through the AddressReporter, and writes that address back into the report beside the
 * coordinates. The three public methods form one sequence: readFromReport fills latitude and
 * longitude, buildLocation uses them to produce locationPayload, and attachAddress writes that
 * payload and sends the updated report. Each later step takes the previous step's boolean, so a
 * failed read skips the lookup and the write.
 */
package com.dranenor.speedtestengine.reporting;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.dranenor.framework.Result;
import com.dranenor.speedtestengine.AddressReporter;
import com.dranenor.utils.JsonUtils;
import com.dranenor.utils.ObjectUtils;

public class LocationFields {
    /**
     * Path of object keys leading to the coordinate object, for example pre then core;
     * attachAddress appends address to a copy of it.
     */
    private final List<String> keys;
    private final AddressReporter locator;
    private Double longitude;
    private Double latitude;
    private JSONObject locationPayload;


    public LocationFields(AddressReporter locator, List<String> keys) {
        this.locator = locator;
        this.keys = keys;
    }

    /**
     * Read latitude and longitude from report.
     *
     * If both values are present, then set the fields and return true.
     *
     * Otherwise return false.
     *
     * @return True on success.
     */

    public boolean readFromReport(final JsonReportSink report) {
        Result<JSONObject> object = JsonUtils.valueAtPath(
                report.toJson(),
                JSONObject.class,
                keys.toArray(new String[keys.size()])
        );

        return readCoordinates(object.getValue());
    }

    private boolean readCoordinates(JSONObject obj) {
        Result<Number> longitude = JsonUtils.valueAtPath(obj, Number.class, new String[]{"longitude"});
        Result<Number> latitude = JsonUtils.valueAtPath(obj, Number.class, new String[]{"latitude"});

        if (longitude.hasValue() && latitude.hasValue()) {
            this.latitude = latitude.getValue().doubleValue();
            this.longitude = longitude.getValue().doubleValue();
            return true;
        }

        return false;
    }

    public boolean buildLocation(Boolean status) {
        if (!ObjectUtils.safeEquals(Boolean.TRUE, status)) {
            return false;
        }

        // Relies on readFromReport having returned true first, since latitude and longitude are
        // only set there.
        locationPayload = locator.lookupAddress(latitude, longitude);
        return true;
    }

    public void attachAddress(Boolean status, final JsonReportSink report) {
        if (ObjectUtils.safeEquals(Boolean.TRUE, status)) {
            List<String> parts = new ArrayList<>(keys);
            parts.add("address");
            String[] path = parts.toArray(new String[parts.size()]);

            JsonReportBuilder json = new JsonReportBuilder(report.toJson());
            json.putPath(locationPayload, path);
            report.send(json.getJson());
        }
    }
}
