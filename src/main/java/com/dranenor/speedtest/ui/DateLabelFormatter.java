/*
 * Formats dates for labels. Under the US default locale, dates in the current year use a short
 * month-and-day pattern; every other date, and every date under other locales, uses the Android
 * system date format.
 */
package com.dranenor.speedtest.ui;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateLabelFormatter {

    final private DateFormat shortDateFormat;
    final private DateFormat fullDateFormat;
    final private Calendar calendar = Calendar.getInstance();
    // Caches the year when the object was created
    final private int currentYear;

    public DateLabelFormatter(Context context) {
        fullDateFormat = android.text.format.DateFormat.getDateFormat(context);
        // In the US locale, dates of the current year use a month-day format
        if (Locale.US.equals(Locale.getDefault())) {
            shortDateFormat = new SimpleDateFormat("MMM dd", Locale.US);
        } else {
            shortDateFormat = fullDateFormat;
        }
        currentYear = calendar.get(Calendar.YEAR);
    }

    public String formatDate(Date date) {
        // The shared calendar is reset to each date just to read its year, so every call mutates
        // object state. The year is compared with the year cached at construction, not with the
        // current year at call time.
        calendar.setTime(date);

        return (currentYear == calendar.get(Calendar.YEAR)
                ? shortDateFormat
                : fullDateFormat
        ).format(date);
    }
}
