/*
 * Center-crops a bitmap to the requested size, then rounds its corners by a radius in pixels,
 * taking bitmaps from Glide's pool for both steps. equals, hashCode and the disk cache key all
 * come from ID and radius, so Glide reuses cached results for any instance with the same radius.
 */
package com.sellatia.fakao.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Glide transformation that center-crops the image to the view and rounds its corners by a
 * radius in pixels.
 */
public class CornerTransform extends BitmapTransformation {
    private static final String ID = "com.sellatia.fakao.image.CornerTransform";
    private final int radius;

    public CornerTransform(Context context, int radius) {
        this(radius);
    }

    CornerTransform(int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Cropping first means the corners are rounded at the final output size instead of being
        // cut off by a later crop.
        Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        return TransformationUtils.roundedCorners(pool, cropped, radius);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CornerTransform && ((CornerTransform) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + radius;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes());
        // The radius adds four big-endian bytes after ID; for example, a radius of 8 adds 00 00 00
        // 08.
        messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
    }
}
