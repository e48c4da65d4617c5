// Stand-in for MPAndroidChart, which no registry here serves: only what GraficiActivity uses (see README).
package com.github.mikephil.charting.interfaces.dataprovider;

/** A chart that draws line data; handed to fill formatters. */
public interface LineDataProvider {
}
