// Stand-in for MPAndroidChart, which no registry here serves: only what GraficiActivity uses (see README).
package com.github.mikephil.charting.components;

/** The chart's legend. */
public class Legend extends ComponentBase {
}
