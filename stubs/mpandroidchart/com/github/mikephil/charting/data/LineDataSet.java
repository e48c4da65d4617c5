// Stand-in for MPAndroidChart, which no registry here serves: only what GraficiActivity uses (see README).
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/** The entries of one line and how it is to look. */
public class LineDataSet implements ILineDataSet {

    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    private List<Entry> values;
    private String label;
    private Mode mode = Mode.LINEAR;
    private int color = 0xFF8CEAFF, fillColor = 0xFF8CEAFF, circleColor = 0xFF8CEAFF, highLightColor = 0xFFFFBB73;
    private int fillAlpha = 85;
    private Drawable fillDrawable;
    private IFillFormatter fillFormatter;
    private float cubicIntensity = 0.2f, lineWidth = 1f, circleRadius = 4f;
    private boolean drawFilled, drawCircles = true, drawValues = true, drawHorizontalHighlightIndicator = true;

    public LineDataSet(List<Entry> values, String label) {
        // Copies the list and throws on null, where MPAndroidChart keeps the given list and treats
        // null as empty.
        this.values = new ArrayList<>(values);
        this.label = label;
    }

    public void setValues(List<Entry> values) { this.values = new ArrayList<>(values); }

    @Override
    public int getEntryCount() { return values.size(); }

    @Override
    public Entry getEntryForIndex(int index) { return values.get(index); }

    public void setLabel(String label) { this.label = label; }

    public void setMode(Mode mode) { this.mode = mode; }

    public Mode getMode() { return mode; }

    public void setColor(int color) { this.color = color; }

    @Override
    public int getColor() { return color; }

    /**
     * Stored as given, where MPAndroidChart clamps it to 0–10 and converts dp to pixels.
     */
    public void setLineWidth(float width) { lineWidth = width; }

    @Override
    public float getLineWidth() { return lineWidth; }

    /**
     * Leaves any fill drawable set, where MPAndroidChart clears it.
     */
    public void setFillColor(int color) { fillColor = color; }

    public void setFillDrawable(Drawable drawable) { fillDrawable = drawable; }

    public void setFillAlpha(int alpha) { fillAlpha = alpha; }

    public void setFillFormatter(IFillFormatter formatter) { fillFormatter = formatter; }

    public void setDrawFilled(boolean enabled) { drawFilled = enabled; }

    public boolean isDrawFilledEnabled() { return drawFilled; }

    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }

    public boolean isDrawCirclesEnabled() { return drawCircles; }

    public void setCircleRadius(float radius) { circleRadius = radius; }

    public void setCircleColor(int color) { circleColor = color; }

    public void setCubicIntensity(float intensity) { cubicIntensity = intensity; }

    public void setHighLightColor(int color) { highLightColor = color; }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) { drawHorizontalHighlightIndicator = enabled; }

    @Override
    public void setDrawValues(boolean enabled) { drawValues = enabled; }

    @Override
    public boolean isDrawValuesEnabled() { return drawValues; }
}
