package org.achartengine.chart;

/** Stand-in for achartengine's PointStyle: how a series marks its points. */
public enum PointStyle {
    CIRCLE
}
