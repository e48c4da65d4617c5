// Stand-in for MPAndroidChart, which no registry here serves: only what GraficiActivity uses (see README).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Transformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * A plain line chart: each data set as one line, the left axis' limit lines with their labels, or
 * the no-data text. A tap selects the entry nearest the tapped x.
 */
public class LineChart extends View implements LineDataProvider {

    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Transformer transformer = new Transformer();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF offsets = new RectF(30f, 30f, 30f, 30f);
    private String noDataText = "No chart data available.";
    private boolean touchEnabled = true, dragEnabled = true, scaleEnabled = true, pinchZoom, autoScaleMinMax;
    private boolean drawGridBackground;
    private float maxHighlightDistance = 500f;
    private OnChartGestureListener gestureListener;
    private OnChartValueSelectedListener selectionListener;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() { return data; }

    public void clear() {
        data = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (data != null)
            data.notifyDataChanged();
        invalidate();
    }

    public float getYMax() { return data.getYMax(); }

    public float getYMin() { return data.getYMin(); }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public Description getDescription() { return description; }

    public Legend getLegend() { return legend; }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        prepareTransformer();
        return transformer;
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsets.set(left, top, right, bottom);
    }

    public void setNoDataText(String text) { noDataText = text; }

    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }

    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }

    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }

    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }

    public boolean isPinchZoomEnabled() { return pinchZoom; }

    public void setAutoScaleMinMaxEnabled(boolean enabled) { autoScaleMinMax = enabled; }

    public boolean isAutoScaleMinMaxEnabled() { return autoScaleMinMax; }

    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }

    public void setMaxHighlightDistance(float distance) { maxHighlightDistance = distance; }

    public void setOnChartGestureListener(OnChartGestureListener listener) { gestureListener = listener; }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) { selectionListener = listener; }

    /** The animations only draw the chart again. */
    public void animateX(int durationMillis) { invalidate(); }

    public void animateY(int durationMillis) { invalidate(); }

    public void animateXY(int durationMillisX, int durationMillisY) { invalidate(); }

    /** Draws the chart into external storage as pathOnSD/title.png; false when it can't. */
    public boolean saveToPath(String title, String pathOnSD) {
        if (getWidth() == 0 || getHeight() == 0)
            return false;
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        File file = new File(Environment.getExternalStorageDirectory() + pathOnSD, title + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        }
    }

    /** The data's x range, and a y range that holds the data, the limit lines and the minimum. */
    private void prepareTransformer() {
        if (data == null)
            return;
        float yMin = data.getYMin(), yMax = data.getYMax();
        for (LimitLine line : axisLeft.getLimitLines()) {
            yMin = Math.min(yMin, line.getLimit());
            yMax = Math.max(yMax, line.getLimit());
        }
        if (axisLeft.getAxisMinimum() != null)
            yMin = axisLeft.getAxisMinimum();
        RectF content = new RectF(offsets.left, offsets.top, getWidth() - offsets.right, getHeight() - offsets.bottom);
        transformer.prepare(content, data.getXMin(), data.getXMax(), yMin, yMax);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(24f);
        if (data == null || data.getYMin() > data.getYMax()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(noDataText, 20f, getHeight() / 2f, paint);
            return;
        }
        prepareTransformer();
        paint.setStyle(Paint.Style.STROKE);
        for (ILineDataSet set : data.getDataSets()) {
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                float[] p = transformer.getPixelForValues(set.getEntryForIndex(i).getX(), set.getEntryForIndex(i).getY());
                if (i == 0)
                    path.moveTo(p[0], p[1]);
                else
                    path.lineTo(p[0], p[1]);
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * 2);
            canvas.drawPath(path, paint);
        }
        paint.setStrokeWidth(2f);
        for (LimitLine line : axisLeft.getLimitLines()) {
            float y = transformer.getPixelForValues(0, line.getLimit())[1];
            paint.setColor(line.getLineColor());
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(offsets.left, y, getWidth() - offsets.right, y, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(line.getLabel(), offsets.left + 4f, y + paint.getTextSize(), paint);
        }
    }

    /** A tap selects the entry of the first data set nearest the tapped x, if near enough. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || event.getAction() != MotionEvent.ACTION_UP)
            return touchEnabled;
        if (gestureListener != null)
            gestureListener.onChartSingleTapped(event);
        if (data == null || !data.isHighlightEnabled() || data.getDataSetCount() == 0 || selectionListener == null)
            return true;
        float x = getTransformer(YAxis.AxisDependency.LEFT).getValuesByTouchPoint(event.getX(), event.getY())[0];
        ILineDataSet set = data.getDataSetByIndex(0);
        Entry nearest = null;
        for (int i = 0; i < set.getEntryCount(); i++)
            if (nearest == null || Math.abs(set.getEntryForIndex(i).getX() - x) < Math.abs(nearest.getX() - x))
                nearest = set.getEntryForIndex(i);
        if (nearest == null || Math.abs(transformer.getPixelForValues(nearest.getX(), 0)[0] - event.getX()) > maxHighlightDistance)
            selectionListener.onNothingSelected();
        else
            selectionListener.onValueSelected(nearest, new Highlight(nearest.getX(), nearest.getY()));
        return true;
    }
}
