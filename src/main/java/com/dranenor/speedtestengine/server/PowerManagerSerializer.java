/*
 * Records whether the device is idle, interactive and in power-save mode, reading each through
 * PowerManagerCompat. The values go into a JSON object from newTypedObject; a null input returns
 * null.
 */
package com.dranenor.speedtestengine.server;

import android.os.PowerManager;

import com.dranenor.androidcompat.PowerManagerCompat;

import org.json.JSONObject;

public class PowerManagerSerializer
{
    private final JsonWriter jsonHelper;

    public PowerManagerSerializer()
    {
        jsonHelper = new JsonWriter("PowerManagerToJson");
    }

    public JSONObject toJson(PowerManager powerManager)
    {
        if (powerManager == null) {
            return null;
        }

        JSONObject obj = jsonHelper.newTypedObject(powerManager);

        // Written with put, so the three keys are sent with every non-null PowerManager.
        jsonHelper.put(obj, "deviceIdleMode", PowerManagerCompat.isDeviceIdle(powerManager));
        jsonHelper.put(obj, "interactive", PowerManagerCompat.isInteractiveOrScreenOn(powerManager));
        jsonHelper.put(obj, "powerSaveMode", PowerManagerCompat.isPowerSave(powerManager));

        return obj;
    }
}
