// Stand-in for com.youth.banner 1.x Transformer: the page animations a Banner can use.
package com.youth.banner;

import android.support.v4.view.ViewPager;

public class Transformer {
    /** The ViewPager's own slide, so no extra transformer. */
    public static final ViewPager.PageTransformer Default = null;
}
