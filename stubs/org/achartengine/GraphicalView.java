/*
 * Draws everything in onDraw from the dataset and renderer it was built with: it settles the axis
 * ranges from the data and any bounds set on the renderer, picks tick steps of 1, 2 or 5 times a
 * power of ten, measures the label texts to cut the plot rectangle out of the margins, then paints
 * the background, title, labels and grid, axes, each series that has a renderer at the same index,
 * and finally the legend. Every step shares one Paint and sets the style, colour and size it
 * needs.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.util.Map;

/**
 * Stand-in for achartengine's GraphicalView: a view that draws the dataset as a plain line chart:
 * the chart title on top, the Y axis with its title and labels on the left, the X axis with its
 * numeric and text labels and its title below, an optional grid, each series as a polyline with
 * its point marks and values, and a legend of the series titles at the bottom.
 */
public class GraphicalView extends View {
    /**
     * Labels, titles, axes and legend text all take this fixed colour, whereas achartengine takes
     * them from colours set on the renderer (setLabelsColor, setAxesColor), which this renderer
     * has no setters for.
     */
    private static final int TEXT_COLOR = Color.LTGRAY;
    private static final int GRID_COLOR = Color.GRAY;
    private static final int GAP = 6;

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat mNumber = new DecimalFormat("0.##");

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        XYMultipleSeriesRenderer r = mRenderer;
        int[] m = r.getMargins();
        RectF outer = new RectF(m[1], m[0], getWidth() - m[3], getHeight() - m[2]);

