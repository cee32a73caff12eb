/*
 * Stand-in for the chart library's LineData (no registry here serves that library): the x labels of
 * a chart and its data sets.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class LineData {
    private final String[] xVals;
    private final ArrayList<LineDataSet> dataSets = new ArrayList<>();

    public LineData(String[] xVals) {
        this.xVals = xVals;
    }

    public int getXValCount() {
        return xVals.length;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /** Returns null past the last data set. */
    public LineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public void addDataSet(LineDataSet set) {
        dataSets.add(set);
    }

    public boolean removeDataSet(int index) {
        if (getDataSetByIndex(index) == null) return false;
        dataSets.remove(index);
        return true;
    }

    /** An entry for a data set that does not exist is dropped. */
    public void addEntry(Entry entry, int dataSetIndex) {
        LineDataSet set = getDataSetByIndex(dataSetIndex);
        if (set != null) set.getYVals().add(entry);
    }
}
