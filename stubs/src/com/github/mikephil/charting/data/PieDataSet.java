/*
 * Stand-in for MPAndroidChart 2.0 (charts), which no registry here serves: a pie's values and
 * their colours.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

    private final List<Entry> entries;
    private final String label;
    private List<Integer> colors = new ArrayList<>();

    public PieDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public int getColor(int index) {
        // With no colours set, every slice is grey here; the library's data set starts with one
        // default colour.
        return colors.isEmpty() ? 0xFF888888 : colors.get(index % colors.size());
    }

    public float getSum() {
        float sum = 0;
        for (Entry entry : entries) {
            sum += entry.getVal();
        }
        return sum;
    }
}
