/*
 * Extends ScrollView only to forward the new vertical offset to one optional listener, set with
 * setOnScrollListener, after every scroll change.
 */
package com.sellatia.fakao.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each new vertical scroll position to a listener.
 */
public class HoveringScrollview extends ScrollView {
    private OnCustomserScrollListener onScrollListener;

    public interface OnCustomserScrollListener {
        void onMyScroll(int y);
    }

    public HoveringScrollview(Context context) {
        super(context);
    }

    public HoveringScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnCustomserScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            // t is the new top scroll position in pixels; the horizontal and old values are not
            // passed on. This runs after super, so the scroll is already applied.
            onScrollListener.onMyScroll(t);
        }
    }
}
