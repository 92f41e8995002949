/*
 * Holds the labelled values of one chart axis. setValues keeps the given list itself and returns
 * this so calls can be chained.
 */
package com.sellatia.fakao.widget.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

public class Axis {
    private List<AxisValue> values = new ArrayList<>();

    public List<AxisValue> getValues() {
        return values;
    }

    public Axis setValues(List<AxisValue> values) {
        this.values = values;
        return this;
    }
}
