/*
 * Spinner adapter for carrier entries: each drop-down row shows its text from the base
 * ArrayAdapter, which is the entry's toString, the display name, plus a second label reading "your
 * carrier" for highlighted entries and blank for all others.
 */
package com.dranenor.speedtest.coverage.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.zwanoo.android.speedtesu.R;

public class CarrierListAdapter extends ArrayAdapter<CarrierSpinnerController.CarrierEntry> {
    public CarrierListAdapter(Context context, int layoutResID, int textViewResourceId) {
        super(context, layoutResID, textViewResourceId);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        CarrierSpinnerController.CarrierEntry entry = getItem(position);
        TextView textView = (TextView) view.findViewById(R.id.coverageItemDefaultText);
        if (entry.isHighlighted()) {
            textView.setText(getContext().getResources().getString(R.string.coverage_your_carrier));
        } else {
            // Rows can be recycled through convertView, so the label is cleared explicitly;
            // otherwise a reused row could keep another entry's label.
            textView.setText("");
        }
        return view;
    }
}
