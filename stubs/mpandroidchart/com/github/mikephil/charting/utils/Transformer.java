// Stand-in for MPAndroidChart, which no registry here serves: only what GraficiActivity uses (see README).
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** Maps values to pixels of the chart's content area and back. */
public class Transformer {

    private final RectF content = new RectF();
    private float xMin, xRange = 1, yMin, yRange = 1;

    public void prepare(RectF content, float xMin, float xMax, float yMin, float yMax) {
        this.content.set(content);
        this.xMin = xMin;
        this.xRange = xMax > xMin ? xMax - xMin : 1;
        this.yMin = yMin;
        this.yRange = yMax > yMin ? yMax - yMin : 1;
    }

    /** The pixel of the value (x, y). */
    public float[] getPixelForValues(float x, float y) {
        return new float[]{content.left + (x - xMin) / xRange * content.width(),
                content.bottom - (y - yMin) / yRange * content.height()};
    }

    /** The value at the pixel (x, y). */
    public float[] getValuesByTouchPoint(float x, float y) {
        return new float[]{xMin + (x - content.left) / content.width() * xRange,
                yMin + (content.bottom - y) / content.height() * yRange};
    }
}
