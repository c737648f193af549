/*
 * Chooses which CellInfo serializer to use from the running SDK level, and holds the JsonWriter
 * that every variant writes through. Below 17 the base class returns null for any input. 17 adds
 * CDMA, GSM and LTE, 18 adds WCDMA, and 24 adds channel-number fields. Callers get an instance
 * from create or createWithBuilder and then call toJson.
 */
package com.dranenor.speedtestengine.server;

import android.telephony.CellInfo;

import com.dranenor.android.AndroidVersion;
import com.dranenor.framework.Unguarded;

import org.json.JSONObject;

public class CellInfoToJson {
    protected final JsonWriter builder;

    public static CellInfoToJson create() {
        CellInfoToJson ctj;

        // Worked example: on SDK 21 the first two checks fail and the < 24 check passes, so the
        // result is CellInfoToJsonV18.
        if (AndroidVersion.getSdkVersion() < 17) {
            ctj = new CellInfoToJson();
        } else if (AndroidVersion.getSdkVersion() < 18) {
            ctj = new CellInfoToJsonV17();
        } else if (AndroidVersion.getSdkVersion() < 24) {
            ctj = new CellInfoToJsonV18();
        } else {
            ctj = new CellInfoToJsonV24();
        }

        return ctj;
    }

    @Unguarded
    protected static CellInfoToJson createWithBuilder(JsonWriter builder) {
        CellInfoToJson ctj;

        if (AndroidVersion.getSdkVersion() < 17) {
            ctj = new CellInfoToJson(builder);
        } else if (AndroidVersion.getSdkVersion() < 18) {
            ctj = new CellInfoToJsonV17(builder);
        } else if (AndroidVersion.getSdkVersion() < 24) {
            ctj = new CellInfoToJsonV18(builder);
        } else {
            ctj = new CellInfoToJsonV24(builder);
        }

        return ctj;
    }

    protected CellInfoToJson() {
        this(new JsonWriter("CellInfoToJson"));
    }

    protected CellInfoToJson(JsonWriter builder) {
        this.builder = builder;
    }

    @SuppressWarnings("deprecation")
    public JSONObject toJson(CellInfo cellInfo) {
        return null;
    }
}
