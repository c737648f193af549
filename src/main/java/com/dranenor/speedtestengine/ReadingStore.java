/*
 * Keeps readings for the Latency, Download and Upload stages in three per-stage lists. It also
 * records one selected reading per stage. Callers append with add or select, then read back the
 * full list, the selected reading or the latest reading.
 */
package com.dranenor.speedtestengine;

import com.dranenor.speedtest.suite.Reading;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReadingStore
{
    private final List<Reading> latencyReadings = new ArrayList<>(5);
    private final List<Reading> downloadReadings = new ArrayList<>(100);
    private final List<Reading> uploadReadings = new ArrayList<>(100);
    private Reading selectedLatency;
    private Reading selectedDownload;
    private Reading selectedUpload;

    /**
     * Null readings are skipped here, so the list holds only non-null entries added through this
     * method.
     */
    public void add(Stage stage, Reading reading)
    {
        List<Reading> list = listFor(stage);
        if (reading != null) {
            list.add(reading);
        }
    }

    /**
     * Records the reading as the stage's selected one and also appends it. Because of this, right
     * after a select call, getLast returns the same reading as getSelected.
     */
    public void select(Stage stage, Reading reading)
    {
        List<Reading> list = listFor(stage);
        if (list == null) {
            return;
        }

        switch (stage) {
            case Latency:
                selectedLatency = reading;
                break;
            case Download:
                selectedDownload = reading;
                break;
            case Upload:
                selectedUpload = reading;
                break;
            default:
                return;
        }

        list.add(reading);
    }

    /**
     * For a stage without a list this returns an immutable empty list. Otherwise it returns the
     * live internal list, so the caller sees later additions.
     */
    public List<Reading> readings(Stage stage)
    {
        List<Reading> list = listFor(stage);
        if (list == null) {
            return Collections.emptyList();
        }

        return list;
    }

    public Reading getSelected(Stage stage)
    {
        Reading reading = null;

        switch (stage) {
            case Latency:
                reading = selectedLatency;
                break;
            case Download:
                reading = selectedDownload;
                break;
            case Upload:
                reading = selectedUpload;
                break;
        }
        return reading;
    }

    /**
     * Returns null for a stage with no readings yet.
     */
    public Reading getLast(Stage stage)
    {
        List<Reading> list = listFor(stage);
        if (!list.isEmpty()) {
            return list.get(list.size() - 1);
        }
        return null;
    }

    /**
     * Returns null for any stage other than the three handled.
     */
    private List<Reading> listFor(Stage stage)
    {
        List<Reading> list = null;
        switch (stage) {
            case Latency:
                list = latencyReadings;
                break;
            case Download:
                list = downloadReadings;
                break;
            case Upload:
                list = uploadReadings;
                break;
        }
        return list;
    }
}
