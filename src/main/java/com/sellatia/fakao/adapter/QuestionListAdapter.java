/*
 * Lists questions held in a fastjson array, one row per object, showing the question's content,
 * its creation time and a badge for whether it was answered and whether it has a follow-up. The
 * array is kept by reference: setQuestionData swaps in a new array, while addQuestionData appends
 * into the current one, which is the same object the caller passed in earlier.
 */
package com.sellatia.fakao.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.R;
import com.sellatia.fakao.util.DateUtil;

import java.util.Date;

public class QuestionListAdapter extends BaseAdapter {

    private JSONArray data = new JSONArray();

    private Context context;

    public QuestionListAdapter(JSONArray data, Context context) {
        this.context = context;
        this.data = data;
    }

    public void setQuestionData(JSONArray data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Appends into the array currently held, so the array the caller passed to the constructor or
     * setQuestionData grows as well.
     */
    public void addQuestionData(JSONArray data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return data.getJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View contentView;
        ViewHolder holder;
        if(convertView == null){
            contentView = View.inflate(context, R.layout.question_list_item_layout, null);
            holder = new ViewHolder(contentView);
            contentView.setTag(holder);
        }else{
            contentView = convertView;
            holder = (ViewHolder) contentView.getTag();
        }
        JSONObject temp = data.getJSONObject(position);

        int status = temp.getIntValue("status");
        // Status 3 or 4 counts as answered and every other status as unanswered; both branches set
        // the color, background and text because rows are recycled.
        if (status == 3 || status == 4) {
            //问题有解答
            holder.requestionIc.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.requestionIc.setBackgroundColor(ContextCompat.getColor(context, R.color.item_blue));
            holder.requestionIc.setText("已答");
        } else {
            //问题无解答
            holder.requestionIc.setTextColor(ContextCompat.getColor(context, R.color.gray999999));
            holder.requestionIc.setBackgroundResource(R.drawable.shape_gray_strick_border);
            holder.requestionIc.setText("未答");
        }

        // Status 4 or 5 prefixes the follow-up label to the badge text set above, so 4 reads 追问 ·
        // 已答 and 5 reads 追问 · 未答; this step must come after the first branch because it reuses
        // that text.
        if (status == 4 || status == 5) {
            holder.requestionIc.setText(String.format("追问 · %s", holder.requestionIc.getText()));
        }

        holder.question.setText(temp.getString("content"));
        // createTime is taken as milliseconds since the epoch, which is what the Date constructor
        // expects.
        long date = temp.getLong("createTime");
        holder.dateLabel.setText(DateUtil.getSimpleTime(new Date(date)));
        return contentView;
    }

    static class ViewHolder {
        TextView question;
        TextView dateLabel;
        TextView requestionIc;

        public ViewHolder(View v) {
            question = v.findViewById(R.id.question);
            dateLabel = v.findViewById(R.id.date_label);
            requestionIc = v.findViewById(R.id.requestion_ic);
        }
    }
}
