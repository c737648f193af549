/*
 * Copies a neighboring cell's id, area code, network type, scrambling code and signal reading into
 * a JSON object from the writer's newTypedObject, and returns null for a null input.
 */
package com.dranenor.speedtestengine.server;

import android.telephony.NeighboringCellInfo;

import org.json.JSONObject;

/**
 * Turn NeighboringCellInfo into a JSON object
 *
 */
public class NeighboringCellSerializer
{
    protected final JsonWriter jsonHelper = new JsonWriter("NeighboringCell...Json");

    public JSONObject toJson(NeighboringCellInfo neighboringCellInfo)
    {
        if (neighboringCellInfo == null) {
            return null;
        }

        JSONObject obj = jsonHelper.newTypedObject(neighboringCellInfo);
        // All five getters return primitive ints, so none of the values passed here can be null.
        jsonHelper.putIfNotNull(obj, "cid", neighboringCellInfo.getCid());
        jsonHelper.putIfNotNull(obj, "lac", neighboringCellInfo.getLac());
        jsonHelper.putIfNotNull(obj, "networkType", neighboringCellInfo.getNetworkType());
        jsonHelper.putIfNotNull(obj, "psc", neighboringCellInfo.getPsc());
        jsonHelper.putIfNotNull(obj, "rssi", neighboringCellInfo.getRssi());
        return obj;
    }

}
