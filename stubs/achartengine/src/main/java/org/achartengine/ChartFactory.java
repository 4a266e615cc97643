/*
 * Stand-in for AChartEngine's org.achartengine.ChartFactory (the chart library ReportActivity uses
 * is not served by any Maven repository). Own code, written from its callers.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Makes chart views. */
public class ChartFactory {
    private ChartFactory() {
    }

    /** A view drawing the dataset's series as bars, as the renderer says. */
    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return new GraphicalView(context, dataset, renderer);
    }
}
