package com.sellatia.fakao.image;

import android.content.res.Resources;

/**
 * Center crop with rounded corners, the radius given in dp.
 */
public class GlideCenterRoundTransform extends CornerTransform {

    public GlideCenterRoundTransform(int radiusDp) {
        super((int) (radiusDp * Resources.getSystem().getDisplayMetrics().density + 0.5f));
    }
}
