package com.dranenor.speedtestengine;

import android.telephony.ServiceState;

/**
 * Operator names and numeric id (MCC+MNC) of a cell service state, built from a ServiceState or
 * from the SIM's values.
 */
public class CellServiceState {
    private final String operatorAlphaLong;
    private final String operatorAlphaShort;
    private final String operatorNumeric;

    public CellServiceState(ServiceState state) {
        // Names and id are taken as the ServiceState reports them; any may be null.
        this(state.getOperatorAlphaLong(), state.getOperatorAlphaShort(), state.getOperatorNumeric());
    }

    /**
     * Same order as ServiceState.setOperatorName: long name, short name, numeric id.
     */
    public CellServiceState(String operatorAlphaLong, String operatorAlphaShort, String operatorNumeric) {
        this.operatorAlphaLong = operatorAlphaLong;
        this.operatorAlphaShort = operatorAlphaShort;
        this.operatorNumeric = operatorNumeric;
    }

    public String getOperatorAlphaLong() {
        return operatorAlphaLong;
    }

    public String getOperatorAlphaShort() {
        return operatorAlphaShort;
    }

    public String getOperatorNumeric() {
        return operatorNumeric;
    }

    /**
     * Compares the numeric ids only (null counts as ""), so a state built from the SIM matches the
     * network's state for the same operator whatever the names.
     */
    public int compareTo(CellServiceState other) {
        // Null counts as empty, so two states without an id compare equal and a missing id sorts
        // first. Ids compare as strings: "31026" sorts before "310260".
        String mine = operatorNumeric == null ? "" : operatorNumeric;
        String theirs = other.operatorNumeric == null ? "" : other.operatorNumeric;
        return mine.compareTo(theirs);
    }
}
