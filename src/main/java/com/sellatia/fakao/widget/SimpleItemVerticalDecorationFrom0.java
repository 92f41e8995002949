package com.sellatia.fakao.widget;

import android.content.Context;

/**
 * The same divider for a list without a header, so the first row gets one too.
 */
public class SimpleItemVerticalDecorationFrom0 extends SimpleItemVerticalDecoration {

    public SimpleItemVerticalDecorationFrom0(Context context, int orientation, int leftDp, int rightDp) {
        super(context, orientation, leftDp, rightDp, 0);
    }
}
