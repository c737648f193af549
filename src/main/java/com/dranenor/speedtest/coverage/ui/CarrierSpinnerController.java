/*
 * Keeps a carrier spinner in step with coverage data. updateCarriers rebuilds the adapter from the
 * given entries: it keeps the most-tested ones, plus the current selection and any entry once
 * matched to the user's carriers, then sorts them by name, highlights those whose id is in the
 * user's carrier list and restores a selection. User picks reach the change listener through
 * onItemSelected. A programmatic reselection of the entry already chosen is kept from the listener
 * by the notifySelection flag. setCarrierNames re-highlights the current items and supplies the
 * ids the next updateCarriers matches against.
 */
package com.dranenor.speedtest.coverage.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.dranenor.speedtest.coverage.CoverageContracts;
import com.dranenor.speedtest.userprompt.ReportPromptManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.zwanoo.android.speedtesu.R;

public class CarrierSpinnerController implements AdapterView.OnItemSelectedListener {
    private final Spinner spinner;
    private final ArrayAdapter<CarrierEntry> adapter;
    private final CoverageContracts.CarrierChangeListener listener;
    private final int maxItems;
    private final Context context;
    private final ReportPromptManager prompt;
    /**
     * Last entry reported to the listener; it is put back into the list on each update even when
     * it falls outside the top entries.
     */
    private CarrierEntry selectedEntry;
    /**
     * Carrier ids belonging to the user; the first one chooses the fallback selection.
     */
    private List<String> carrierNames = new LinkedList<>();
    /**
     * Entries that were ever highlighted; nothing removes them, so they stay in the list across
     * later updates and trims.
     */
    private List<CarrierEntry> matchedEntries = new LinkedList<>();
    /**
     * Limits the no-data message to once per controller.
     */
    private boolean noDataNotified = false;
    /**
     * Cleared just before a programmatic reselection of the same entry so onItemSelected skips the
     * listener; onItemSelected sets it back to true after each callback.
     */
    private boolean notifySelection = true;
    private Comparator<CarrierEntry> byCountDesc = new Comparator<CarrierEntry>() {
        @Override
        public int compare(CarrierEntry a, CarrierEntry b) {
            // Sorts by descending test count; for example, counts 5, 20 and 12 come out as 20, 12,
            // 5.
            return a.getTestCount() < b.getTestCount() ? 1 : a.getTestCount() > b.getTestCount() ? -1 : 0;
        }
    };
    private Comparator<CarrierEntry> byNameComparator = new Comparator<CarrierEntry>() {
        @Override
        public int compare(CarrierEntry a, CarrierEntry b) {
            return a.getDisplayName().compareTo(b.getDisplayName());
        }
    };

    public CarrierSpinnerController(Context context,
                                    Spinner spinner,
                                    CoverageContracts.CarrierChangeListener listener,
                                    ReportPromptManager uiController,
                                    int maxItems) {
        this.spinner = spinner;
        prompt = uiController;
        this.context = context;
        this.maxItems = maxItems;
        // Because the controller registers itself as the spinner's listener, every selection,
        // whether from the user or from applySelection, passes through onItemSelected.
        this.adapter = new CarrierListAdapter(context, R.layout.coverage_listview_item, R.id.coverageItemText);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        this.listener = listener;
    }
    
    public void updateCarriers(List<CarrierEntry> entries) {
        boolean foundYourCarrier = false;
        // Notifications stay off while the adapter is cleared and refilled, so the spinner sees a
        // single refresh, which the finally block issues.
        adapter.setNotifyOnChange(false);
        try {
            adapter.clear();
            // Empty input with no prior selection just empties the list; with a selection, the
            // list still shows at least that entry.
            if (selectedEntry == null && entries.size() == 0) {
                // Nothing to show: refresh the emptied list.
                adapter.notifyDataSetChanged();
                return;
            }
            // Example with maxItems 3 and counts A=9, B=2, C=7, D=5: the trim keeps A, C and D, a
            // selected B is added back with its count reset to 0, and the name sort gives A, B, C,
            // D.
            entries = sortAndTrim(entries);
            addSelectedAndMatched(entries);
            Collections.sort(entries, byNameComparator);
            for (CarrierEntry entry : entries) {
                // Entries are matched by carrier id against carrierNames; a match is recorded in
                // matchedEntries so it survives later trims.
                if (findCarrierName(entry.getCarrierId()) != null) {
                    foundYourCarrier = true;
                    entry.setHighlighted(true);
                    if (!matchedEntries.contains(entry)) {
                        matchedEntries.add(entry);
                    }
                } else {
                    entry.setHighlighted(false);
                }
                adapter.add(entry);
            }
            // With no user carriers, only a previous selection is restored; otherwise the first
            // user carrier's entry is the fallback when the previous selection is not in the list.
            if (carrierNames.isEmpty()) {
                reselectEntry(-1);
            } else {
                int selectedEntryPosition = indexOfCarrier(carrierNames.get(0));
                reselectEntry(selectedEntryPosition);
            }
        } finally {
            adapter.setNotifyOnChange(true);
            adapter.notifyDataSetChanged();

            // Tell the user once that their carrier has no coverage data.
            if (!foundYourCarrier && !carrierNames.isEmpty() && prompt != null && !noDataNotified) {
                noDataNotified = true;
                prompt.onFeedbackMessage(context.getResources().getString(R.string.coverage_your_carrier_no_data));
            }
        }
    }

