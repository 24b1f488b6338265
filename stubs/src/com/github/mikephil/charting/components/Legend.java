/*
 * Stand-in for MPAndroidChart 2.0 (charts), which no registry here serves: whether the legend
 * is drawn.
 */
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
