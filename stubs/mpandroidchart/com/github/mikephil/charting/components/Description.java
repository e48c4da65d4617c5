// Stand-in for MPAndroidChart, which no registry here serves: only what GraficiActivity uses (see README).
package com.github.mikephil.charting.components;

/** The chart's description text. */
public class Description extends ComponentBase {
}
