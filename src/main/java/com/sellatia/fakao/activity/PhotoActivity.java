/*
 * Shows one image, given as a local path or URL, full screen in a PhotoView loaded through Glide.
 * The Activity overload starts it for a result under DELETE_PHOTO and can add a delete button.
 * Pressing that button returns RESULT_OK with the launching intent. The back button or a tap on
 * the image just finishes with no result set.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;
import com.itheima.library.PhotoView;
import com.sellatia.fakao.R;
import com.sellatia.fakao.widget.TitleView;

public class PhotoActivity extends BaseActivity {
    /**
     * Request code for startActivityForResult; callers match it in onActivityResult to learn that
     * the shown photo was deleted.
     */
    public static final int DELETE_PHOTO = 3210;
    private PhotoView photoView;
    TitleView titleView;
    /**
     * Holds the image path or URL string from the "image" extra, not a decoded bitmap.
     */
    public String bitmap;
    //image可为local的地址，也可以是网络地址
    public static void startInstanceActivity(Activity activity, String image, boolean canDelete) {
        Intent intent = new Intent();
        intent.putExtra("image", image);
        intent.putExtra("canDelete", canDelete);
        intent.setClass(activity, PhotoActivity.class);
        activity.startActivityForResult(intent, DELETE_PHOTO);
    }

    /**
     * Starts without a result and without a "canDelete" extra, so onCreate reads false and no
     * delete button appears.
     */
    public static void startInstanceActivity(Context context, String image) {
        Intent intent = new Intent();
        intent.putExtra("image", image);
        intent.setClass(context, PhotoActivity.class);
        context.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        Intent intent=getIntent();
        bitmap=intent.getStringExtra("image");
        boolean canDelete=intent.getBooleanExtra("canDelete",false);

        photoView=findViewById(R.id.img);
        titleView = findViewById(R.id.title_view);
        titleView.setTitle("图片");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (canDelete) {
            titleView.setRight1(R.drawable.delete_dark, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends back the launching intent unchanged, so its "image" extra tells the
                    // caller which photo to remove.
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            });
        }
        Glide.with(getContext())
                .load(bitmap)
                .into(photoView);
        photoView.enable();
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
