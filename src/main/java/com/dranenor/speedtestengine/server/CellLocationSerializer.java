/*
 * Converts an Android cell location into a JSONObject by checking its runtime class and handing it
 * to a GSM or a CDMA builder. Each builder starts from the shared writer's newTypedObject and adds
 * the identifiers that subtype exposes under fixed keys.
 */
package com.dranenor.speedtestengine.server;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import org.json.JSONObject;

/**
 * Turn a CellLocation into JSONObject
 *
 */
public class CellLocationSerializer
{
    private final JsonWriter jsonHelper = new JsonWriter("CellLocationToJson");

    public JSONObject toJson(CellLocation cellLocation)
    {
        // Returns null for a null input and also for any CellLocation that is neither GSM nor
        // CDMA, so callers must handle a null result.
        if (cellLocation != null) {
            if (cellLocation instanceof GsmCellLocation) {
                return gsmToJson((GsmCellLocation) cellLocation);
            } else if (cellLocation instanceof CdmaCellLocation) {
                return cdmaToJson((CdmaCellLocation) cellLocation);
            }
        }
        return null;
    }

    protected JSONObject gsmToJson(GsmCellLocation location)
    {
        JSONObject obj = jsonHelper.newTypedObject(location);

        // The GSM getters return primitive ints, so the values passed here are autoboxed and never
        // null.
        jsonHelper.putIfNotNull(obj, "cid", location.getCid());
        jsonHelper.putIfNotNull(obj, "lac", location.getLac());
        jsonHelper.putIfNotNull(obj, "psc", location.getPsc());

        return obj;
    }

    protected JSONObject cdmaToJson(CdmaCellLocation location)
    {
        JSONObject obj = jsonHelper.newTypedObject(location);

        // All five CDMA values are primitive ints, so each is passed as a non-null boxed Integer.
        jsonHelper.putIfNotNull(obj, "baseStationId", location.getBaseStationId());
        jsonHelper.putIfNotNull(obj, "baseStationLatitude", location.getBaseStationLatitude());
        jsonHelper.putIfNotNull(obj, "baseStationLongitude", location.getBaseStationLongitude());
        jsonHelper.putIfNotNull(obj, "networkId", location.getNetworkId());
        jsonHelper.putIfNotNull(obj, "systemId", location.getSystemId());

        return obj;
    }

}
