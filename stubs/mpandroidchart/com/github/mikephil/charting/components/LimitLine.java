// Stand-in for MPAndroidChart, which no registry here serves: only what GraficiActivity uses (see README).
package com.github.mikephil.charting.components;

/** A horizontal line at a value, with its label. */
public class LimitLine {

    private final float limit;
    private final String label;
    private int lineColor = 0xFFFF0000;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() { return limit; }

    public String getLabel() { return label; }

    public void setLineColor(int color) { lineColor = color; }

    public int getLineColor() { return lineColor; }
}
