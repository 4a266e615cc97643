/*
 * Stand-in for AChartEngine's org.achartengine.GraphicalView (the chart library ReportActivity uses
 * is not served by any Maven repository). Own code, written from its callers: a view that draws the
 * dataset's series as bars, with the axes, labels, titles and legend its renderer asks for.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;

/** A bar chart of a dataset; repaint() draws it again after the dataset or renderer changed. */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint();

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        XYMultipleSeriesRenderer r = renderer;
        int width = getWidth();
        int height = getHeight();
        paint.reset();
        paint.setAntiAlias(r.antialiasing);
        paint.setTypeface(r.typeface);
        float legend = r.showLegend ? (r.legendHeight > 0 ? r.legendHeight : r.legendTextSize * 2) : 0;
        float left = r.margins[1];
        float top = r.margins[0];
        float right = width - r.margins[3];
        float bottom = height - r.margins[2] - legend;
        if (right <= left || bottom <= top) {
            return;
        }
        if (r.applyBackgroundColor) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(r.marginsColor);
            canvas.drawRect(0, 0, width, height, paint);
            paint.setColor(r.backgroundColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        int count = dataset.getSeriesCount();
        // AChartEngine keeps a Y maximum set on the renderer as the axis top. This stub instead
        // raises it to the largest value in the data, so no bar goes past the top.
        double yMax = r.yMax;
        for (int s = 0; s < count; s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                yMax = Math.max(yMax, series.getY(i));
            }
        }
        if (yMax <= 0) {
            yMax = 1;
        }
        double xSpan = r.xMax - r.xMin > 0 ? r.xMax - r.xMin : 1;
        float unit = (float) ((right - left) / xSpan);

        paint.setColor(0xff888888);
        paint.setStrokeWidth(1);
        paint.setTextSize(r.labelsTextSize);
        for (int i = 0; i <= r.yLabels && r.yLabels > 0; i++) {
            double value = yMax * i / r.yLabels;
            float y = (float) (bottom - (bottom - top) * value / yMax);
            if (r.showGrid) {
                canvas.drawLine(left, y, right, y, paint);
            }
            if (r.showLabels) {
                paint.setTextAlign(r.yLabelsAlign);
                canvas.drawText(String.valueOf(Math.round(value)), r.yLabelsAlign == Paint.Align.LEFT ? 0 : left - 4, y, paint);
            }
        }
        if (r.showLabels) {
            paint.setTextAlign(r.xLabelsAlign);
            synchronized (r) {
                for (Map.Entry<Double, String> label : r.xTextLabels.entrySet()) {
                    float x = (float) (left + (label.getKey() - r.xMin) * unit);
                    canvas.drawText(label.getValue(), x, bottom + r.labelsTextSize + 2, paint);
                }
            }
            for (int i = 0; i < r.xLabels; i++) {
                double value = r.xMin + xSpan * i / r.xLabels;
                canvas.drawText(String.valueOf(Math.round(value)), (float) (left + (value - r.xMin) * unit),
                        bottom + r.labelsTextSize + 2, paint);
            }
        }
        if (r.showAxes) {
            canvas.drawLine(left, top, left, bottom, paint);
            canvas.drawLine(left, bottom, right, bottom, paint);
        }

        // one bar per value: the series' bars share each x position side by side
        float barWidth = (float) (unit / (1 + r.barSpacing)) / Math.max(count, 1);
        for (int s = 0; s < count; s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer sr = r.renderers.isEmpty() ? new XYSeriesRenderer()
                    : r.renderers.get(Math.min(s, r.renderers.size() - 1));
            float lastValueX = -Float.MAX_VALUE;
            for (int i = 0; i < series.getItemCount(); i++) {
                float center = (float) (left + (series.getX(i) - r.xMin) * unit);
                float x0 = center - barWidth * count / 2 + barWidth * s;
                // Here the Y axis always starts at 0, and a negative value is drawn as a flat bar
                // on the axis, whereas AChartEngine extends the axis below zero to draw it.
                float y = (float) (bottom - (bottom - top) * Math.max(series.getY(i), 0) / yMax);
                paint.setColor(sr.color);
                paint.setStyle(sr.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setStrokeWidth(sr.lineWidth);
                canvas.drawRect(x0, y, x0 + barWidth, bottom, paint);
                if (sr.displayChartValues && center - lastValueX >= sr.displayChartValuesDistance) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(sr.chartValuesTextSize);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(String.valueOf(Math.round(series.getY(i))), x0 + barWidth / 2,
                            y - sr.chartValuesSpacing, paint);
                    lastValueX = center;
                }
            }
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff444444);
        paint.setTextSize(r.axisTitleTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(r.xTitle, (left + right) / 2, bottom + r.labelsTextSize + r.axisTitleTextSize + 4, paint);
        canvas.save();
        canvas.rotate(-90, r.axisTitleTextSize, (top + bottom) / 2);
        canvas.drawText(r.yTitle, r.axisTitleTextSize, (top + bottom) / 2, paint);
        canvas.restore();

        if (r.showLegend) {
            paint.setTextSize(r.legendTextSize);
            paint.setTextAlign(Paint.Align.LEFT);
            float x = left;
            float y = height - legend / 2;
            for (int s = 0; s < count; s++) {
                XYSeries series = dataset.getSeriesAt(s);
                paint.setColor(r.renderers.isEmpty() ? 0xff0000ff : r.renderers.get(Math.min(s, r.renderers.size() - 1)).color);
                canvas.drawRect(x, y - r.legendTextSize / 2, x + r.legendTextSize, y + r.legendTextSize / 2, paint);
                paint.setColor(0xff444444);
                String title = series.getTitle() != null ? series.getTitle() : "";
                canvas.drawText(title, x + r.legendTextSize * 1.5f, y + r.legendTextSize / 3, paint);
                x += r.legendTextSize * 2 + paint.measureText(title);
            }
        }
    }
}
