// Stand-in for MPAndroidChart, which no registry here serves: only what GraficiActivity uses (see README).
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

/** What every part of the chart can set: shown or not, and its text. */
public abstract class ComponentBase {

    protected boolean enabled = true;
    protected Typeface typeface;
    protected float textSize = 10f;
    protected int textColor = 0xFF000000;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isEnabled() { return enabled; }

    public void setTypeface(Typeface typeface) { this.typeface = typeface; }

    public void setTextSize(float size) { textSize = size; }

    public void setTextColor(int color) { textColor = color; }
}