    /**
     * contains relies on CarrierEntry.equals, which compares only carrier ids, so when new data
     * has the selected id, the new entry and its count win over the stored one.
     */
    private void addSelectedAndMatched(List<CarrierEntry> entries) {
        if (selectedEntry != null && !entries.contains(selectedEntry)) {
            selectedEntry.resetTestCount();
            entries.add(selectedEntry);
        }

        if (!matchedEntries.isEmpty()) {
            for (CarrierEntry entry: matchedEntries) {
                if (!entries.contains(entry)) {
                    entries.add(entry);
                }
            }
        }
    }

    /**
     * Prefers the previous selection's new position over the given fallback; if neither exists,
     * nothing is selected explicitly.
     */
    private void reselectEntry(int selectedEntryPosition) {
        if (this.selectedEntry != null && adapter.getPosition(selectedEntry) > -1) {
            applySelection(adapter.getPosition(selectedEntry));
        } else if (selectedEntryPosition > -1) {
            applySelection(selectedEntryPosition);
        }
    }

    /**
     * When the entry at position is already the selected one, notifySelection is cleared so any
     * callback this triggers does not notify the listener again; a different entry goes through to
     * the listener.
     */
    private void applySelection(int position) {
        CarrierEntry selectedEntry = adapter.getItem(position);
        if (!selectedEntry.equals(this.selectedEntry)) {
            notifySelection = true;
            spinner.setSelection(position);
        } else {
            notifySelection = false;
            spinner.setSelection(position);
        }
    }

    /**
     * Null or empty input only clears the stored names and leaves the current highlights
     * unchanged. Otherwise the given list is kept by reference, and each adapter item is
     * re-highlighted by whether its id appears in it.
     */
    public void setCarrierNames(List<String> carrierNames) {
        if (carrierNames == null || carrierNames.size() == 0) {
            this.carrierNames.clear();
            return;
        }
        adapter.setNotifyOnChange(false);
        try {
            this.carrierNames = carrierNames;
            for (int i = 0; i < adapter.getCount(); i++) {
                CarrierEntry entry = adapter.getItem(i);
                entry.setHighlighted(false);
                if (this.carrierNames.contains(entry.getCarrierId())) {
                    entry.setHighlighted(true);
                }
            }
        } finally {
            adapter.setNotifyOnChange(true);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (notifySelection) {
            selectedEntry = adapter.getItem(position);
            listener.onCarrierChanged(selectedEntry);
        }
        notifySelection = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Sorts the caller's list in place and returns a view of its first maxItems elements, so items
     * later added to the view also go into the caller's list.
     */
    private List<CarrierEntry> sortAndTrim(List<CarrierEntry> entries) {
        // Keep the carriers with the most tests.
        Collections.sort(entries, byCountDesc);

        return entries.subList(0, Math.min(entries.size(), maxItems));
    }

    /**
     * Linear search by carrier id; returns -1 when the id is absent.
     */
    private int indexOfCarrier(String carrierId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getCarrierId().equals(carrierId)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the matching name or null; callers use it only as a membership test.
     */
    private String findCarrierName(String carrierName) {
        for (String name : carrierNames) {
            if (name.equals(carrierName)) {
                return name;
            }
        }
        return null;
    }

    /**
     * One carrier row. Equality and hash use only carrierId, so contains, getPosition and equals
     * treat entries with the same id as one, whatever their count or highlight.
     */
    public static class CarrierEntry {
        public static final int HIGHLIGHT_COLOR = Color.argb(255, 60, 255, 60);
        private final LatLngBounds bounds;

        private final String carrierId;
        private final int tier;
        private final String displayName;
        private int testCount;
        private boolean highlighted = false;

        public CarrierEntry(String carrierId, String displayName, int testCount, int tier, LatLngBounds bounds) {
            this.carrierId = carrierId;
            this.displayName = displayName;
            this.testCount = testCount;
            this.tier = tier;
            this.bounds = bounds;
        }

        public int getTestCount() {
            return testCount;
        }

        public void addTestCount(int newCount) {
            testCount += newCount;
        }

        public void resetTestCount() {
            this.testCount = 0;
        }

        public String getCarrierId() {
            return carrierId;
        }

        public int getTier() {
            return this.tier;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        public boolean isHighlighted() {
            return highlighted;
        }

        public LatLngBounds getBounds() {
            return bounds;
        }

        @Override
        public String toString() {
            return this.displayName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CarrierEntry entry = (CarrierEntry) o;

            return carrierId != null ? carrierId.equals(entry.carrierId) : entry.carrierId == null;
        }

        @Override
        public int hashCode() {
            return carrierId != null ? carrierId.hashCode() : 0;
        }
    }
}
