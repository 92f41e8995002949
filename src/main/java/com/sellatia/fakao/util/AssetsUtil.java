/*
 * Loads images and a sound bundled in the app's assets. The two emoji methods read
 * emoji/<name>.png, scale it uniformly by a factor taken from the requested size, and wrap it in a
 * drawable, returning null when the file cannot be read or decoded. They differ only in a 1.5×
 * larger scale and in not logging missing files. getRingStone returns a descriptor for a bundled
 * mp3, or null on failure.
 */
package com.sellatia.fakao.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AssetsUtil {


    @SuppressWarnings("deprecation")
    public static Drawable getEmoji(Context context, String emoji, float size){
        AssetManager am=context.getAssets();
        Drawable drawable=null;
        try {
            InputStream is=am.open("emoji/"+emoji+".png");
            Bitmap bitmap= BitmapFactory.decodeStream(is);
            is.close();
            if(bitmap!=null){
                // Density 160, together with null resources in the BitmapDrawable, keeps the
                // drawable's intrinsic size equal to the bitmap's pixel size, so callers get
                // exactly the scaled dimensions.
                bitmap.setDensity(160);
                int width=bitmap.getWidth();
                int height=bitmap.getHeight();
                Matrix matrix=new Matrix();
                float scaleWidth=size/width;
                matrix.postScale(scaleWidth,scaleWidth);
                Bitmap newbmp=Bitmap.createBitmap(bitmap,0,0,width,height,matrix,true);
                newbmp.setDensity(160);
                drawable=new BitmapDrawable(null,newbmp);
            }
        } catch (IOException e) {
			e.printStackTrace();
        }
        return drawable;
    }

    @SuppressWarnings("deprecation")
    public static Drawable getEmojiNoblank(Context context, String emoji, float size){
        AssetManager am=context.getAssets();
        Drawable drawable=null;
        try {
            InputStream is=am.open("emoji/"+emoji+".png");
            Bitmap bitmap= BitmapFactory.decodeStream(is);
            is.close();
            if(bitmap!=null){
                bitmap.setDensity(160);
                int width=bitmap.getWidth();
                int height=bitmap.getHeight();
                Matrix matrix=new Matrix();
                // Same as getEmoji but 1.5 times larger: a 64px-wide png with size 32 gives 0.75
                // and a 48px result.
                float scaleWidth=(size/width)*1.5f;
                matrix.postScale(scaleWidth,scaleWidth);
                Bitmap newbmp=Bitmap.createBitmap(bitmap,0,0,width,height,matrix,true);
                newbmp.setDensity(160);
                drawable=new BitmapDrawable(null,newbmp);
            }
        } catch (IOException e) {
            // A missing file for an unknown emoji name just yields null without logging; other I/O
            // errors are still printed.
            if(!(e instanceof FileNotFoundException)){
                e.printStackTrace();
            }
        }
        return drawable;
    }

    public static AssetFileDescriptor getRingStone(Context context){
        AssetFileDescriptor afd=null;
        try {
            // Returns null if the asset cannot be opened; otherwise the caller receives the
            // descriptor and is responsible for closing it.
            afd=context.getAssets().openFd("voice/ringstone.mp3");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return afd;
    }
}
