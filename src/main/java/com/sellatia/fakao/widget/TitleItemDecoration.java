/*
 * Finds letter groups by comparing each row's first letter with the previous row's in data, which
 * must follow the adapter's order. getItemOffsets reserves titleHeight above each group's first
 * row, and onDraw paints the header into that gap. When draw colour is on, onDrawOver adds a
 * pinned header on top. drawTitle does the painting for both.
 */
package com.sellatia.fakao.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.IMUser;

import java.util.List;

/**
 * Draws a first-letter header above the first row of each letter group of a contact list. With
 * draw colour on (the list scrolled under a collapsed bar) the headers get a grey band and the
 * current group's header stays pinned at the top.
 */
public class TitleItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Held by reference, so later changes to the list show up on the next layout; adapter
     * positions index it directly.
     */
    private final List<IMUser> data;
    private final Paint bgPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int titleHeight;
    private final int textLeft;
    private boolean shouldDrawColor;

    public TitleItemDecoration(Context context, List<IMUser> data) {
        this.data = data;
        float density = context.getResources().getDisplayMetrics().density;
        // Header height is 28 dp and text inset is 15 dp, for example 84 and 45 px at density 3.
        // The text size uses scaledDensity, so it follows the user's font scale.
        titleHeight = (int) (28 * density);
        textLeft = (int) (15 * density);
        bgPaint.setColor(ContextCompat.getColor(context, R.color.w_title_bg));
        textPaint.setColor(ContextCompat.getColor(context, R.color.w_title_text));
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * The flag is read on every draw pass, so a change shows on the list's next redraw.
     */
    public void setShouldDarwColor(boolean shouldDrawColor) {
        this.shouldDrawColor = shouldDrawColor;
    }

    private boolean isGroupStart(int position) {
        // Position 0 always starts a group, and any other row starts one when its letter differs
        // from the row above. Letters A, A, B give group starts at 0 and 2.
        return position == 0 || !data.get(position).getFirstLetter().equals(data.get(position - 1).getFirstLetter());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Positions outside data, such as -1 for a view being removed, get no gap.
        if (position >= 0 && position < data.size() && isGroupStart(position)) {
            outRect.set(0, titleHeight, 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position >= 0 && position < data.size() && isGroupStart(position)) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The header sits directly above the child's top margin, filling the gap reserved
                // in getItemOffsets.
                int bottom = child.getTop() - params.topMargin;
                drawTitle(c, parent, bottom - titleHeight, bottom, data.get(position).getFirstLetter());
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (!shouldDrawColor || !(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        // The pinned header shows the group of the first visible row.
        int position = ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();
        if (position < 0 || position >= data.size()) {
            return;
        }
        int top = parent.getPaddingTop();
        // The pinned header is pushed up by the next group's header as that one arrives.
        RecyclerView.ViewHolder holder = parent.findViewHolderForLayoutPosition(position);
        if (holder != null && position + 1 < data.size() && isGroupStart(position + 1)
                && holder.itemView.getBottom() < top + titleHeight) {
            // Example: titleHeight is 84 and top padding is 0. If the first visible row's bottom
            // is at 50 and the next row starts a group, top becomes 50 - 84 = -34. The header's
            // bottom then tracks the row's bottom and slides out as the new group's header
            // arrives.
            top = holder.itemView.getBottom() - titleHeight;
        }
        drawTitle(c, parent, top, top + titleHeight, data.get(position).getFirstLetter());
    }

    private void drawTitle(Canvas c, RecyclerView parent, int top, int bottom, String letter) {
        // Without draw colour only the letter is drawn, over whatever lies beneath.
        if (shouldDrawColor) {
            c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), bottom, bgPaint);
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Centres the text vertically. Ascent is negative and descent positive, so for top 0,
        // bottom 84, ascent -40 and descent 10, the baseline is 42 + 15 = 57.
        float baseline = (top + bottom) / 2f - (fm.ascent + fm.descent) / 2f;
        c.drawText(letter, parent.getPaddingLeft() + textLeft, baseline, textPaint);
    }
}
