/*
 * Serializes an Android LinkAddress to JSON through a factory that picks the implementation by
 * platform SDK level. On SDK 21 and later, the nested subclass writes the address, flags, scope
 * and prefix length. Below that level, the base class returns null for every input.
 */
package com.dranenor.speedtestengine.server;

import android.annotation.TargetApi;
import android.net.LinkAddress;

import com.dranenor.android.AndroidVersion;

import org.json.JSONObject;

public class LinkAddressSerializer
{
    /**
     * The constructor is private, so create is the only way to get an instance from outside the
     * class, and the variant is fixed when the instance is made.
     */
    public static LinkAddressSerializer create()
    {
        if (AndroidVersion.getSdkVersion() >= 21) {
            return new LinkAddressSerializerV21();
        } else {
            return new LinkAddressSerializer();
        }
    }

    private LinkAddressSerializer()
    {
    }

    /**
     * Fallback for SDK levels below 21: it always returns null, so callers must accept a missing
     * value.
     */
    public JSONObject toJson(LinkAddress la)
    {
        return null;
    }

    @TargetApi(21)
    protected static class LinkAddressSerializerV21 extends LinkAddressSerializer
    {
        private final JsonWriter jsonHelper = new JsonWriter("LinkAddressToJson");

        protected LinkAddressSerializerV21()
        {
        }

        @Override
        public JSONObject toJson(LinkAddress la)
        {
            if (la == null) {
                return null;
            }

            JSONObject obj = jsonHelper.newTypedObject(la);

            // The address is serialized by the InetAddressSerializer that the overridable factory
            // returns, and the result is nested under "address".
            jsonHelper.putIfNotNull(obj, "address", createAddressSerializer().toJson(la.getAddress()));

            jsonHelper.putIfNotNull(obj, "flags", la.getFlags());
            jsonHelper.putIfNotNull(obj, "scope", la.getScope());
            jsonHelper.putIfNotNull(obj, "prefixLength", la.getPrefixLength());

            return obj;
        }

        /**
         * Protected so a subclass can substitute a different address serializer.
         */
        protected InetAddressSerializer createAddressSerializer()
        {
            return new InetAddressSerializer();
        }
    }
}
