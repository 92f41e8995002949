/*
 * Holds one chart series and its drawing options. Every setter stores its value and returns this
 * so calls can be chained. The value list is kept by reference, so later edits to it show up at
 * the next draw. By default the line and points are blue, the line is straight and unfilled, there
 * are no labels, the point radius is 6 dp and the stroke is 3 dp.
 */
package com.sellatia.fakao.widget.hellocharts.model;

import android.graphics.Color;

import java.util.List;

/**
 * A series of points drawn as a line, optionally smoothed, with the area under it filled.
 * Radius and stroke width are in dp.
 */
public class Line {
    private List<PointValue> values;
    private int color = Color.BLUE;
    private int pointColor = Color.BLUE;
    private boolean cubic;
    private boolean filled;
    private boolean hasGradientToTransparent;
    /**
     * The chart multiplies this by the display density. The largest radius across all lines also
     * insets the plot at the top and bottom so that dots are not clipped.
     */
    private int pointRadius = 6;
    private int strokeWidth = 3;
    /**
     * When the area is drawn it is shifted into the alpha byte of the line colour, so 0 gives a
     * transparent area and 255 an opaque one. The default 64 is about a quarter opaque.
     */
    private int areaTransparency = 64;
    private boolean hasLabels;

    public Line(List<PointValue> values) {
        this.values = values;
    }

    public List<PointValue> getValues() {
        return values;
    }

    public int getColor() {
        return color;
    }

    public Line setColor(int color) {
        this.color = color;
        return this;
    }

    public int getPointColor() {
        return pointColor;
    }

    public Line setPointColor(int pointColor) {
        this.pointColor = pointColor;
        return this;
    }

    public boolean isCubic() {
        return cubic;
    }

    public Line setCubic(boolean cubic) {
        this.cubic = cubic;
        return this;
    }

    public boolean isFilled() {
        return filled;
    }

    public Line setFilled(boolean filled) {
        this.filled = filled;
        return this;
    }

    public boolean hasGradientToTransparent() {
        return hasGradientToTransparent;
    }

    public Line setHasGradientToTransparent(boolean hasGradientToTransparent) {
        this.hasGradientToTransparent = hasGradientToTransparent;
        return this;
    }

    public int getPointRadius() {
        return pointRadius;
    }

    public Line setPointRadius(int pointRadius) {
        this.pointRadius = pointRadius;
        return this;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public Line setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public int getAreaTransparency() {
        return areaTransparency;
    }

    public Line setAreaTransparency(int areaTransparency) {
        this.areaTransparency = areaTransparency;
        return this;
    }

    public boolean hasLabels() {
        return hasLabels;
    }

    public Line setHasLabels(boolean hasLabels) {
        this.hasLabels = hasLabels;
        return this;
    }
}
