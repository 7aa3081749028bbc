/*
 * Holds one series' colour, point mark, value text and line width in plain fields, which
 * GraphicalView reads when it draws that series and its legend entry.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/** Stand-in for achartengine's XYSeriesRenderer: how one series is drawn. */
public class XYSeriesRenderer {
    private int mColor = Color.BLUE;
    private PointStyle mPointStyle;
    private boolean mFillPoints;
    private boolean mDisplayChartValues;
    private float mChartValuesSpacing = 5;
    private float mChartValuesTextSize = 10;
    private float mLineWidth = 1;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    /** The style of the point marks; null draws no marks. */
    public PointStyle getPointStyle() {
        return mPointStyle;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    public boolean isFillPoints() {
        return mFillPoints;
    }

    public void setDisplayChartValues(boolean display) {
        mDisplayChartValues = display;
    }

    public boolean isDisplayChartValues() {
        return mDisplayChartValues;
    }

    /** The distance between a point and its value's text. */
    public void setChartValuesSpacing(float spacing) {
        mChartValuesSpacing = spacing;
    }

    public float getChartValuesSpacing() {
        return mChartValuesSpacing;
    }

    public void setChartValuesTextSize(float size) {
        mChartValuesTextSize = size;
    }

    public float getChartValuesTextSize() {
        return mChartValuesTextSize;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }
}
