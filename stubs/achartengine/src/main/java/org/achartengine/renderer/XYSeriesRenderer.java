/*
 * Stand-in for AChartEngine's org.achartengine.renderer.XYSeriesRenderer (the chart library
 * ReportActivity uses is not served by any Maven repository). Own code, written from its callers:
 * only the setters the app calls; the stand-in's chart view (GraphicalView) reads the fields.
 */
package org.achartengine.renderer;

/** How one series is drawn: its colour and the values written over its bars. */
public class XYSeriesRenderer {
    public int color = 0xff0000ff;
    public boolean displayChartValues;
    public float chartValuesTextSize = 10;
    public int displayChartValuesDistance = 100;
    public float chartValuesSpacing = 5;
    public boolean fillPoints;
    public float lineWidth = 1;

    public void setColor(int color) {
        this.color = color;
    }

    public void setDisplayChartValues(boolean display) {
        displayChartValues = display;
    }

    public void setChartValuesTextSize(float textSize) {
        chartValuesTextSize = textSize;
    }

    /** The least distance, in pixels, between two values written on the chart. */
    public void setDisplayChartValuesDistance(int distance) {
        displayChartValuesDistance = distance;
    }

    /** The gap between a bar's top and the value written over it. */
    public void setChartValuesSpacing(float spacing) {
        chartValuesSpacing = spacing;
    }

    public void setFillPoints(boolean fill) {
        fillPoints = fill;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }
}
