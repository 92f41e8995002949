package com.sellatia.fakao.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.PopupWindow;

import com.sellatia.fakao.R;

/**
 * The small downward triangle under a chat message's long-press menu, pointing at the touch.
 * 10dp wide and 10dp high, in the colour of that menu; the caller places its top-left corner.
 */
public class TrianglePop extends PopupWindow {

    public TrianglePop(Context context) {
        super(context);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.night_bg_forward));
        View triangle = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                Path path = new Path();
                path.moveTo(0, 0);
                path.lineTo(getWidth(), 0);
                path.lineTo(getWidth() / 2f, getHeight());
                path.close();
                canvas.drawPath(path, paint);
            }
        };
        int size = (int) (10 * context.getResources().getDisplayMetrics().density);
        setContentView(triangle);
        setWidth(size);
        setHeight(size);
        setTouchable(false);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }
}
