/*
 * Extends the API 17 serializer to WCDMA cells, whose CellInfoWcdma type exists from API 18.
 * toJsonByType tests for WCDMA first and otherwise falls back to the parent's CDMA, GSM and LTE
 * dispatch. A WCDMA cell now yields an object, where the parent returns null for it without
 * logging. The WCDMA output has the same shape as the other types: common cell fields, a
 * cellIdentity and a signalStrength.
 */
package com.dranenor.speedtestengine.server;

import android.annotation.TargetApi;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthWcdma;

import com.dranenor.androidcompat.CellSignalStrengthCompat;

import org.json.JSONObject;

@TargetApi(18)
public class CellInfoToJsonV18 extends CellInfoToJsonV17 {
    protected CellInfoToJsonV18() {
        this(new JsonWriter("CellInfoToJsonV18"));
    }

    protected CellInfoToJsonV18(JsonWriter builder) {
        super(builder);
    }

    @Override
    protected JSONObject toJsonByType(CellInfo cellInfo) {
        // Call overloaded functions based on type
        JSONObject jsonObject = null;
        // WCDMA has to be tested here because the parent's chain has no WCDMA branch and would
        // return null for it.
        if (cellInfo instanceof CellInfoWcdma) {
            jsonObject = wcdmaToJson((CellInfoWcdma) cellInfo);
        } else {
            jsonObject = super.toJsonByType(cellInfo);
        }
        return jsonObject;
    }

    /**
     * Fills the same slots as the parent's per-type builders, reusing the inherited
     * addCellInfoFields so timestamp and isRegistered keep identical keys.
     */
    private JSONObject wcdmaToJson(CellInfoWcdma cellInfo) {
        JSONObject jsonObject = null;
        if(cellInfo != null) {
            jsonObject = builder.newTypedObject(cellInfo);

            addCellInfoFields(jsonObject, cellInfo);

            builder.putIfNotNull(
                    jsonObject,
                    "cellIdentity",
                    wcdmaIdentityToJson(cellInfo.getCellIdentity())
            );
            builder.putIfNotNull(
                    jsonObject,
                    "signalStrength",
                    wcdmaSignalToJson(cellInfo.getCellSignalStrength())
            );
        }
        return jsonObject;
    }

    /**
     * Protected so V24 can append uarfcn after these five fields. A null identity gives null.
     */
    protected JSONObject wcdmaIdentityToJson(CellIdentityWcdma cellIdentity) {
        JSONObject jsonObject = null;
        if(cellIdentity != null) {
            jsonObject = builder.newTypedObject(cellIdentity);
            builder.putIfNotNull(jsonObject, "mcc", cellIdentity.getMcc());
            builder.putIfNotNull(jsonObject, "mnc", cellIdentity.getMnc());
            builder.putIfNotNull(jsonObject, "lac", cellIdentity.getLac());
            builder.putIfNotNull(jsonObject, "cid", cellIdentity.getCid());
            builder.putIfNotNull(jsonObject, "psc", cellIdentity.getPsc());
        }
        return jsonObject;
    }

    private JSONObject wcdmaSignalToJson(CellSignalStrengthWcdma signalStrength) {
        JSONObject jsonObject = null;
        if(signalStrength != null) {
            jsonObject = builder.newTypedObject(signalStrength);

            addSignalFields(jsonObject, signalStrength);

            // As with GSM, signal strength and bit error rate come from CellSignalStrengthCompat
            // and are written with put.
            builder.put(jsonObject, "signalStrength", CellSignalStrengthCompat.getSignalStrength(signalStrength));
            builder.put(jsonObject, "bitErrorRate", CellSignalStrengthCompat.getBitErrorRate(signalStrength));
        }
        return jsonObject;
    }
}
