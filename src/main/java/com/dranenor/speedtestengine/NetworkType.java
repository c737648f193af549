/*
 * Deprecated enum of network kinds, each holding the integer code returned by getCode. fromCode
 * finds a constant by that code, while fromLegacyCode maps a different numbering onto the same
 * constants; the inline comment names that numbering as Android constants.
 */
package com.dranenor.speedtestengine;

@Deprecated
public enum NetworkType {
    Unknown(-1), Cell(1), Wifi(2), Gprs(3), Edge(4), Umts(5), Cdma(6),
    Evdo0(7), EvdoA(8), OnexRTT(9), Hsdpa(10), Hspa(11), Iden(12), Ehrpd(13),
    EvdoB(14), Lte(15), Hsupa(16), Hspap(17), Gsm(18), TdScdma(19),
    Iwlan(20), LteCa(21);

    NetworkType(int code) {
        this.code = code;
    }

    private int code;
    public int getCode() {
        return code;
    }

    public static NetworkType fromCode(int code) {
        // Linear scan over values(); any code with no match, such as 0, yields Unknown.
        for (NetworkType type : NetworkType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }

        return Unknown;
    }

    public String toString() {
        String typeName = super.toString();

        // Only OnexRTT is renamed, because an identifier cannot start with a digit; every other
        // constant prints its name.
        switch (this) {
            case OnexRTT:
                typeName = "1xRTT";
        }

        return typeName;
    }

    public static NetworkType fromLegacyCode(int code) {
        // These are just the android constants
        switch (code) {
            // Legacy numbers differ from getCode: fromLegacyCode(13) returns Lte, whose code is
            // 15, while fromCode(13) returns Ehrpd.
            case 1:
                return NetworkType.Gprs;
            case 2:
                return NetworkType.Edge;
            case 3:
                return NetworkType.Umts;
            case 4:
                return NetworkType.Cdma;
            case 5:
                return NetworkType.Evdo0;
            case 6:
                return NetworkType.EvdoA;
            case 7:
                return NetworkType.OnexRTT;
            case 8:
                return NetworkType.Hsdpa;
            case 9:
                return NetworkType.Hsupa;
            case 10:
                return NetworkType.Hspa;
            case 11:
                return NetworkType.Iden;
            case 12:
                return NetworkType.EvdoB;
            case 13:
                return NetworkType.Lte;
            case 14:
                return NetworkType.Ehrpd;
            case 15:
                return NetworkType.Hspap;
            case 16:
                return NetworkType.Gsm;
            case 17:
                return NetworkType.TdScdma;
            case 18:
                return NetworkType.Iwlan;
            case 19:
                return NetworkType.LteCa;
            // -1 maps to Wifi here, while fromCode(-1) gives Unknown; Cell has no legacy number.
            case -1:
                return NetworkType.Wifi;
            default:
                return NetworkType.Unknown;
        }
    }
}
