/*
 * Formats ints with the default locale's integer format, for example 1234567 as "1,234,567" in US
 * English.
 */
package com.dranenor.speedtest.ui;

import java.text.NumberFormat;

public class IntegerFormatter {

    private NumberFormat formatter;

    public IntegerFormatter() {
        formatter = NumberFormat.getIntegerInstance();
    }

    public String format(int number) {
        return formatter.format(number);
    }
}
