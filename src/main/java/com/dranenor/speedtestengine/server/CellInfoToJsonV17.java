/*
 * Serializes CDMA, GSM and LTE CellInfo objects into nested JSONObjects. Each cell object carries
 * a timestamp and a registration flag, plus a cellIdentity sub-object and a signalStrength
 * sub-object. toJson routes through the overridable toJsonByType, so a subclass adds a cell type
 * by overriding that one method and falling back to super. The GSM and LTE identity builders are
 * protected, which lets newer-API subclasses append fields after the base set. addCellInfoFields
 * and addSignalFields keep the shared keys identical across all cell types.
 */
package com.dranenor.speedtestengine.server;

import android.annotation.TargetApi;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;

import com.dranenor.androidcompat.CellIdentityGsmCompat;
import com.dranenor.androidcompat.CellSignalStrengthCompat;

import org.json.JSONObject;

@TargetApi(17)
public class CellInfoToJsonV17 extends CellInfoToJson {
    protected CellInfoToJsonV17() {
        this(new JsonWriter("CellInfoToJsonV17"));
    }

    protected CellInfoToJsonV17(JsonWriter builder) {
        super(builder);
    }

    @Override
    @SuppressWarnings("deprecation")
    public JSONObject toJson(CellInfo cellInfo) {
        // Two cases yield null: a null cellInfo, and a non-null one whose type toJsonByType does
        // not recognise. The second case is logged as an error unless the object is WCDMA.
        JSONObject jsonObject = null;
        if (cellInfo != null) {
            jsonObject = toJsonByType(cellInfo);
            if (jsonObject == null) {
                // Matching on the class name keeps the API 18 CellInfoWcdma type out of this API
                // 17 class. In this class a WCDMA cell therefore returns null without an error
                // log.
                String className = cellInfo.getClass().getName();
                // WARNING: WCDMA is handled in the V18 class, do not remove the following
                //          if/else.
                if ("android.telephony.CellInfoWcdma".equals(className)) {
                    // Ignore WCDMA
                } else {
                    builder.logError("Unknown class: " + className);
                }
            }
        }
        return jsonObject;
    }
    /**
     * Any CellInfo subclass other than the three listed gives null. V18 overrides this method and
     * tests for WCDMA before it delegates here.
     */
    protected JSONObject toJsonByType(CellInfo cellInfo) {
        // Call overloaded functions based on type
        JSONObject jsonObject = null;
        if (cellInfo instanceof CellInfoCdma) {
            jsonObject = cdmaToJson((CellInfoCdma) cellInfo);
        } else if (cellInfo instanceof CellInfoGsm) {
            jsonObject = gsmToJson((CellInfoGsm) cellInfo);
        } else if (cellInfo instanceof CellInfoLte) {
            jsonObject = lteToJson((CellInfoLte) cellInfo);
        }
        return jsonObject;
    }

    /**
     * Builds the object in four steps: the typed object, the common cell fields, then nested
     * identity and nested signal. Each nested builder returns null for a null input, and its
     * result is written with putIfNotNull. The GSM and LTE builders below follow the same steps.
     */
    private JSONObject cdmaToJson(CellInfoCdma cellInfo) {
        JSONObject jsonObject = null;
        if(cellInfo != null) {
            jsonObject = builder.newTypedObject(cellInfo);

            addCellInfoFields(jsonObject, cellInfo);

            builder.putIfNotNull(
                    jsonObject,
                    "cellIdentity",
                    cdmaIdentityToJson(cellInfo.getCellIdentity())
            );
            builder.putIfNotNull(
                    jsonObject,
                    "signalStrength",
                    cdmaSignalToJson(cellInfo.getCellSignalStrength())
            );
        }
        return jsonObject;
    }

