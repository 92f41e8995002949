/*
 * A fixed point in chart values, which the chart maps to pixels through its current viewport.
 */
package com.sellatia.fakao.widget.hellocharts.model;

public class PointValue {
    private float x;
    private float y;

    public PointValue(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
