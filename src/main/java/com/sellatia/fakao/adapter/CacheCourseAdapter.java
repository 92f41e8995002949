/*
 * Shows cached courses in a RecyclerView, one card per course with cover, name, teacher and a
 * cache summary line. setCourseList copies the incoming JSON entries into the adapter's own array,
 * keeping only those that convert to a Course, and onBindViewHolder reads both the converted
 * Course and the raw JSON object for the same position. A tap opens CacheCardActivity with that
 * raw object when the user is logged in, otherwise a login dialog.
 */
package com.sellatia.fakao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.CacheCardActivity;
import com.sellatia.fakao.entry.Course;
import com.sellatia.fakao.image.CornerTransform;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.widget.calendarv2.Utils;

public class CacheCourseAdapter extends RecyclerView.Adapter<CacheCourseAdapter.ViewHolder> {

    /**
     * Owned by the adapter and refilled in place by setCourseList, so the caller's array is never
     * kept.
     */
    private JSONArray courseList = new JSONArray();
    private Context context;
    public CacheCourseAdapter(Context context){
        this.context = context;
    }

    public void setCourseList(JSONArray courseList) {
        // Each call replaces the previous contents; null or empty input leaves the list empty and
        // still refreshes the view.
        this.courseList.clear();
        //过滤错误数据
        if(courseList != null && courseList.size() > 0){
            for(int i = 0; i < courseList.size(); i++){
                Course course = JSON.toJavaObject(courseList.getJSONObject(i), Course.class);
                if(course != null){
                    // The raw JSON entry is kept rather than the Course, because cardNum and
                    // fileSize are read from it during binding.
                    this.courseList.add(courseList.get(i));
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.cache_list_course_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Course course = JSON.toJavaObject(courseList.getJSONObject(position), Course.class);
        RequestOptions cover = RequestOptions
                .placeholderOf(R.drawable.shape_course_cover_holder)
                .error(R.drawable.shape_course_cover_holder)
                .transform(new CornerTransform(context, Utils.dpi2px(context, 5)));

        Glide.with(context)
                .load(course.getCover())
                .apply(cover)
                .into(holder.cover);
        holder.courseName.setText(course.getName());
        if(TextUtils.isEmpty(course.getTeacher())){
            holder.teacherName.setVisibility(View.GONE);
        }else{
            holder.teacherName.setVisibility(View.VISIBLE);
            holder.teacherName.setText(course.getTeacher());
        }
        // The summary comes from the raw JSON keys, not from Course; a missing or empty cardNum
        // hides the line.
        if(TextUtils.isEmpty(courseList.getJSONObject(position).getString("cardNum"))){
            holder.cardNum.setVisibility(View.GONE);
        }else{
            holder.cardNum.setVisibility(View.VISIBLE);
            holder.cardNum.setText(String.format("已缓存：%s   缓存大小：%s", courseList.getJSONObject(position).getString("cardNum"), courseList.getJSONObject(position).getString("fileSize")));
        }


        // Only the final row shows the blank spacer, e.g. with 3 courses only position 2.
        if(position == courseList.size() - 1){
            holder.blank.setVisibility(View.VISIBLE);
        }else{
            holder.blank.setVisibility(View.GONE);
        }

        // The position is captured at bind time and used to pass that row's raw JSON object on.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(MyApplication.getMyApplication().checkIsLogin()){
                    CacheCardActivity.startInstanceActivity(context,courseList.getJSONObject(position));
                }else {
                    DialogUtil.showNoLoginDialog(context);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return courseList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView cover;
        TextView courseName;
        TextView teacherName;
        TextView cardNum;
        View blank;
        public ViewHolder(View itemView) {
            super(itemView);

            cover = itemView.findViewById(R.id.cover);
            courseName = itemView.findViewById(R.id.course_name);
            teacherName = itemView.findViewById(R.id.teacher_name);
            // The cardNum field is bound to the layout's learn_num view.
            cardNum = itemView.findViewById(R.id.learn_num);
            blank = itemView.findViewById(R.id.blank);
        }
    }
}
