/*
 * Stand-in for AChartEngine's org.achartengine.renderer.XYMultipleSeriesRenderer (the chart library
 * ReportActivity uses is not served by any Maven repository). Own code, written from its callers:
 * only the setters the app calls; the stand-in's chart view (GraphicalView) reads the fields.
 */
package org.achartengine.renderer;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** How a chart of several XY series is drawn: axes, titles, labels, margins and the series' renderers. */
public class XYMultipleSeriesRenderer {
    public final List<XYSeriesRenderer> renderers = new ArrayList<>();
    public final Map<Double, String> xTextLabels = new TreeMap<>();
    public String xTitle = "";
    public String yTitle = "";
    public double xMin = 0;
    public double xMax = 1;
    public double yMax = 0;
    public double barSpacing = 0;
    public int xLabels = 5;
    public int yLabels = 5;
    public float chartTitleTextSize = 15;
    public float axisTitleTextSize = 12;
    public float labelsTextSize = 10;
    public float legendTextSize = 12;
    public int legendHeight;
    public int backgroundColor;
    public boolean applyBackgroundColor;
    public int marginsColor;
    public int[] margins = {20, 30, 10, 20};
    public Paint.Align xLabelsAlign = Paint.Align.CENTER;
    public Paint.Align yLabelsAlign = Paint.Align.CENTER;
    public Typeface typeface = Typeface.DEFAULT;
    public boolean showLabels = true;
    public boolean showLegend = true;
    public boolean showAxes = true;
    public boolean showGrid;
    public boolean antialiasing = true;
    public boolean fitLegend;
    public boolean zoomX;
    public boolean zoomY;
    public boolean panX;
    public boolean panY;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public void setXTitle(String title) {
        xTitle = title;
    }

    public void setYTitle(String title) {
        yTitle = title;
    }

    public void setXAxisMin(double min) {
        xMin = min;
    }

    public void setXAxisMax(double max) {
        xMax = max;
    }

    public void setYAxisMax(double max) {
        yMax = max;
    }

    public void setBarSpacing(double spacing) {
        barSpacing = spacing;
    }

    /** About how many numeric labels the X axis gets (0: only the text labels). */
    public void setXLabels(int count) {
        xLabels = count;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public synchronized void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public synchronized void clearXTextLabels() {
        xTextLabels.clear();
    }

    public void setChartTitleTextSize(float size) {
        chartTitleTextSize = size;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    /** The legend's height in pixels (0: as its text needs). */
    public void setLegendHeight(int height) {
        legendHeight = height;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    /** Top, left, bottom and right margins in pixels. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public void setTextTypeface(String familyName, int style) {
        typeface = Typeface.create(familyName, style);
    }

    public void setShowLabels(boolean show) {
        showLabels = show;
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    public void setShowAxes(boolean show) {
        showAxes = show;
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public void setFitLegend(boolean fit) {
        fitLegend = fit;
    }

    /**
     * These flags are only stored: the stub's chart view never reads them, so it neither zooms nor
     * pans, whereas AChartEngine's view zooms and pans on touch when they are enabled.
     */
    public void setZoomEnabled(boolean x, boolean y) {
        zoomX = x;
        zoomY = y;
    }

    public void setPanEnabled(boolean x, boolean y) {
        panX = x;
        panY = y;
    }
}
