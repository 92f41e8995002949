/*
 * Builds reusable Glide RequestOptions for image views. Avatars are circle-cropped with user or
 * group fallback drawables. Other images get rounded corners, a gray rounded placeholder, and
 * optionally a fixed decode size.
 */
package com.sellatia.fakao.image;

import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.sellatia.fakao.R;

public class GlideOption {

    /**
     * Circle-crops the avatar and shows the default user drawable both while loading and when
     * loading fails.
     */
    public static RequestOptions getAvatarOpt(){
        return RequestOptions.circleCropTransform()
                .placeholder(R.drawable.default_user_ic)
                .error(R.drawable.default_user_ic);

    }

    /**
     * Unlike getAvatarOpt, no placeholder is set, so no drawable is shown while loading; the
     * default user drawable appears only on error.
     */
    public static RequestOptions getAvatarOptNoHolder(){
        return RequestOptions.circleCropTransform()
                .error(R.drawable.default_user_ic);

    }

    public static RequestOptions getGroupAvatarOpt(){
        return RequestOptions.circleCropTransform()
                .placeholder(R.drawable.default_group_ic)
                .error(R.drawable.default_group_ic);

    }


    /**
     * CenterCrop runs before RoundedCorners inside the MultiTransformation, so the corners are cut
     * from the already cropped bitmap.
     */
    public static RequestOptions getRoundGrayOpt(int radius){
        RoundedCorners res = new RoundedCorners(radius);
        return RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), res))
                .placeholder(R.drawable.shape_round_gray3_solid)
                .error(R.drawable.shape_round_gray3_solid);
    }

    public static RequestOptions getRoundOpt(int radius){
        return RequestOptions.bitmapTransform(new GlideCenterRoundTransform(radius));
    }

    /**
     * override makes Glide decode at width by height pixels instead of the target view's size, and
     * the rounding transform then works on that bitmap.
     */
    public static RequestOptions getRoundGrayWithSizeOpt(int radius, int width, int height){
        GlideCenterRoundTransform res = new GlideCenterRoundTransform(radius);
        return RequestOptions.bitmapTransform(res).override(width, height)
                .placeholder(R.drawable.shape_round_gray3_solid)
                .error(R.drawable.shape_round_gray3_solid);
    }


}
