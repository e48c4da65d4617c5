// Stand-in for MPAndroidChart, which no registry here serves: only what GraficiActivity uses (see README).
package com.github.mikephil.charting.highlight;

/** The point a tap selected. */
public class Highlight {

    private final float x, y;

    public Highlight(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