    private JSONObject gsmToJson(CellInfoGsm cellInfo) {
        JSONObject jsonObject = null;
        if(cellInfo != null) {
            jsonObject = builder.newTypedObject(cellInfo);

            addCellInfoFields(jsonObject, cellInfo);

            builder.putIfNotNull(
                    jsonObject,
                    "cellIdentity",
                    gsmIdentityToJson(cellInfo.getCellIdentity())
            );
            builder.putIfNotNull(
                    jsonObject,
                    "signalStrength",
                    gsmSignalToJson(cellInfo.getCellSignalStrength())
            );
        }
        return jsonObject;
    }

    private JSONObject lteToJson(CellInfoLte cellInfo) {
        JSONObject jsonObject = null;
        if(cellInfo != null) {
            jsonObject = builder.newTypedObject(cellInfo);

            addCellInfoFields(jsonObject, cellInfo);

            builder.putIfNotNull(
                    jsonObject,
                    "cellIdentity",
                    lteIdentityToJson(cellInfo.getCellIdentity())
            );
            builder.putIfNotNull(
                    jsonObject,
                    "signalStrength",
                    lteSignalToJson(cellInfo.getCellSignalStrength())
            );
        }
        return jsonObject;
    }

    /**
     * Kept private because no subclass adds CDMA identity fields. It writes the network, system
     * and base-station ids plus the longitude and latitude from the identity.
     */
    private JSONObject cdmaIdentityToJson(CellIdentityCdma cellIdentity) {
        JSONObject jsonObject = null;
        if(cellIdentity != null) {
            jsonObject = builder.newTypedObject(cellIdentity);
            builder.putIfNotNull(jsonObject, "networkId", cellIdentity.getNetworkId());
            builder.putIfNotNull(jsonObject, "systemId", cellIdentity.getSystemId());
            builder.putIfNotNull(jsonObject, "basestationId", cellIdentity.getBasestationId());
            builder.putIfNotNull(jsonObject, "longitude", cellIdentity.getLongitude());
            builder.putIfNotNull(jsonObject, "latitude", cellIdentity.getLatitude());
        }
        return jsonObject;
    }

    /**
     * bsic is read through CellIdentityGsmCompat and written with put, because
     * CellIdentityGsm.getBsic exists only from API 24. V24 calls this method first and then
     * appends its own fields.
     */
    protected JSONObject gsmIdentityToJson(CellIdentityGsm cellIdentity) {
        JSONObject jsonObject = null;
        if(cellIdentity != null) {
            jsonObject = builder.newTypedObject(cellIdentity);
            builder.putIfNotNull(jsonObject, "mcc", cellIdentity.getMcc());
            builder.putIfNotNull(jsonObject, "mnc", cellIdentity.getMnc());
            builder.putIfNotNull(jsonObject, "lac", cellIdentity.getLac());
            builder.putIfNotNull(jsonObject, "cid", cellIdentity.getCid());
            builder.putIfNotNull(jsonObject, "psc", cellIdentity.getPsc());
            builder.put(jsonObject, "bsic", CellIdentityGsmCompat.getBsic(cellIdentity));
        }
        return jsonObject;
    }

    /**
     * Writes ci, mcc, mnc, pci and tac. V24 appends earfcn to the returned object.
     */
    protected JSONObject lteIdentityToJson(CellIdentityLte cellIdentity) {
        JSONObject jsonObject = null;
        if(cellIdentity != null) {
            jsonObject = builder.newTypedObject(cellIdentity);
            builder.putIfNotNull(jsonObject, "ci", cellIdentity.getCi());
            builder.putIfNotNull(jsonObject, "mcc", cellIdentity.getMcc());
            builder.putIfNotNull(jsonObject, "mnc", cellIdentity.getMnc());
            builder.putIfNotNull(jsonObject, "pci", cellIdentity.getPci());
            builder.putIfNotNull(jsonObject, "tac", cellIdentity.getTac());
        }
        return jsonObject;
    }

