/*
 * Shows study plan cards in a RecyclerView, each with a name, an hour-formatted study time and a
 * status icon, and turns a tap on a card into a course lookup. The tap cancels any lookup still
 * running, shows the progress dialog, posts the user id and the card's course id as JSON, and on a
 * good reply opens the course detail screen for the first course returned, if the user's
 * membership allows it. The click listeners and their callbacks share one pending call, the card
 * list, the dialog and the context taken from the first parent view.
 */
package com.sellatia.fakao.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.CourseDetailActivity;
import com.sellatia.fakao.entry.Course;
import com.sellatia.fakao.entry.PlanCard;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlanCardAdapter extends RecyclerView.Adapter<PlanCardAdapter.ViewHolder> {

    String TAG="PlanCardAdapter";
    private List<PlanCard> planCardList;
    Context context;
    /**
     * Set through setCanJumpTDetail; when false, taps still run the request and the membership
     * toasts but never start the detail screen.
     */
    private boolean canJumpTDetail = true; //是否允许跳转详情页面
    Dialog remindDialog;
    //获取课程信息请求
    Call<BaseResponse> getCourse;

    /**
     * The context is not taken here; it stays null until the first onCreateViewHolder call. The
     * dialog may be null, and every use of it checks for that.
     */
    public PlanCardAdapter(List<PlanCard> planCardList,Dialog remindDialog) {
        this.planCardList = planCardList;
        this.remindDialog=remindDialog;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        View root;
        TextView name;
        TextView time;
        TextView time2;
        ImageView rightIc;

        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            name = itemView.findViewById(R.id.name);
            time = itemView.findViewById(R.id.time);
            time2 = itemView.findViewById(R.id.time2);
            rightIc = itemView.findViewById(R.id.right_icon);
        }
    }

    @Override
    public PlanCardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is captured once from the first parent and kept for inflating and for
        // launching the detail screen.
        if (context == null) {
            context = parent.getContext();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.item_plan_card, parent, false);
        return new ViewHolder(view);
    }

    public void setCanJumpTDetail(boolean canJumpTDetail) {
        this.canJumpTDetail = canJumpTDetail;
    }

    @Override
    public void onBindViewHolder(final PlanCardAdapter.ViewHolder holder, int position) {
        final PlanCard pcb = planCardList.get(position); //当前位置的data
        holder.name.setText(pcb.getName());
        // Bold is set on every bind because holders are recycled and status 1 switches the
        // typeface to normal.
        holder.name.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // The study time is shown as an hour, e.g. 9 becomes "9:00"; both text views get the same
        // text, and the status decides which one is visible.
        holder.time.setText(String.format("%s:00", pcb.getStudyTime()));
        holder.time2.setText(String.format("%s:00", pcb.getStudyTime()));
        if (pcb.getStatus() == 1) {
            holder.time.setVisibility(View.GONE);
            holder.time2.setVisibility(View.VISIBLE);
            holder.rightIc.setImageResource(R.drawable.card_time_ic_yixuexi); //右侧图标
            holder.name.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        } else if (pcb.getStatus() == 3) { //已完成
            holder.time.setVisibility(View.VISIBLE);
            holder.time2.setVisibility(View.GONE);
            holder.rightIc.setImageResource(R.drawable.yiwancheng_ic);
        } else if (pcb.getStatus() == 2) {
            holder.time.setVisibility(View.VISIBLE);
            holder.time2.setVisibility(View.GONE);
            holder.rightIc.setImageResource(R.drawable.buwan_ic);
        } else if (pcb.getStatus() == 4) {
            holder.time.setVisibility(View.VISIBLE);
            holder.time2.setVisibility(View.GONE);
            holder.rightIc.setImageResource(R.drawable.chaochu_ic);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            //跳转到课程详情页面
            @Override
            public void onClick(View v) {

                // Only one lookup runs at a time: a tap on any card cancels the previous call,
                // whose onFailure then returns early.
                if (getCourse != null) { //有网络请求  进行取消
                    getCourse.cancel();
                }

                //进度条显示
                if (remindDialog != null && !remindDialog.isShowing()) {
                    remindDialog.show();
                }
                // 获取课程信息
                //请求参数
                JSONObject jsonObject = new JSONObject();
                // The body sent is {"ruserId": current user id, "id": card's course id}.
                jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
                jsonObject.put("id", pcb.getCourseId()); //课程id
                //生成对象
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
                // Kept in the shared field so the next tap can cancel it.
                getCourse = RestClient.getManagerClient().getCourseById(requestBody);
                //回调
                getCourse.enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        MyLog.d(TAG, "Status Code = " + response.code());
                        //进度条消失
                        if (remindDialog != null) {
                            // The dialog is dismissed on any HTTP response before success is
                            // checked, so it never stays up after a reply.
                            remindDialog.dismiss();
                        }
                        if (response.isSuccessful()) { //接口访问成功
                            BaseResponse planResponse = response.body();
                            if (planResponse != null) {
                                // A non-zero code in the body is a service-level failure handled
                                // by ResponseDeal; only code 0 goes on to parse data.
                                if (planResponse.getCode() != 0) { //失败
                                    ResponseDeal.dealResponse(planResponse);
                                } else {
                                    // data arrives as a JSON string; only the first element of its
                                    // "list" array is used, and an empty or absent list does
                                    // nothing.
                                    JSONObject data = JSON.parseObject(planResponse.getData());
                                    if (data != null) {
                                        JSONArray list = data.getJSONArray("list");
                                        if (list != null && list.size() > 0) {
                                            JSONObject jsonObject = list.getJSONObject(0);
                                            Course course = JSON.parseObject(jsonObject.toString(),Course.class);
                                            // Access rules: isVip 2 marks a member course. A
                                            // subjective one (isSubjective 1) needs the user's
                                            // isSubjectiveVip to be 1; any other needs the user's
                                            // isVip to be 1. Example: course isVip 2, isSubjective
                                            // 0, user isVip 0 gives the toast. Other courses open
                                            // for everyone, provided context is set and jumping is
                                            // allowed.
                                            if(course.getIsVip()==2){ //会员课程
                                                if(course.getIsSubjective()==1){//主观题课程
                                                    if(MyApplication.getMyApplication().getUserInfo().getIsSubjectiveVip()==1){ //主观题会员
                                                        if (context != null && canJumpTDetail) {
                                                            // The raw JSON object of the course is passed along
                                                            // with its type, not the parsed Course.
                                                            CourseDetailActivity.startInstanceActivity(context, list.getJSONObject(0),course.getType());
                                                        }
                                                    }else { //不是主观题会员
                                                        MyApplication.getMyApplication().toast("非VIP不能学习该课程", Toast.LENGTH_SHORT);
                                                    }
                                                }else { //普通课程
                                                    if(MyApplication.getMyApplication().getUserInfo().getIsVip()==1){ //普通课程会员
                                                        if (context != null && canJumpTDetail) {
                                                            CourseDetailActivity.startInstanceActivity(context, list.getJSONObject(0),course.getType());
                                                        }
                                                    }else { //不是普通课程会员
                                                        MyApplication.getMyApplication().toast("非VIP不能学习该课程", Toast.LENGTH_SHORT);
                                                    }
                                                }
                                            }else {  //不是会员课程 都可以访问
                                                if (context != null && canJumpTDetail) {
                                                    CourseDetailActivity.startInstanceActivity(context, list.getJSONObject(0),course.getType());
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                MyLog.d(TAG, "getPlan result == null");
                            }
                        } else { //接口访问失败
                            // Non-2xx status codes are reported under the "getPlan" label.
                            ResponseDeal.dealHttpResponse("getPlan", response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        // A cancelled call is not a real failure: the list is kept, the dialog
                        // stays for the newer request, and no toast is shown.
                        if (call.isCanceled()) {
                            return;
                        }
                        // A network failure empties the card list, and the adapter is told.
                        planCardList.clear();
                        notifyDataSetChanged();
                        MyLog.e(TAG, "onFailure");
                        t.printStackTrace();
                        if (remindDialog != null) {
                            remindDialog.dismiss();
                        }
                        MyApplication.getMyApplication().toastNetFailure();
                    }
                });
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public int getItemCount() {
        // Follows the shared list, so after a network failure clears it the count drops to 0.
        return planCardList.size();
    }
}
