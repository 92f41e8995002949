/*
 * Pairs a position on an axis with an optional label. The label starts null, and the line chart
 * skips drawing any value whose label is null.
 */
package com.sellatia.fakao.widget.hellocharts.model;

/**
 * A labelled position on an axis.
 */
public class AxisValue {
    private float value;
    private String label;

    public AxisValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public AxisValue setLabel(String label) {
        this.label = label;
        return this;
    }
}
