/*
 * Stand-in for the chart library's LineChart (no registry here serves that library): a plain view
 * that draws each data set as a polyline in its colour across the x labels. No axes, legend, value
 * labels, touch or animation.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private boolean drawGridBackground;
    private boolean startAtZero;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    /** Drawing reads the data as it is, so there is nothing to recompute. */
    public void notifyDataSetChanged() {
    }

    public void setDrawYValues(boolean enabled) {
    }

    public void setDescription(String description) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** The y axis then always includes zero. */
    public void setStartAtZero(boolean enabled) {
        startAtZero = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawGridBackground) canvas.drawColor(Color.rgb(240, 240, 240));
        if (data == null) return;
        float min = startAtZero ? 0 : Float.MAX_VALUE, max = startAtZero ? 0 : -Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            for (Entry e : data.getDataSetByIndex(i).getYVals()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        }
        float range = max > min ? max - min : 1;
        float dx = getWidth() / (float) Math.max(1, data.getXValCount() - 1);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = data.getDataSetByIndex(i);
            Path path = new Path();
            for (int k = 0; k < set.getEntryCount(); k++) {
                Entry e = set.getYVals().get(k);
                float x = e.getXIndex() * dx, y = getHeight() * (1 - (e.getVal() - min) / range);
                if (k == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            canvas.drawPath(path, paint);
        }
    }
}
