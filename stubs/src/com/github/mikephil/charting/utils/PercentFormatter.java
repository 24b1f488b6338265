/*
 * Stand-in for MPAndroidChart 2.0 (charts), which no registry here serves: writes a value as a
 * percentage with one decimal.
 */
package com.github.mikephil.charting.utils;

import java.text.DecimalFormat;

public class PercentFormatter {

    private final DecimalFormat format = new DecimalFormat("###,###,##0.0");

    public String getFormattedValue(float value) {
        return format.format(value) + " %";
    }
}
