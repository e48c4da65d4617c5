// Stand-in for MPAndroidChart, which no registry here serves: only what GraficiActivity uses (see README).
package com.github.mikephil.charting.listener;

/** The chart's touch handling; GraficiActivity names only its gesture type. */
public abstract class ChartTouchListener {

    public enum ChartGesture { SINGLE_TAP }
}
