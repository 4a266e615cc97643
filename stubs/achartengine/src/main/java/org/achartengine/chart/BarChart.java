/*
 * Stand-in for AChartEngine's org.achartengine.chart.BarChart (the chart library ReportActivity
 * uses is not served by any Maven repository). Own code: only the bar type the app names.
 */
package org.achartengine.chart;

/** The bar chart's kinds; the stand-in draws the default one: each series' bars side by side. */
public class BarChart {
    public enum Type {
        DEFAULT
    }
}
