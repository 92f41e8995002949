/*
 * Converts dp to whole pixels by display density, rounding to the nearest pixel: 3 dp at density
 * 1.5 gives (int)(4.5 + 0.5) = 5.
 */
package com.sellatia.fakao.widget.calendarv2;

import android.content.Context;

public class Utils {

    public static int dpi2px(Context context, float dpi) {
        return (int) (dpi * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
