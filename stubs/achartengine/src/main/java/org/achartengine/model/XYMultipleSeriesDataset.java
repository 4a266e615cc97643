/*
 * Stand-in for AChartEngine's org.achartengine.model.XYMultipleSeriesDataset (the chart library
 * ReportActivity uses is not served by any Maven repository). Own code, written from its callers.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series a chart draws, in the order they were added. */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<>();

    public synchronized void addSeries(XYSeries xySeries) {
        series.add(xySeries);
    }

    public synchronized void clear() {
        series.clear();
    }

    public synchronized int getSeriesCount() {
        return series.size();
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
