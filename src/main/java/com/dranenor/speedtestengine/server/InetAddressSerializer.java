/*
 * Supplies the fill step for the JsonConverter base and writes only the address's textual host
 * address under hostAddress.
 */
package com.dranenor.speedtestengine.server;

import java.net.InetAddress;

import org.json.JSONObject;

public class InetAddressSerializer extends JsonConverter<InetAddress>
{
    public InetAddressSerializer()
    {
        super(new JsonWriter("InetAddressToJson"));
    }

    @Override
    protected void fillJson(InetAddress sf, JSONObject jsonObject)
    {
        jsonWriter.putIfNotNull(jsonObject, "hostAddress", sf.getHostAddress());
    }
}
