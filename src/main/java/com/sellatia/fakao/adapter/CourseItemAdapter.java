/*
 * Shows course cards in a RecyclerView for either the home list or the user's course list, chosen
 * by the type given to the constructor. Binding turns each JSON entry into a Course to fill the
 * cover, teacher, learner count and name, and adds a VIP image before the name on the home list. A
 * "studying" marker appears for courses in a plan unless the course needs a membership the current
 * user lacks. Clicks reach a listener only if it was registered before the rows were bound.
 */
package com.sellatia.fakao.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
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
import com.sellatia.fakao.entry.Course;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.image.CornerTransform;
import com.sellatia.fakao.widget.calendarv2.Utils;

public class CourseItemAdapter extends RecyclerView.Adapter<CourseItemAdapter.ViewHolder> {

    /**
     * Values for the constructor's type argument; only typeHome changes how rows are drawn.
     */
    public static int typeHome = 1;
    public static int typeMyCourse = 2;

    private JSONArray courseList = new JSONArray();
    private Context context;
    private int type;
    OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener){
        this.onItemClickListener = mOnItemClickListener;
    }

    public CourseItemAdapter(Context context, int type){
        this.context = context;
        this.type = type;
    }

    public void setCourseList(JSONArray courseList) {
        // The caller's array is kept by reference and null becomes an empty array, so later
        // changes to that array show up only after another notify.
        this.courseList = (courseList == null) ? new JSONArray() : courseList;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.course_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Course course = JSON.toJavaObject(courseList.getJSONObject(position), Course.class);
        RequestOptions cover = RequestOptions
                .placeholderOf(R.drawable.shape_course_cover_holder)
                .transform(new CornerTransform(context, Utils.dpi2px(context, 5)))
                .error(R.drawable.shape_course_cover_holder);

        Glide.with(context)
                .load(course.getCover())
                .apply(cover)
                .into(holder.cover);
        if(TextUtils.isEmpty(course.getTeacher())){
            holder.teacherName.setVisibility(View.GONE);
        } else {
            holder.teacherName.setVisibility(View.VISIBLE);
            holder.teacherName.setText(course.getTeacher());
        }

        // The count is shown as-is after the "学习人数: " label.
        holder.learnNum.setText("学习人数: " + String.valueOf(course.getLearnNum()));
        if(course.getIsVip() == 2 && type == typeHome){
            // The two leading placeholder characters are covered by the VIP image, so the visible
            // text becomes the icon, a space and the course name.
            SpannableString spannableString = new SpannableString("图片 " + course.getName());
            Drawable drawable = context.getResources().getDrawable(R.drawable.vip);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            // The span covers characters 0 to 2, exactly the placeholder, with the icon aligned to
            // the text baseline.
            spannableString.setSpan(span, 0, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.courseName.setText(spannableString);
        } else{
            holder.courseName.setText(course.getName());
        }
        //显示正在学习中
        holder.studying.setVisibility(View.GONE);
        // A planned course normally shows the marker, but it is hidden for a VIP course (isVip 2)
        // whose matching membership the user lacks: a subjective course (1) needs isSubjectiveVip
        // 1, and a course of kind 2 needs isVip 1. For example isVip 2, isSubjective 1 and a user
        // isSubjectiveVip of 0 hide it.
        if(course.getPlanCourseId() > 0){
            // The check relies on the application holding a UserInfo whenever a course has a plan
            // id.
            UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
            if(course.getIsVip() == 2 && course.getIsSubjective() == 1 && userInfo.getIsSubjectiveVip() != 1 ||
                    course.getIsVip() == 2 && course.getIsSubjective() == 2 && userInfo.getIsVip() != 1){
                holder.studying.setVisibility(View.GONE);
            } else {
                holder.studying.setVisibility(View.VISIBLE);
            }
        }

        // Rows bound before a listener is registered get no click handler until they are bound
        // again.
        if(onItemClickListener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onClick(position);
                }
            });
        }

        // Only the last row shows the blank spacer.
        if(position == courseList.size() - 1){
            holder.blank.setVisibility(View.VISIBLE);
        }else{
            holder.blank.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return courseList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView cover;
        TextView courseName;
        TextView teacherName;
        TextView learnNum;
        View blank, studying;
        public ViewHolder(View itemView) {
            super(itemView);

            cover = itemView.findViewById(R.id.cover);
            courseName = itemView.findViewById(R.id.course_name);
            teacherName = itemView.findViewById(R.id.teacher_name);
            learnNum = itemView.findViewById(R.id.learn_num);
            blank = itemView.findViewById(R.id.blank);
            studying = itemView.findViewById(R.id.studying);
        }
    }

    /**
     * Receives the adapter position the row had when it was bound.
     */
    public interface OnItemClickListener{
        void onClick(int position);
    }
}
