/*
 * Stand-in for the chart library's LineDataSet (no registry here serves that library): the entries of
 * one line and the colour and width it is drawn with. Circles, dashes and highlights are not drawn.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;

public class LineDataSet {
    private final ArrayList<Entry> yVals;
    private int color = Color.BLACK;
    private float lineWidth = 1f;

    public LineDataSet(ArrayList<Entry> yVals, String label) {
        this.yVals = yVals == null ? new ArrayList<Entry>() : yVals;
    }

    public int getEntryCount() {
        return yVals.size();
    }

    public ArrayList<Entry> getYVals() {
        return yVals;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setDrawCircles(boolean enabled) {
    }

    public void disableDashedLine() {
    }

    public void setHighLightColor(int color) {
    }
}
