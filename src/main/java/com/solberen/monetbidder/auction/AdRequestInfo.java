/*
 * Copies the targeting fields of a PublisherAdRequest once, when the object is built, and turns
 * them into a JSON string for the auction. Gender becomes a word, and a null content URL or
 * publisher-provided id becomes an empty string. The custom-targeting Bundle is flattened to a map
 * of strings. toJson writes the keys dob, gender, url, ppid, kvp and location, and returns "{}" if
 * building the JSON fails.
 */
package com.solberen.monetbidder.auction;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the targeting data of a PublisherAdRequest and serializes it to JSON.
 */
public class AdRequestInfo {

    private Date birthday;
    private String gender;
    private Location location;
    private String contentUrl;
    private String publisherProvidedId;
    private Map<String, String> customTargeting;

    private AdRequestInfo() {
        customTargeting = new HashMap<>();
    }

    /**
     * Reads every field from the request at construction, so later changes to the request are not
     * seen. Null ppid and url are replaced with "" because JSONObject.put with a null value
     * removes the key, and toJson would then leave those keys out.
     */
    AdRequestInfo(final PublisherAdRequest adRequest) {
        birthday = adRequest.getBirthday();
        gender = genderToString(adRequest.getGender());
        location = adRequest.getLocation();
        contentUrl = adRequest.getContentUrl();
        publisherProvidedId = adRequest.getPublisherProvidedId();
        customTargeting = extractCustomTargeting(adRequest);

        if (publisherProvidedId == null) {
            publisherProvidedId = "";
        }
        if (contentUrl == null) {
            contentUrl = "";
        }
    }

    /**
     * GENDER_MALE gives "male" and GENDER_FEMALE gives "female"; any other int, including the
     * unknown constant, falls to "unknown".
     */
    private static String genderToString(final int gender) {
        String genderString;
        switch (gender) {
            case PublisherAdRequest.GENDER_MALE:
                genderString = "male";
                break;
            case PublisherAdRequest.GENDER_FEMALE:
                genderString = "female";
                break;
            default:
                genderString = "unknown";
                break;
        }
        return genderString;
    }

    /**
     * Keeps only String values and List values, and drops nulls and every other type. A List is
     * joined with commas, so ["sports","news"] becomes "sports,news"; if joining throws, that key
     * is skipped.
     */
    private Map<String, String> extractCustomTargeting(final PublisherAdRequest adRequest) {
        Map<String, String> customTargeting = new HashMap<>();
        Bundle customBundle = adRequest.getCustomTargeting();

        for (String key : customBundle.keySet()) {
            Object value = customBundle.get(key);
            if (value != null) {
                if (value instanceof String) {
                    customTargeting.put(key, (String) value);
                } else if (value instanceof List<?>) {
                    try {
                        customTargeting.put(key, TextUtils.join(",", (List<?>) value));
                    } catch (Exception e) {
                    }
                }
            }
        }
        return customTargeting;
    }

    /**
     * Starts from "{}" so that a JSONException from any put returns an empty object rather than a
     * partly built one.
     */
    String toJson() {
        JSONObject jsonObject = new JSONObject();
        String json = "{}";

        try {
            // A null birthday leaves dob out, since put with null removes the key.
            jsonObject.put("dob", birthday);
            jsonObject.put("gender", gender);
            jsonObject.put("url", contentUrl);
            jsonObject.put("ppid", publisherProvidedId);
            jsonObject.put("kvp", new JSONObject(customTargeting));

            // The location object is always written: it is empty when no location was set, and
            // otherwise holds lat, lon and accuracy.
            JSONObject locationJson = new JSONObject();
            if (location != null) {
                locationJson.put("lat", location.getLatitude());
                locationJson.put("lon", location.getLongitude());
                locationJson.put("accuracy", location.getAccuracy());
            }
            jsonObject.put("location", locationJson);

            json = jsonObject.toString();
        } catch (JSONException ignored) {

        }
        return json;
    }
}
