/*
 * Adds fields introduced at API 24 to the GSM, WCDMA and LTE identities. Each override calls the
 * parent builder first and appends to the object it returns. An override skips its additions when
 * the parent returned null, which happens only for a null identity, so these getters are never
 * called on null.
 */
package com.dranenor.speedtestengine.server;

import android.annotation.TargetApi;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;

import com.dranenor.framework.Unguarded;

import org.json.JSONObject;

@TargetApi(24)
public class CellInfoToJsonV24 extends CellInfoToJsonV18 {
    public CellInfoToJsonV24() {
        super(new JsonWriter("CellInfoToJsonV24"));
    }

    @Unguarded
    protected CellInfoToJsonV24(JsonWriter builder) {
        super(builder);
    }

    @Override
    protected JSONObject wcdmaIdentityToJson(CellIdentityWcdma cellIdentity) {
        JSONObject jsonObject = super.wcdmaIdentityToJson(cellIdentity);
        if (jsonObject != null) {
            builder.putIfNotNull(jsonObject, "uarfcn", cellIdentity.getUarfcn());
        }
        return jsonObject;
    }

    @Override
    protected JSONObject gsmIdentityToJson(CellIdentityGsm cellIdentity) {
        JSONObject jsonObject = super.gsmIdentityToJson(cellIdentity);
        if (jsonObject != null) {
            builder.putIfNotNull(jsonObject, "arfcn", cellIdentity.getArfcn());
            // The parent already wrote bsic from CellIdentityGsmCompat; this line writes the same
            // key again, from the API 24 getter.
            builder.putIfNotNull(jsonObject, "bsic", cellIdentity.getBsic());
        }
        return jsonObject;
    }

    @Override
    protected JSONObject lteIdentityToJson(CellIdentityLte cellIdentity) {
        JSONObject jsonObject = super.lteIdentityToJson(cellIdentity);
        if (jsonObject != null) {
            // Add in ones introduced in API 24
            builder.putIfNotNull(jsonObject, "earfcn", cellIdentity.getEarfcn());
        }
        return jsonObject;
    }
}
