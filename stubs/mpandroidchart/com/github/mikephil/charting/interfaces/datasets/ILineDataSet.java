// Stand-in for MPAndroidChart, which no registry here serves: only what GraficiActivity uses (see README).
package com.github.mikephil.charting.interfaces.datasets;

/** A series drawn as a line. */
public interface ILineDataSet extends IDataSet {

    int getColor();

    float getLineWidth();
}
