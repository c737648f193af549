/*
 * Turns a bytes-per-second rate into display text for a chosen unit and supplies that unit's
 * localized label. Each unit has its own decimal pattern read from string resources: the none
 * pattern for kbps, the tens pattern for kBps and the hundreds pattern for Mbps. Labels and
 * patterns are loaded once in the constructor.
 */
package com.dranenor.speedtest.ui;

import android.content.res.Resources;

import com.dranenor.speedtestengine.SpeedUnit;

import java.text.DecimalFormat;

import org.zwanoo.android.speedtesu.R;

public class SpeedFormatter {

    private final DecimalFormat wholeFormat;
    private final DecimalFormat tensFormat;
    private final DecimalFormat hundredsFormat;

    private final String kbpsLabel;
    private final String kBpsLabel;
    private final String mbpsLabel;

    public SpeedFormatter(Resources resources) {
        wholeFormat = new DecimalFormat(
            resources.getString(R.string.format_decimal_places_none));
        tensFormat = new DecimalFormat(
            resources.getString(R.string.format_decimal_places_tens));
        hundredsFormat = new DecimalFormat(
            resources.getString(R.string.format_decimal_places_hundreds));

        kbpsLabel = resources.getString(R.string.kilo_bits_per_second_abbreviation);
        kBpsLabel = resources.getString(R.string.kilo_bytes_per_second_abbreviation);
        mbpsLabel = resources.getString(R.string.mega_bits_per_second_abbreviation);
    }
    
    public String unitLabel(SpeedUnit speedUnit) {
        // Stays empty for any unit not handled by one of the three cases below.
        String label = "";
        switch (speedUnit) {
            case kbps:
                label = kbpsLabel;
                break;
            case Mbps:
                label = mbpsLabel;
                break;
            case kBps:
                label = kBpsLabel;
                break;
        }
        return label;
    }

    public String formatSpeed(long bytesPerSecond, SpeedUnit unit) {
        
        // Stays null if the unit matches none of the cases below.
        String formattedSpeed = null;
        // The unit does the conversion; this method only picks the pattern that matches the unit.
        double displayUnits = unit.bytesToUnits(bytesPerSecond);

        switch (unit) {
            case kbps:
                formattedSpeed = wholeFormat.format(displayUnits);
                break;
            case Mbps:
                formattedSpeed = hundredsFormat.format(displayUnits);
                break;
            case kBps:
                formattedSpeed = tensFormat.format(displayUnits);
        }

        return formattedSpeed;
    }
}
