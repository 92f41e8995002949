/*
 * Lays out a grid of one to many image URLs, loading each with Glide into rounded, centre-cropped
 * cells. The constructor fixes the column count and, for two or four images, the grid's width.
 * getView then sizes each cell to match those columns, so both rely on the same width formula.
 */
package com.sellatia.fakao.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.util.DeviceUtil;

public class Img9Adapter extends BaseAdapter {

    Context context;
    String[] img;

    public Img9Adapter(Context context, String[] img,GridView gv)
    {
        this.context = context;
        this.img = img;
        // Columns: 1 image gives 1, 2 or 4 give 2 (a square-ish block), any other count including
        // 0 gives 3.
        if(this.getCount()==1){
            gv.setNumColumns(1);
        }else if(this.getCount()==2||this.getCount()==4){
            gv.setNumColumns(2);
        }else {
            gv.setNumColumns(3);
        }
        // The grid is narrowed to two cells and one gap. Example: 1080 px screen at 3 px per dp:
        // gv_width 1080-90=990, img_width (990-21)/3=323, width 323*2+21=667.
        if(this.getCount()==2||this.getCount()==4){
            ViewGroup.LayoutParams params = gv.getLayoutParams();
            int gv_width=DeviceUtil.getScreenWidth(context)-DeviceUtil.dp2px(context,30);
            int img_width=(gv_width-DeviceUtil.dp2px(context,7))/3;
            params.width=img_width*2+DeviceUtil.dp2px(context,7);
            gv.setLayoutParams(params);
        }
    }

    @Override
    public int getCount() {
        return img.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv = new ImageView(context);
        //设置图片的缩放方式
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int vm_width=DeviceUtil.getScreenWidth(context)-DeviceUtil.dp2px(context,30);
        // A single image spans the full width at 16:9, e.g. 990 by 990*9/16=556 after integer
        // division; otherwise each cell is a square one third of the width.
        if(this.getCount()==1){
            iv.setLayoutParams(new AbsListView.LayoutParams(vm_width, vm_width*9/16));
        }else {
            int width=(vm_width-DeviceUtil.dp2px(context,7))/3;
            iv.setLayoutParams(new AbsListView.LayoutParams(width, width));
        }
        Glide.with(context)
                .asBitmap()
                .load(img[position])
                .apply(GlideOption.getRoundOpt(5))
                .into(iv);
        return iv;
    }
}
