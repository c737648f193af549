/*
 * Serializes a SubscriptionInfo to JSON through a writer chosen by platform level. create returns
 * the base writer below API 22, the V22 writer for 22 and 23, and the V24 writer from 24 up. The
 * V22 writer records identity, carrier, roaming and country fields, and the V24 writer adds
 * whether this subscription is the default for data, SMS and voice. Each writer passes its own
 * label to its JsonWriter.
 */
package com.dranenor.speedtestengine.server;

import android.annotation.TargetApi;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.dranenor.android.AndroidVersion;
import com.dranenor.framework.Unguarded;

import org.json.JSONObject;

public class SubscriptionInfoJsonWriter {

    protected final JsonWriter jsonHelper;

    public static SubscriptionInfoJsonWriter create() {
        if (AndroidVersion.getSdkVersion() < 22) {
            return new SubscriptionInfoJsonWriter();
        } else {
            if (AndroidVersion.getSdkVersion() < 24) {
                return new SubscriptionInfoJsonV22Writer();
            } else {
                return new SubscriptionInfoJsonV24Writer();
            }
        }
    }

    public SubscriptionInfoJsonWriter() {
        this(new JsonWriter("SubscriptionInfoToJson"));
    }

    protected SubscriptionInfoJsonWriter(JsonWriter jsonHelper) {
        this.jsonHelper = jsonHelper;
    }

    /**
     * SubscriptionInfo does not exist below API 22, so the base writer returns null for any input.
     */
    public JSONObject toJson(SubscriptionInfo subscriptionInfo, SubscriptionManager subscriptionManager) {
        return null;
    }

    @TargetApi(22)
    protected static class SubscriptionInfoJsonV22Writer extends SubscriptionInfoJsonWriter {

        public SubscriptionInfoJsonV22Writer() {
            super(new JsonWriter("SubscriptionInfoJsonV22"));
        }

        protected SubscriptionInfoJsonV22Writer(JsonWriter jsonWriter) {
            super(jsonWriter);
        }

        @Override
        public JSONObject toJson(SubscriptionInfo subscriptionInfo, SubscriptionManager subscriptionManager) {

            // Both arguments are needed, because networkRoaming is read through the manager.
            if (subscriptionInfo == null || subscriptionManager == null) {
                return null;
            }

            JSONObject jsonObj = jsonHelper.newTypedObject(subscriptionInfo);
            jsonHelper.putIfNotNull(jsonObj, "subscriptionId", subscriptionInfo.getSubscriptionId());
            jsonHelper.putIfNotNull(jsonObj, "iccId", subscriptionInfo.getIccId());
            jsonHelper.putIfNotNull(jsonObj, "simSlotIndex", subscriptionInfo.getSimSlotIndex());
            jsonHelper.putIfNotNull(jsonObj, "displayName", subscriptionInfo.getDisplayName());
            jsonHelper.putIfNotNull(jsonObj, "carrierName", subscriptionInfo.getCarrierName());
            jsonHelper.putIfNotNull(jsonObj, "dataRoaming", subscriptionInfo.getDataRoaming());
            jsonHelper.putIfNotNull(jsonObj, "mcc", subscriptionInfo.getMcc());
            jsonHelper.putIfNotNull(jsonObj, "mnc", subscriptionInfo.getMnc());
            jsonHelper.putIfNotNull(jsonObj, "countryIso", subscriptionInfo.getCountryIso());
            // Roaming is queried from the manager by subscription id, separately from the info's
            // own dataRoaming value.
            jsonHelper.putIfNotNull(jsonObj, "networkRoaming",
                                    subscriptionManager.isNetworkRoaming(subscriptionInfo
                                            .getSubscriptionId()));

            return jsonObj;
        }
    }

    @TargetApi(24)
    protected static class SubscriptionInfoJsonV24Writer extends SubscriptionInfoJsonV22Writer {

        public SubscriptionInfoJsonV24Writer() {
            super(new JsonWriter("SubscriptionInfoJsonV24"));
        }

        @Override
        public JSONObject toJson(SubscriptionInfo subscriptionInfo, SubscriptionManager subscriptionManager) {
            // The V22 step also returns null when the manager is null, and that null is passed on
            // before any default flags are added.
            if (subscriptionInfo == null) {
                return null;
            }
            JSONObject o = super.toJson(subscriptionInfo, subscriptionManager);
            if (o == null) {
                return null;
            }
            int subId = subscriptionInfo.getSubscriptionId();
            // Each flag compares this id with the system default; id 2 against a default data id
            // of 2 gives true.
            jsonHelper.putIfNotNull(o, "defaultDataSubscription", subId == defaultDataSubscriptionId());
            jsonHelper.putIfNotNull(o, "defaultSmsSubscription", subId == defaultSmsSubscriptionId());
            jsonHelper.putIfNotNull(o, "defaultVoiceSubscription", subId == defaultVoiceSubscriptionId());
            return o;
        }

        /**
         * Kept as instance methods so a subclass can replace the static platform lookups.
         */
        @Unguarded
        protected int defaultVoiceSubscriptionId() {
            return SubscriptionManager.getDefaultVoiceSubscriptionId();
        }

        @Unguarded
        protected int defaultSmsSubscriptionId() {
            return SubscriptionManager.getDefaultSmsSubscriptionId();
        }

        @Unguarded
        protected int defaultDataSubscriptionId() {
            return SubscriptionManager.getDefaultDataSubscriptionId();
        }
    }

}
