/*
 * setLineChartData gives the chart its content. It resets the selection and derives both viewports
 * from the bounding box of all points. ChartComputator maps values through currentViewport into
 * the padded area that sits above the axis label band. onDraw and selectAt both use it, so a tap
 * is matched against where points are actually drawn. Touch handling acts only on ACTION_DOWN,
 * where it may keep the parent from intercepting and then selects the nearest point.
 */
package com.sellatia.fakao.widget.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sellatia.fakao.widget.hellocharts.gesture.ContainerScrollType;
import com.sellatia.fakao.widget.hellocharts.listener.LineChartOnValueSelectListener;
import com.sellatia.fakao.widget.hellocharts.model.AxisValue;
import com.sellatia.fakao.widget.hellocharts.model.Line;
import com.sellatia.fakao.widget.hellocharts.model.LineChartData;
import com.sellatia.fakao.widget.hellocharts.model.PointValue;
import com.sellatia.fakao.widget.hellocharts.model.Viewport;

/**
 * A small line chart: draws each line (straight or smoothed, optionally filled), its points and
 * the bottom axis labels, mapping the current viewport onto the view. A tap near a point selects
 * it and reports it to the listener; a tap elsewhere clears the selection.
 */
public class LineChartView extends View {
    /**
     * setLineChartData replaces a null argument with an empty instance, so this field is never
     * null.
     */
    private LineChartData data = new LineChartData();
    /**
     * Both viewports start at all zeros, so onDraw draws nothing until data, or a viewport with
     * non-zero width and height, is set.
     */
    private Viewport maximumViewport = new Viewport();
    private Viewport currentViewport = new Viewport();
    private LineChartOnValueSelectListener listener;
    /**
     * When false, onTouchEvent refuses every event, so taps neither select a point nor hold the
     * gesture away from the parent.
     */
    private boolean interactive = true;
    private boolean valueSelectionEnabled;
    private boolean containerScrollEnabled;
    /**
     * These are the index into data's lines and the index into that line's values, or -1 for both
     * when nothing is selected. The selected dot is drawn at 1.5 times its radius.
     */
    private int selectedLine = -1;
    private int selectedPoint = -1;
    private final ChartComputator computator = new ChartComputator();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read once in the constructor. Every dp size from Line, and each fixed margin here, is
     * multiplied by it.
     */
    private final float density;

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.GRAY);
        // Labels use scaledDensity, so they follow the user's font scale, while the dp sizes do
        // not.
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Maps chart values to pixels in the view.
     */
    public class ChartComputator {
        /**
         * Maps valueX linearly from the viewport's left..right onto the width between left and
         * right padding. For example, with no padding, a width of 300 and a viewport of 0..10, x =
         * 5 gives 5 * 300 / 10 = 150. Values outside the viewport land outside the content.
         */
        public float computeRawX(float valueX) {
            float left = getPaddingLeft();
            float width = getWidth() - getPaddingRight() - left;
            return left + (valueX - currentViewport.left) * width / currentViewport.width();
        }

        /**
         * Flips the axis because screen y grows downward: the viewport bottom maps to
         * contentBottom and the viewport top maps to the top padding plus the largest radius. For
         * example, with a top of 10, a bottom of 210 and a viewport of 0..100, y = 25 gives 210 -
         * 25 * 200 / 100 = 160.
         */
        public float computeRawY(float valueY) {
            float top = getPaddingTop() + maxPointRadius();
            float bottom = contentBottom();
            return bottom - (valueY - currentViewport.bottom) * (bottom - top) / currentViewport.height();
        }
    }

    public ChartComputator getChartComputator() {
        return computator;
    }

    /**
     * Returns the largest point radius in pixels over all lines, or 0 when there are none. It is
     * recomputed on each call, and every point mapped through computeRawY calls it.
     */
    private float maxPointRadius() {
        float radius = 0;
        for (Line line : data.getLines()) {
            radius = Math.max(radius, line.getPointRadius() * density);
        }
        return radius;
    }

    /**
     * The pixel row of the viewport's bottom value. Example at density 2, with text size 24, no
     * padding, height 400 and a bottom axis set: 400 - (24 + 16) - 12 = 348.
     */
    private float contentBottom() {
        float bottom = getHeight() - getPaddingBottom();
        if (data.getAxisXBottom() != null) {
            bottom -= textPaint.getTextSize() + 8 * density;
        }
        return bottom - maxPointRadius();
    }

    public void setLineChartData(LineChartData data) {
        // The selection is reset because the old indices may not exist in the new lines.
        this.data = data == null ? new LineChartData() : data;
        selectedLine = -1;
        selectedPoint = -1;
        Viewport v = new Viewport();
        // The box is seeded from the first point found in any line. If no line has points, the box
        // stays at zero until the widening below.
        boolean first = true;
        for (Line line : this.data.getLines()) {
            for (PointValue p : line.getValues()) {
                if (first) {
                    v.left = v.right = p.getX();
                    v.top = v.bottom = p.getY();
                    first = false;
                }
                v.left = Math.min(v.left, p.getX());
                v.right = Math.max(v.right, p.getX());
                v.bottom = Math.min(v.bottom, p.getY());
                v.top = Math.max(v.top, p.getY());
            }
        }
        // When all points share one x or one y, width or height would be zero, and the computator
        // would divide by it, so the box is widened by one unit. With no points at all this gives
        // 0..1 on both axes.
        if (v.width() == 0) {
            v.right = v.left + 1;
        }
        if (v.height() == 0) {
            v.top = v.bottom + 1;
        }
        maximumViewport = v;
        // A separate copy, so a later setCurrentViewport never alters maximumViewport.
        currentViewport = new Viewport(v);
        invalidate();
    }

    public Viewport getMaximumViewport() {
        // Hands out a copy so callers cannot change the stored viewport.
        return new Viewport(maximumViewport);
    }

    public void setMaximumViewport(Viewport viewport) {
        maximumViewport = new Viewport(viewport);
    }

    public void setCurrentViewport(Viewport viewport) {
        // The argument is copied, so the caller may reuse its object. A viewport of zero width or
        // height makes onDraw draw nothing.
        currentViewport = new Viewport(viewport);
        invalidate();
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * This chart has no zoom gesture, so there is nothing to switch.
     */
    public void setZoomEnabled(boolean zoomEnabled) {
    }

    /**
     * When enabled, the chart leaves drags to its scrolling container instead of claiming them.
     */
    public void setContainerScrollEnabled(boolean enabled, ContainerScrollType type) {
        // The scroll type is not stored; only the flag is read, in onTouchEvent.
        containerScrollEnabled = enabled;
    }

    public void setValueSelectionEnabled(boolean valueSelectionEnabled) {
        this.valueSelectionEnabled = valueSelectionEnabled;
    }

    public void setOnValueTouchListener(LineChartOnValueSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Guards the divisions by viewport width and height in ChartComputator.
        if (currentViewport.width() == 0 || currentViewport.height() == 0) {
            return;
        }
        // Computed once per frame and used as the bottom edge of every line's fill.
        float bottom = contentBottom();
        for (int l = 0; l < data.getLines().size(); l++) {
            Line line = data.getLines().get(l);
            if (line.getValues().isEmpty()) {
                continue;
            }
            Path path = new Path();
            float firstX = 0, prevX = 0, prevY = 0;
            for (int i = 0; i < line.getValues().size(); i++) {
                PointValue p = line.getValues().get(i);
                float x = computator.computeRawX(p.getX());
                float y = computator.computeRawY(p.getY());
                if (i == 0) {
                    path.moveTo(x, y);
                    firstX = x;
                } else if (line.isCubic()) {
                    // Both control points sit at the midpoint x, the first at the previous y and
                    // the second at the new y, so the curve leaves and enters each point
                    // horizontally. From (0, 100) to (40, 20) the control points are (20, 100) and
                    // (20, 20).
                    float midX = (prevX + x) / 2;
                    path.cubicTo(midX, prevY, midX, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
                prevX = x;
                prevY = y;
            }
            // The fill copies the line path and closes it straight down to contentBottom under the
            // last point and back under the first. This is done before stroking, so the line is
            // drawn over its area.
            if (line.isFilled()) {
                Path area = new Path(path);
                area.lineTo(prevX, bottom);
                area.lineTo(firstX, bottom);
                area.close();
                // Replaces the line colour's alpha byte with areaTransparency. For example,
                // Color.BLUE (0xFF0000FF) with 64 gives 0x400000FF.
                int alphaColor = (line.getAreaTransparency() << 24) | (line.getColor() & 0xffffff);
                if (line.hasGradientToTransparent()) {
                    // The gradient runs vertically from the pixel row of the viewport top to
                    // contentBottom, fading to the same RGB with zero alpha. CLAMP holds the end
                    // colours beyond that range.
                    areaPaint.setShader(new LinearGradient(0, computator.computeRawY(currentViewport.top), 0, bottom,
                            alphaColor, line.getColor() & 0xffffff, Shader.TileMode.CLAMP));
                } else {
                    // The paint is shared by all lines, so a gradient left by an earlier line must
                    // be cleared, or it would override this colour.
                    areaPaint.setShader(null);
                    areaPaint.setColor(alphaColor);
                }
                canvas.drawPath(area, areaPaint);
            }
            linePaint.setColor(line.getColor());
            linePaint.setStrokeWidth(line.getStrokeWidth() * density);
            canvas.drawPath(path, linePaint);
            pointPaint.setColor(line.getPointColor());
            // Dots are drawn after the stroke so they cover it. Their radius uses density directly
            // rather than the clipping inset.
            for (int i = 0; i < line.getValues().size(); i++) {
                PointValue p = line.getValues().get(i);
                float x = computator.computeRawX(p.getX());
                float y = computator.computeRawY(p.getY());
                float radius = line.getPointRadius() * density;
                canvas.drawCircle(x, y, l == selectedLine && i == selectedPoint ? radius * 1.5f : radius, pointPaint);
                if (line.hasLabels()) {
                    // The label's baseline sits 4 dp above the top of the dot. String.valueOf on a
                    // float prints a whole value as, for example, 25.0.
                    canvas.drawText(String.valueOf(p.getY()), x, y - radius - 4 * density, textPaint);
                }
            }
        }
        if (data.getAxisXBottom() != null) {
            // All axis labels share one baseline, raised by the text descent so that descenders
            // stay above the bottom padding, inside the band that contentBottom reserved. Centre
            // alignment puts each label under its value's x.
            float baseline = getHeight() - getPaddingBottom() - textPaint.descent();
            for (AxisValue value : data.getAxisXBottom().getValues()) {
                if (value.getLabel() != null) {
                    canvas.drawText(value.getLabel(), computator.computeRawX(value.getValue()), baseline, textPaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interactive) {
            return false;
        }
        // Returning true for ACTION_DOWN is what makes the view receive the rest of the gesture.
        // Later events are then consumed without any effect.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Keeps the parent chain from intercepting the rest of this gesture. When container
            // scrolling is enabled this is skipped, so the parent may take the drag.
            if (!containerScrollEnabled && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (valueSelectionEnabled) {
                selectAt(event.getX(), event.getY());
            }
        }
        return true;
    }

    /**
     * Searches every point of every line for the one nearest the touch. At density 2 the hit
     * radius is the larger of 48 px and the dot radius, so a tap 30 px from one point and 20 px
     * from another selects the second. Because the comparison is strict, a tie keeps the earlier
     * line and point.
     */
    private void selectAt(float touchX, float touchY) {
        float best = Float.MAX_VALUE;
        int bestLine = -1, bestPoint = -1;
        for (int l = 0; l < data.getLines().size(); l++) {
            Line line = data.getLines().get(l);
            for (int i = 0; i < line.getValues().size(); i++) {
                PointValue p = line.getValues().get(i);
                float distance = (float) Math.hypot(computator.computeRawX(p.getX()) - touchX,
                        computator.computeRawY(p.getY()) - touchY);
                if (distance <= Math.max(24 * density, line.getPointRadius() * density) && distance < best) {
                    best = distance;
                    bestLine = l;
                    bestPoint = i;
                }
            }
        }
        // A hit replaces the selection and reports it, even if it is the point already selected. A
        // miss clears only an existing selection, so repeated misses report nothing.
        if (bestLine >= 0) {
            selectedLine = bestLine;
            selectedPoint = bestPoint;
            if (listener != null) {
                listener.onValueSelected(bestLine, bestPoint, data.getLines().get(bestLine).getValues().get(bestPoint));
            }
        } else if (selectedLine >= 0) {
            selectedLine = -1;
            selectedPoint = -1;
            if (listener != null) {
                listener.onValueDeselected();
            }
        }
        // Redraws in every case so that the enlarged dot follows the selection.
        invalidate();
    }
}
