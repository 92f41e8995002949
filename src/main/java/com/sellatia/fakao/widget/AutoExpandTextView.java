/*
 * Provides a TextView that ellipsizes at the end and toggles two external views, one that expands
 * the text and one that collapses it again. Before each draw, while not expanded, it checks
 * whether the last laid-out line is ellipsized and shows the expand view only in that case.
 * Expanding lifts the line limit and stops that check through isUsed. Collapsing restores the line
 * count recorded at expansion and resumes the check. The ellipsis only appears if a line limit is
 * set elsewhere, for example in XML; without one the expand view is never shown.
 */
package com.sellatia.fakao.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

public class AutoExpandTextView extends AppCompatTextView {
    private View expandView;
    private View hideView;

    /**
     * True while the text is expanded. The pre-draw check is skipped in that state.
     */
    private boolean isUsed = false;
    /**
     * Line count captured just before expansion, used by hideExpandText to restore the collapsed
     * height.
     */
    private int lines;

    public AutoExpandTextView(Context context) {
        super(context);
        init();
    }

    public AutoExpandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoExpandTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init(){
        setEllipsize(TextUtils.TruncateAt.END);

        final ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!isUsed){
                    weatherShowExpandView();
                }
                // Returning true lets every draw continue. The listener only adjusts the
                // visibility of the external views.
                return true;
            }
        });
    }

    public boolean getUsed(){
        return isUsed;
    }

    public void weatherShowExpandView(){
        Layout layout = getLayout();
        if (layout != null){
            int lines = layout.getLineCount();
            if (lines>0){
                // A non-zero ellipsis count on the last line means text was cut off, so the expand
                // control is offered. In both branches the collapse control stays hidden.
                if (layout.getEllipsisCount(lines - 1) > 0){
                    if (expandView != null)
                        expandView.setVisibility(View.VISIBLE);
                    if (hideView != null)
                        hideView.setVisibility(View.GONE);
                }else {
                    if (expandView != null)
                        expandView.setVisibility(View.GONE);
                    if (hideView != null)
                        hideView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void showExpandText(){
        // Must be read before the limit is lifted, because afterwards getLineCount reflects the
        // full text.
        lines = getLineCount();
        // Integer.MAX_VALUE effectively removes the line limit, so all of the text is shown.
        setMaxLines(Integer.MAX_VALUE);
        if (expandView != null)
            expandView.setVisibility(View.GONE);
        if (hideView != null)
            hideView.setVisibility(View.VISIBLE);
        isUsed = true;
    }

    public void hideExpandText(){
        setLines(lines);
        isUsed = false;
    }

    public View getExpandView() {
        return expandView;
    }

    /**
     * The view passed in must not be null, because a click listener is attached to it immediately.
     * The same applies to setHideView.
     */
    public void setExpandView(View expandView) {
        this.expandView = expandView;
        this.expandView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showExpandText();
            }
        });
    }

    public View getHideView() {
        return hideView;
    }

    public void setHideView(View hideView) {
        this.hideView = hideView;
        this.hideView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideExpandText();
            }
        });
    }
}
