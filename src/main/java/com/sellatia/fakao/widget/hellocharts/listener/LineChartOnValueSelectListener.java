/*
 * Receives a tapped chart point as line index, point index and value, and is told when the
 * selection is cleared.
 */
package com.sellatia.fakao.widget.hellocharts.listener;

import com.sellatia.fakao.widget.hellocharts.model.PointValue;

public interface LineChartOnValueSelectListener {

    void onValueSelected(int lineIndex, int pointIndex, PointValue value);

    void onValueDeselected();
}
