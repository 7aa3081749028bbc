package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for achartengine's XYMultipleSeriesRenderer: how the whole chart is drawn (titles,
 * text sizes, axis ranges and labels, grid, colours, margins) and the renderers of its series,
 * in the order of the dataset's series. Sizes are in pixels. An axis end that is not set is taken
 * from the data.
 */
public class XYMultipleSeriesRenderer {
    /** The orientation of the chart; the stand-in draws horizontal charts only. */
    public enum Orientation {
        HORIZONTAL
    }

    private String mChartTitle = "";
    private String mXTitle = "";
    private String mYTitle = "";
    private float mChartTitleTextSize = 15;
    private float mAxisTitleTextSize = 12;
    private float mLabelsTextSize = 10;
    private float mLegendTextSize = 12;
    private int mLegendHeight;
    private float mPointSize = 3;
    private double mYAxisMin = Double.NaN;
    private double mYAxisMax = Double.NaN;
    private double mXAxisMax = Double.NaN;
    private int mXLabels = 5;
    private int mYLabels = 5;
    private final Map<Double, String> mXTextLabels = new LinkedHashMap<Double, String>();
    private boolean mShowGrid;
    private boolean mApplyBackgroundColor;
    private int mBackgroundColor;
    private int mMarginsColor;
    private int[] mMargins = new int[] { 20, 30, 10, 20 };
    private final List<XYSeriesRenderer> mSeriesRenderers = new ArrayList<XYSeriesRenderer>();

    public void setOrientation(Orientation orientation) {
        // HORIZONTAL is the only orientation, and the one drawn.
    }

    public void setChartTitle(String title) {
        mChartTitle = title;
    }

    public String getChartTitle() {
        return mChartTitle;
    }

    public void setXTitle(String title) {
        mXTitle = title;
    }

    public String getXTitle() {
        return mXTitle;
    }

    public void setYTitle(String title) {
        mYTitle = title;
    }

    public String getYTitle() {
        return mYTitle;
    }

    public void setChartTitleTextSize(float size) {
        mChartTitleTextSize = size;
    }

    public float getChartTitleTextSize() {
        return mChartTitleTextSize;
    }

    public void setAxisTitleTextSize(float size) {
        mAxisTitleTextSize = size;
    }

    public float getAxisTitleTextSize() {
        return mAxisTitleTextSize;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLegendTextSize(float size) {
        mLegendTextSize = size;
    }

    public float getLegendTextSize() {
        return mLegendTextSize;
    }

    /** The height of the legend below the chart; 0 (the default) fits it to its text. */
    public void setLegendHeight(int height) {
        mLegendHeight = height;
    }

    public int getLegendHeight() {
        return mLegendHeight;
    }

    /** The radius of the point marks. */
    public void setPointSize(float size) {
        mPointSize = size;
    }

    public float getPointSize() {
        return mPointSize;
    }

    public void setYAxisMin(double min) {
        mYAxisMin = min;
    }

    /** The lower end of the Y axis; NaN when not set. */
    public double getYAxisMin() {
        return mYAxisMin;
    }

    public void setYAxisMax(double max) {
        mYAxisMax = max;
    }

    /** The upper end of the Y axis; NaN when not set. */
    public double getYAxisMax() {
        return mYAxisMax;
    }

    public void setXAxisMax(double max) {
        mXAxisMax = max;
    }

    /** The upper end of the X axis; NaN when not set. */
    public double getXAxisMax() {
        return mXAxisMax;
    }

    /** About how many numeric labels the X axis gets; 0 draws none (text labels still show). */
    public void setXLabels(int count) {
        mXLabels = count;
    }

    public int getXLabels() {
        return mXLabels;
    }

    /** About how many numeric labels the Y axis gets; 0 draws none. */
    public void setYLabels(int count) {
        mYLabels = count;
    }

    public int getYLabels() {
        return mYLabels;
    }

    /** Puts the label {@code text} on the X axis at {@code x}. */
    public synchronized void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public synchronized Map<Double, String> getXTextLabels() {
        return new LinkedHashMap<Double, String>(mXTextLabels);
    }

    public void setShowGrid(boolean show) {
        mShowGrid = show;
    }

    public boolean isShowGrid() {
        return mShowGrid;
    }

    /** Whether the background and margins colours are painted; when not, the view's own shows. */
    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    /** The colour of the plot area. */
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /** The colour around the plot area. */
    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    /** The outer margins: top, left, bottom, right. */
    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public int[] getMargins() {
        return mMargins;
    }

    public synchronized void addSeriesRenderer(XYSeriesRenderer renderer) {
        mSeriesRenderers.add(renderer);
    }

    public synchronized int getSeriesRendererCount() {
        return mSeriesRenderers.size();
    }

    public synchronized XYSeriesRenderer getSeriesRendererAt(int index) {
        return mSeriesRenderers.get(index);
    }
}
