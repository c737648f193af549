/*
 * Serializes Android NetworkCapabilities to JSON, choosing a variant by SDK level in create. The
 * private nested subclass, used on SDK 21 and later, writes the capability and transport lists
 * read through NetworkCapabilitiesCompat, plus the link bandwidth estimates. The base class
 * returns null. The writer sits in the base class's protected field. The nested class passes its
 * own writer through the private base constructor, which it can reach because it is nested.
 */
package com.dranenor.speedtestengine.server;

import android.annotation.TargetApi;
import android.net.NetworkCapabilities;

import com.dranenor.android.AndroidVersion;
import com.dranenor.androidcompat.NetworkCapabilitiesCompat;

import org.json.JSONObject;

public class NetworkCapabilitiesSerializer
{
    @TargetApi(21)
    private static class NetworkCapabilitiesSerializerV21 extends NetworkCapabilitiesSerializer
    {
        public NetworkCapabilitiesSerializerV21()
        {
            this(new JsonWriter("NetworkCapabilitJsonV21"));
        }

        protected NetworkCapabilitiesSerializerV21(JsonWriter jsonWriter)
        {
            super(jsonWriter);
        }

        @Override
        public JSONObject toJson(NetworkCapabilities nc)
        {
            if (nc == null) {
                return null;
            }

            JSONObject obj = jsonHelper.newTypedObject(nc);

            // Capability and transport codes come back from the compat helper as int collections
            // and are converted to JSON arrays by toJsonArrayInts before being stored.
            jsonHelper.putIfNotNull(obj, "capabilities", jsonHelper.toJsonArrayInts(NetworkCapabilitiesCompat.getCapabilities(nc)));
            // The bandwidth getters return ints in kilobits per second, so these two keys get
            // non-null boxed values.
            jsonHelper.putIfNotNull(obj, "linkDownstreamBandwidthKbps", nc.getLinkDownstreamBandwidthKbps());
            jsonHelper.putIfNotNull(obj, "linkUpstreamBandwidthKbps", nc.getLinkUpstreamBandwidthKbps());
            jsonHelper.putIfNotNull(obj, "transportTypes", jsonHelper.toJsonArrayInts(NetworkCapabilitiesCompat.getTransportTypes(nc)));

            return obj;
        }
    }

    public static NetworkCapabilitiesSerializer create()
    {
        if (AndroidVersion.getSdkVersion() >= 21) {
            return new NetworkCapabilitiesSerializerV21();
        } else {
            return new NetworkCapabilitiesSerializer();
        }
    }

    protected final JsonWriter jsonHelper;

    /**
     * The public constructor lets callers build the null-returning base directly, which bypasses
     * the SDK check in create.
     */
    public NetworkCapabilitiesSerializer()
    {
        this(new JsonWriter("NetworkCapabilitiesJson"));
    }

    private NetworkCapabilitiesSerializer(JsonWriter jsonHelper)
    {
        this.jsonHelper = jsonHelper;
    }

    /**
     * Result used below SDK 21: always null.
     */
    public JSONObject toJson(NetworkCapabilities nc)
    {
        return null;
    }

}
