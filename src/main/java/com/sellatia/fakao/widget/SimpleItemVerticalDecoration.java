/*
 * Reserves one pixel below each qualifying row in getItemOffsets and paints that pixel in onDraw.
 * Both use the same hasDivider test, so the space and the line always agree. The public
 * constructor skips row 0, while the package constructor lets SimpleItemVerticalDecorationFrom0
 * start at 0.
 */
package com.sellatia.fakao.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.sellatia.fakao.R;

/**
 * One-pixel divider between the rows of a vertical list, inset by leftDp and rightDp. Rows before
 * startPosition (here the list's header row at 0) get no divider, nor does the last row.
 */
public class SimpleItemVerticalDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int orientation;
    private final int left;
    private final int right;
    private final int startPosition;

    public SimpleItemVerticalDecoration(Context context, int orientation, int leftDp, int rightDp) {
        this(context, orientation, leftDp, rightDp, 1);
    }

    SimpleItemVerticalDecoration(Context context, int orientation, int leftDp, int rightDp, int startPosition) {
        float density = context.getResources().getDisplayMetrics().density;
        this.orientation = orientation;
        // Converts dp to pixels rounded to nearest: 15 dp at density 1.5 gives 22.5 + 0.5 = 23 px.
        this.left = (int) (leftDp * density + 0.5f);
        this.right = (int) (rightDp * density + 0.5f);
        this.startPosition = startPosition;
        paint.setColor(ContextCompat.getColor(context, R.color.w_divider));
    }

    private boolean hasDivider(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        // Only vertical lists qualify. With 5 items and startPosition 1, rows 1, 2 and 3 get a
        // divider: row 0 comes before the start and row 4 is last. A view with no adapter position
        // returns -1 and gets no divider.
        return orientation == LinearLayout.VERTICAL && position >= startPosition
                && position < parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDivider(view, parent) ? 1 : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(child, parent)) {
                int top = child.getBottom();
                // The line fills the reserved pixel just under the child, inset from the parent's
                // padding by the converted left and right margins.
                c.drawRect(parent.getPaddingLeft() + left, top,
                        parent.getWidth() - parent.getPaddingRight() - right, top + 1, paint);
            }
        }
    }
}
