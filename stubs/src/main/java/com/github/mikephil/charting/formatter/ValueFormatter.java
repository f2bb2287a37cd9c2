// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): turns a
// chart value into the text drawn for it.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
