// Stand-in for MPAndroidChart, which no registry here serves: only what GraficiActivity uses (see README).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** What both axes keep: labels, lines, limit lines and the minimum. */
public abstract class AxisBase extends ComponentBase {

    protected IAxisValueFormatter valueFormatter;
    protected boolean drawGridLines = true, drawAxisLine = true, drawLabels = true, centerAxisLabels;
    protected boolean drawLimitLinesBehindData;
    protected float granularity = 1f;
    protected int labelCount = 6, axisLineColor = 0xFF808080;
    protected boolean forceLabels;
    protected final List<LimitLine> limitLines = new ArrayList<>();
    protected Float axisMinimum;

    public void setValueFormatter(IAxisValueFormatter formatter) { valueFormatter = formatter; }

    /**
     * Gives null until a formatter is set, where MPAndroidChart returns a default formatter
     * instead.
     */
    public IAxisValueFormatter getValueFormatter() { return valueFormatter; }

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }

    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }

    public void setCenterAxisLabels(boolean enabled) { centerAxisLabels = enabled; }

    /**
     * Only stores the value, where MPAndroidChart also turns granularity on.
     */
    public void setGranularity(float granularity) { this.granularity = granularity; }

    /**
     * Both overloads take any count, where MPAndroidChart clamps it to 2–25.
     */
    public void setLabelCount(int count) { labelCount = count; }

    public void setLabelCount(int count, boolean force) { labelCount = count; forceLabels = force; }

    public void setAxisLineColor(int color) { axisLineColor = color; }

    public void setDrawLimitLinesBehindData(boolean enabled) { drawLimitLinesBehindData = enabled; }

    public void addLimitLine(LimitLine line) { limitLines.add(line); }

    public void removeAllLimitLines() { limitLines.clear(); }

    public List<LimitLine> getLimitLines() { return limitLines; }

    public void setAxisMinimum(float min) { axisMinimum = min; }

    /** The minimum set, or null when the data decide it. */
    public Float getAxisMinimum() { return axisMinimum; }
}
