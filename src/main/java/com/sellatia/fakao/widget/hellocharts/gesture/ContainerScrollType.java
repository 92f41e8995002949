package com.sellatia.fakao.widget.hellocharts.gesture;

/**
 * Direction in which the chart's scrolling container scrolls.
 */
public enum ContainerScrollType {
    HORIZONTAL, VERTICAL
}
