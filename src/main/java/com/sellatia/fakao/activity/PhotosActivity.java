/*
 * Pages through a list of image paths or URLs in a ViewPager, with one PhotoFragment per position,
 * starting at a given index. The list arrives in the intent and is exposed through getImgList,
 * while each fragment is built from its index alone. A save text on the title bar is visible only
 * while the current entry starts with "http". Saving fetches the file through Glide, copies it
 * into a folder under DCIM and asks the media scanner to index it.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.StateViewPagerAdapter;
import com.sellatia.fakao.fragment.PhotoFragment;
import com.sellatia.fakao.util.FileUtil;
import com.sellatia.fakao.widget.TitleView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotosActivity extends BaseActivity {
    /**
     * Built in list order, so pager position n always pairs with imgList.get(n).
     */
    List<Fragment> fragmentList;
    StateViewPagerAdapter adapter;
    ViewPager pager;
    TitleView titleView;
    //image可为local的地址，也可以是网络地址
    List<String> imgList;
    /**
     * A null or empty list only shows a toast and starts nothing. currentPosition is not
     * range-checked here, yet onCreate indexes imgList with it.
     */
    public static void startInstanceActivity(Context context, ArrayList<String> imgList, int currentPosition) {
        if (imgList==null||imgList.size()==0) {
            MyApplication.getMyApplication().toast("找不到图片，请重试", Toast.LENGTH_SHORT);
        } else {
            Intent intent = new Intent(context, PhotosActivity.class);
            intent.putStringArrayListExtra("imgList", imgList);
            intent.putExtra("currentPosition", currentPosition);
            context.startActivity(intent);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos);
        // Defaults to 0 when the extra is absent.
        int currentPosition = getIntent().getIntExtra("currentPosition", 0);
        imgList = getIntent().getStringArrayListExtra("imgList");
        pager=findViewById(R.id.pager);
        titleView = findViewById(R.id.title_view);
        titleView.setTitle("图片");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fragmentList=new ArrayList<>();
        // Each fragment gets only its index n; the URL stays in imgList.
        for (int n=0;n<imgList.size();n++){
            fragmentList.add(PhotoFragment.getFragment(n));
        }
        adapter=new StateViewPagerAdapter(getSupportFragmentManager(),fragmentList);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (!TextUtils.isEmpty(imgList.get(position)) && imgList.get(position).startsWith("http")) {
                    titleView.rightText1.setVisibility(View.VISIBLE);
                } else {
                    titleView.rightText1.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        titleView.rightText1.setText("保存");
        titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
        // The page listener reports no selection when the pager opens on item 0, which is already
        // current, so visibility is also set here for the starting entry.
        if (!TextUtils.isEmpty(imgList.get(currentPosition)) && imgList.get(currentPosition).startsWith("http")) {
            titleView.rightText1.setVisibility(View.VISIBLE);
        } else {
            titleView.rightText1.setVisibility(View.GONE);
        }
        titleView.rightText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inherited remindDialog covers the download and is dismissed in both Glide
                // callbacks.
                remindDialog.show();
                // Reads the pager's current item at click time, not the position the activity
                // opened on. asFile() hands back the fetched file itself rather than a decoded
                // image.
                Glide.with(PhotosActivity.this).asFile().load(imgList.get(pager.getCurrentItem()))
                        .into(new SimpleTarget<File>() {
                            @Override
                            public void onResourceReady(File resource, Transition<? super File> transition) {
                                remindDialog.dismiss();
                                // Saves into a "sellatia" folder under the public DCIM directory;
                                // it is created on first use.
                                File dirsFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/sellatia");
                                if (!dirsFile.exists()) {
                                    dirsFile.mkdirs();// 创建文件夹
                                }

                                // nanoTime keeps names apart across repeated saves. The extension
                                // is always .jpg, whatever format was fetched.
                                File destFile = new File(dirsFile, System.nanoTime() + ".jpg");
                                boolean success = FileUtil.copyFile(resource, destFile);
                                if (success) {
                                    // Asks the media scanner to index the new file so gallery apps
                                    // can find it.
                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)));
                                    MyApplication.getMyApplication().toast("图片已保存至" + destFile.getAbsolutePath(), 0);
                                } else {
                                    MyApplication.getMyApplication().toast("保存失败", 0);
                                }
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                remindDialog.dismiss();
                                super.onLoadFailed(errorDrawable);
                                MyApplication.getMyApplication().toast("保存失败", 0);
                            }
                        });
            }
        });
        // Runs after the listener is registered, so a move to a nonzero position also updates the
        // save text.
        pager.setCurrentItem(currentPosition);
    }


    /**
     * Returns the same list instance that the pager positions index into.
     */
    public List<String> getImgList() {
        return imgList;
    }
}