    /**
     * Writes the common signal fields first, then CDMA and EVDO level, dBm and Ec/Io, and finally
     * EVDO SNR.
     */
    private JSONObject cdmaSignalToJson(CellSignalStrengthCdma signalStrength) {
        JSONObject jsonObject = null;
        if(signalStrength != null) {
            jsonObject = builder.newTypedObject(signalStrength);

            addSignalFields(jsonObject, signalStrength);

            builder.putIfNotNull(jsonObject, "cdmaLevel", signalStrength.getCdmaLevel());
            builder.putIfNotNull(jsonObject, "evdoLevel", signalStrength.getEvdoLevel());
            builder.putIfNotNull(jsonObject, "cdmaDbm", signalStrength.getCdmaDbm());
            builder.putIfNotNull(jsonObject, "cdmaEcio", signalStrength.getCdmaEcio());
            builder.putIfNotNull(jsonObject, "evdoDbm", signalStrength.getEvdoDbm());
            builder.putIfNotNull(jsonObject, "evdoEcio", signalStrength.getEvdoEcio());
            builder.putIfNotNull(jsonObject, "evdoSnr", signalStrength.getEvdoSnr());
        }
        return jsonObject;
    }

    /**
     * Signal strength and bit error rate come from CellSignalStrengthCompat rather than from
     * getters on the class, and both are written with put.
     */
    private JSONObject gsmSignalToJson(CellSignalStrengthGsm signalStrength) {
        JSONObject jsonObject = null;
        if(signalStrength != null) {
            jsonObject = builder.newTypedObject(signalStrength);

            addSignalFields(jsonObject, signalStrength);

            builder.put(jsonObject, "signalStrength", CellSignalStrengthCompat.getSignalStrength(signalStrength));
            builder.put(jsonObject, "bitErrorRate", CellSignalStrengthCompat.getBitErrorRate(signalStrength));
        }
        return jsonObject;
    }

    private JSONObject lteSignalToJson(CellSignalStrengthLte signalStrength) {
        JSONObject jsonObject = null;
        if(signalStrength != null) {
            jsonObject = builder.newTypedObject(signalStrength);

            addSignalFields(jsonObject, signalStrength);

            builder.putIfNotNull(jsonObject, "timingAdvance", signalStrength.getTimingAdvance());

            // Casting to Object makes Java pick the overload of getSignalStrength whose parameter
            // is Object, not one taking a more specific type.
            builder.put(jsonObject, "signalStrength", CellSignalStrengthCompat.getSignalStrength((Object) signalStrength));
            builder.put(jsonObject, "rsrp", CellSignalStrengthCompat.getRsrp(signalStrength));
            builder.put(jsonObject, "rsrq", CellSignalStrengthCompat.getRsrq(signalStrength));
            builder.put(jsonObject, "rssnr", CellSignalStrengthCompat.getRssnr(signalStrength));
            builder.put(jsonObject, "cqi", CellSignalStrengthCompat.getCqi(signalStrength));
        }
        return jsonObject;
    }

    /**
     * Shared by every cell type, including V18's WCDMA. Both values are primitives read directly
     * from CellInfo.
     */
    protected void addCellInfoFields(JSONObject jsonObject, CellInfo cellInfo) {
        builder.put(jsonObject, "timestamp", cellInfo.getTimeStamp());
        builder.put(jsonObject, "isRegistered", cellInfo.isRegistered());
    }
    /**
     * Called for every signal type before its type-specific keys are added. The toString key
     * stores the platform's text form of the whole signal object alongside the separate readings.
     */
    protected void addSignalFields(JSONObject jsonObject, CellSignalStrength signalStrength) {
        builder.putIfNotNull(jsonObject, "asuLevel", signalStrength.getAsuLevel());
        builder.putIfNotNull(jsonObject, "dbm", signalStrength.getDbm());
        builder.putIfNotNull(jsonObject, "level", signalStrength.getLevel());
        builder.putIfNotNull(jsonObject, "toString", signalStrength.toString());
    }
}
