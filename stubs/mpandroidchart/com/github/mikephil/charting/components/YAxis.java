// Stand-in for MPAndroidChart, which no registry here serves: only what GraficiActivity uses (see README).
package com.github.mikephil.charting.components;

/** A vertical axis. */
public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT }

    public enum YAxisLabelPosition { OUTSIDE_CHART }

    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private boolean drawZeroLine;
    private float zeroLineWidth = 1f;

    public void setPosition(YAxisLabelPosition position) { this.position = position; }

    public void setDrawZeroLine(boolean enabled) { drawZeroLine = enabled; }

    public void setZeroLineWidth(float width) { zeroLineWidth = width; }
}
