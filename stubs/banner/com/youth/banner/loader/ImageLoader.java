// Stand-in for com.youth.banner 1.x ImageLoader: the app's class that puts one banner image (a URL, file or resource) into an ImageView.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
