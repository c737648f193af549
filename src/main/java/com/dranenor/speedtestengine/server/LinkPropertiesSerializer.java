/*
 * Serializes Android LinkProperties to JSON, choosing a variant by SDK level in create. On SDK 21
 * and later, the nested subclass writes the DNS servers, domains, interface name and link
 * addresses. It maps each element of the two lists through a dedicated serializer. Below 21,
 * toJson returns null. The writer lives in the base class's protected field and is set by
 * whichever constructor runs, so the subclass can supply its own.
 */
package com.dranenor.speedtestengine.server;

import android.annotation.TargetApi;
import android.net.LinkAddress;
import android.net.LinkProperties;

import com.dranenor.android.AndroidVersion;
import com.dranenor.func.Func1;

import java.net.InetAddress;

import org.json.JSONObject;

public class LinkPropertiesSerializer
{
    public static LinkPropertiesSerializer create()
    {
        if (AndroidVersion.getSdkVersion() >= 21) {
            return new LinkPropertiesSerializerV21();
        } else {
            return new LinkPropertiesSerializer();
        }
    }

    protected final JsonWriter jsonHelper;

    protected LinkPropertiesSerializer()
    {
        this(new JsonWriter("ScanResultToJson"));
    }

    protected LinkPropertiesSerializer(JsonWriter jsonWriter)
    {
        this.jsonHelper = jsonWriter;
    }

    /**
     * Base implementation for SDK levels below 21; it returns null for every input.
     */
    public JSONObject toJson(LinkProperties lp)
    {
        return null;
    }

    @TargetApi(21)
    protected static class LinkPropertiesSerializerV21 extends LinkPropertiesSerializer
    {
        public LinkPropertiesSerializerV21()
        {
            super(new JsonWriter("LinkPropertiesToJsonV21"));
        }

        @Override
        public JSONObject toJson(LinkProperties lp)
        {
            if (lp == null) {
                return null;
            }

            JSONObject obj = jsonHelper.newTypedObject(lp);

            // Each anonymous mapper builds its element serializer once, in a field initializer, so
            // one instance is reused for every element of that list. The mapped array then goes
            // through putArrayIfNotEmpty rather than putIfNotNull.
            jsonHelper.putArrayIfNotEmpty(obj, "dnsServers", jsonHelper.toJsonArrayMapped(lp.getDnsServers(), new Func1<Object, InetAddress>() {
                final InetAddressSerializer addressSerializer = createAddressSerializer();
                @Override
                public Object call(InetAddress arg) {
                    return addressSerializer.toJson(arg);
                }
            }));
            jsonHelper.putIfNotNull(obj, "domains", lp.getDomains());
            jsonHelper.putIfNotNull(obj, "interfaceName", lp.getInterfaceName());
            // createLinkAddressSerializer goes through LinkAddressSerializer.create, so the nested
            // link addresses also follow that class's own SDK check.
            jsonHelper.putArrayIfNotEmpty(obj, "linkAddresses", jsonHelper.toJsonArrayMapped(lp.getLinkAddresses(), new Func1<Object, LinkAddress>() {
                final LinkAddressSerializer linkAddressSerializer = createLinkAddressSerializer();
                @Override
                public Object call(LinkAddress arg) {
                    return linkAddressSerializer.toJson(arg);
                }
            }));

            return obj;
        }

        /**
         * Protected factory methods let a subclass swap the serializers used for list elements
         * without overriding toJson.
         */
        protected InetAddressSerializer createAddressSerializer()
        {
            return new InetAddressSerializer();
        }

        protected LinkAddressSerializer createLinkAddressSerializer()
        {
            return LinkAddressSerializer.create();
        }
    }
}
