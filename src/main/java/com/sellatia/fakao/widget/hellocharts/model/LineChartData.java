/*
 * Holds the chart's lines and its optional bottom axis. The axis starts null, which the chart
 * reads as no labels and no space reserved for them.
 */
package com.sellatia.fakao.widget.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

public class LineChartData {
    private Axis axisXBottom;
    private List<Line> lines = new ArrayList<>();

    public Axis getAxisXBottom() {
        return axisXBottom;
    }

    public void setAxisXBottom(Axis axisXBottom) {
        this.axisXBottom = axisXBottom;
    }

    public List<Line> getLines() {
        return lines;
    }

    public LineChartData setLines(List<Line> lines) {
        this.lines = lines;
        return this;
    }
}