        // Axis ranges: what the renderer sets, else the data's.
        double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE;
        double yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                xMin = Math.min(xMin, series.getX(i));
                xMax = Math.max(xMax, series.getX(i));
                yMin = Math.min(yMin, series.getY(i));
                yMax = Math.max(yMax, series.getY(i));
            }
        }
        if (xMin > xMax) {
            xMin = 0;
            xMax = 1;
            yMin = 0;
            yMax = 1;
        }
        // Only the X maximum can come from the renderer: the left end of the X axis is always the
        // smallest x in the data (or 0 with no data), while achartengine's renderer also accepts
        // an X minimum through setXAxisMin.
        if (!Double.isNaN(r.getXAxisMax())) {
            xMax = r.getXAxisMax();
        }
        if (!Double.isNaN(r.getYAxisMin())) {
            yMin = r.getYAxisMin();
        }
        if (!Double.isNaN(r.getYAxisMax())) {
            yMax = r.getYAxisMax();
        }
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }
        double yStep = r.getYLabels() > 0 ? niceStep((yMax - yMin) / r.getYLabels()) : 0;
        double xStep = r.getXLabels() > 0 ? niceStep((xMax - xMin) / r.getXLabels()) : 0;

        // Room for the texts around the plot.
        mPaint.setTextSize(r.getLabelsTextSize());
        float yLabelWidth = 0;
        if (yStep > 0) {
            for (double y = firstTick(yMin, yStep); y <= yMax + yStep / 1000; y += yStep) {
                yLabelWidth = Math.max(yLabelWidth, mPaint.measureText(mNumber.format(y)));
            }
        }
        float titleHeight = r.getChartTitle().length() > 0 ? r.getChartTitleTextSize() + GAP : 0;
        float legendHeight = r.getLegendHeight() > 0 ? r.getLegendHeight()
                : r.getLegendTextSize() + 2 * GAP;
        float xTitleHeight = r.getXTitle().length() > 0 ? r.getAxisTitleTextSize() + GAP : 0;
        float yTitleWidth = r.getYTitle().length() > 0 ? r.getAxisTitleTextSize() + GAP : 0;
        RectF plot = new RectF(outer.left + yTitleWidth + yLabelWidth + GAP,
                outer.top + titleHeight + GAP,
                outer.right - GAP,
                outer.bottom - legendHeight - xTitleHeight - r.getLabelsTextSize() - GAP);

        if (r.isApplyBackgroundColor()) {
            canvas.drawColor(r.getMarginsColor());
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(r.getBackgroundColor());
            canvas.drawRect(plot, mPaint);
        }

        // Chart title.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(TEXT_COLOR);
        mPaint.setTextAlign(Paint.Align.CENTER);
        if (titleHeight > 0) {
            mPaint.setTextSize(r.getChartTitleTextSize());
            canvas.drawText(r.getChartTitle(), outer.centerX(), outer.top + r.getChartTitleTextSize(),
                    mPaint);
        }

        // Y labels and horizontal grid lines.
        mPaint.setTextSize(r.getLabelsTextSize());
        mPaint.setTextAlign(Paint.Align.RIGHT);
        if (yStep > 0) {
            for (double y = firstTick(yMin, yStep); y <= yMax + yStep / 1000; y += yStep) {
                float py = toY(y, yMin, yMax, plot);
                mPaint.setColor(TEXT_COLOR);
                canvas.drawText(mNumber.format(y), plot.left - GAP, py + r.getLabelsTextSize() / 3,
                        mPaint);
                if (r.isShowGrid()) {
                    mPaint.setColor(GRID_COLOR);
                    canvas.drawLine(plot.left, py, plot.right, py, mPaint);
                }
            }
        }

        // X labels, numeric and text, and vertical grid lines.
        mPaint.setTextAlign(Paint.Align.CENTER);
        float xLabelBase = plot.bottom + GAP + r.getLabelsTextSize();
        if (xStep > 0) {
            for (double x = firstTick(xMin, xStep); x <= xMax + xStep / 1000; x += xStep) {
                drawXLabel(canvas, mNumber.format(x), toX(x, xMin, xMax, plot), xLabelBase, plot);
            }
        }
        for (Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
            double x = label.getKey();
            if (x >= xMin && x <= xMax) {
                drawXLabel(canvas, label.getValue(), toX(x, xMin, xMax, plot), xLabelBase, plot);
            }
        }

        // Axes.
        mPaint.setColor(TEXT_COLOR);
        mPaint.setStrokeWidth(1);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, mPaint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, mPaint);

        // Axis titles.
        mPaint.setTextSize(r.getAxisTitleTextSize());
        if (xTitleHeight > 0) {
            canvas.drawText(r.getXTitle(), plot.centerX(),
                    xLabelBase + GAP + r.getAxisTitleTextSize(), mPaint);
        }
        if (yTitleWidth > 0) {
            canvas.save();
            float tx = outer.left + r.getAxisTitleTextSize();
            canvas.rotate(-90, tx, plot.centerY());
            canvas.drawText(r.getYTitle(), tx, plot.centerY(), mPaint);
            canvas.restore();
        }

        // Series.
        int count = Math.min(mDataset.getSeriesCount(), r.getSeriesRendererCount());
        for (int s = 0; s < count; s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            XYSeriesRenderer sr = r.getSeriesRendererAt(s);
            Path line = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float px = toX(series.getX(i), xMin, xMax, plot);
                float py = toY(series.getY(i), yMin, yMax, plot);
                if (i == 0) {
                    line.moveTo(px, py);
                } else {
                    line.lineTo(px, py);
                }
            }
            mPaint.setColor(sr.getColor());
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(sr.getLineWidth());
            canvas.drawPath(line, mPaint);
            mPaint.setStrokeWidth(1);
            for (int i = 0; i < series.getItemCount(); i++) {
                float px = toX(series.getX(i), xMin, xMax, plot);
                float py = toY(series.getY(i), yMin, yMax, plot);
                drawPoint(canvas, sr, px, py);
                if (sr.isDisplayChartValues()) {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setTextSize(sr.getChartValuesTextSize());
                    mPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(mNumber.format(series.getY(i)), px,
                            py - sr.getChartValuesSpacing(), mPaint);
                }
            }
        }

        // Legend: a sample of each series' line and its title.
        mPaint.setTextSize(r.getLegendTextSize());
        mPaint.setTextAlign(Paint.Align.LEFT);
        float lx = outer.left;
        float ly = outer.bottom - (legendHeight - r.getLegendTextSize()) / 2;
        for (int s = 0; s < count; s++) {
            XYSeriesRenderer sr = r.getSeriesRendererAt(s);
            float mid = ly - r.getLegendTextSize() / 3;
            mPaint.setColor(sr.getColor());
            mPaint.setStrokeWidth(sr.getLineWidth());
            canvas.drawLine(lx, mid, lx + 30, mid, mPaint);
            mPaint.setStrokeWidth(1);
            drawPoint(canvas, sr, lx + 15, mid);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(TEXT_COLOR);
            String title = mDataset.getSeriesAt(s).getTitle();
            canvas.drawText(title, lx + 30 + GAP, ly, mPaint);
            lx += 30 + 3 * GAP + mPaint.measureText(title);
        }
    }

    private void drawXLabel(Canvas canvas, String text, float px, float base, RectF plot) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(TEXT_COLOR);
        canvas.drawText(text, px, base, mPaint);
        if (mRenderer.isShowGrid()) {
            mPaint.setColor(GRID_COLOR);
            canvas.drawLine(px, plot.top, px, plot.bottom, mPaint);
        }
    }

    private void drawPoint(Canvas canvas, XYSeriesRenderer sr, float px, float py) {
        // Only CIRCLE marks are drawn, since this PointStyle has no other value; achartengine's
        // PointStyle has more, such as SQUARE and TRIANGLE, each drawn as its own shape.
        if (sr.getPointStyle() == PointStyle.CIRCLE) {
            mPaint.setColor(sr.getColor());
            mPaint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(px, py, mRenderer.getPointSize(), mPaint);
        }
    }

    private static float toX(double x, double min, double max, RectF plot) {
        return (float) (plot.left + (x - min) / (max - min) * plot.width());
    }

    private static float toY(double y, double min, double max, RectF plot) {
        return (float) (plot.bottom - (y - min) / (max - min) * plot.height());
    }

    /** The first multiple of {@code step} at or above {@code min}. */
    private static double firstTick(double min, double step) {
        return Math.ceil(min / step - 1e-9) * step;
    }

    /** {@code raw} rounded up to 1, 2 or 5 times a power of ten. */
    private static double niceStep(double raw) {
        double power = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / power;
        double nice = f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10;
        return nice * power;
    }
}
