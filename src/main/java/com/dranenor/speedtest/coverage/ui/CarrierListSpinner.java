/*
 * Spinner that reports a selection to its listener even when the chosen position equals the
 * current one, a case the stock AdapterView does not report.
 */
package com.dranenor.speedtest.coverage.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

public class CarrierListSpinner extends AppCompatSpinner {
    public CarrierListSpinner(Context context) {
        super(context);
    }

    public CarrierListSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CarrierListSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // The comparison runs before the base call, because afterwards the selected position
        // already equals position; when it was equal beforehand, the listener is called by hand
        // with the current view and id.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position) {
        // Same rule as the two-argument form, for calls made without the animate flag.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
