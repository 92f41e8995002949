/*
 * Fills the answer grid on the result page with one numbered cell per topic, colored as right,
 * wrong or not done. The user's answers come from the localMap given to the constructor, keyed by
 * topic id. Each answer is matched against the topic's answer by a plain trimmed string
 * comparison. Day and night mode each have their own backgrounds and text colors, read on every
 * bind.
 */
package com.sellatia.fakao.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.LocalDrawTopic;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.util.SharedPreferencesUtil;

import java.util.List;
import java.util.Map;

/**
 * 用于答题结果页面显示的答题面板
 */
public class AnswerResultAdapter extends BaseAdapter {


    private Context context;
    /**
     * This map goes from topic id to the locally saved answer. A missing entry or an empty answer
     * counts as not done.
     */
    private Map<Integer,LocalDrawTopic> localMap;
    private List<Topic> topicList;

    public AnswerResultAdapter(Context context, List<Topic> topicList, Map<Integer,
            LocalDrawTopic> localMap) {
        this.context = context;
        this.topicList = topicList;
        this.localMap = localMap;
    }

    @Override
    public int getCount() {
        return topicList.size();
    }

    @Override
    public Object getItem(int i) {
        return topicList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view;
        ViewHolder viewHolder;
        if (convertView != null) {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        } else {
            view = View.inflate(context, R.layout.answer_grid_item_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.relativeLayout = view.findViewById(R.id.content);
            viewHolder.topicNumber = view.findViewById(R.id.topic_number);
            viewHolder.note = view.findViewById(R.id.note);
            view.setTag(viewHolder);
        }
        // Cells are numbered 1-based, so position 0 shows "1".
        viewHolder.topicNumber.setText(""+(i+1));
        Topic topic = topicList.get(i);
        LocalDrawTopic localDrawTopic = localMap.get(topic.getId());
        boolean isNight = SharedPreferencesUtil.isNightMode(context);
        // The note marker is hidden for every cell on this page, whatever the local entry holds.
        viewHolder.note.setVisibility(View.INVISIBLE);

        // Each mode branch sets both the background and the text color in all three cases, so a
        // recycled cell never keeps another topic's look.
        if(isNight){
            if(localDrawTopic!=null && !TextUtils.isEmpty(localDrawTopic.getAnswer())){
                // Answers are compared after trimming only, so a difference in case or in option
                // order counts as wrong, and so does a null topic.getAnswer().
                if(topic.getAnswer()!=null&&topic.getAnswer().trim().equals(localDrawTopic.getAnswer().trim())){
                    viewHolder.topicNumber.setBackgroundResource(R.drawable.shape_answer_right_night);
                    viewHolder.topicNumber.setTextColor(Color.WHITE);
                }else {
                    viewHolder.topicNumber.setBackgroundResource(R.drawable.shape_answer_wrong_night);
                    viewHolder.topicNumber.setTextColor(ContextCompat.getColor(context, R.color.deep_red_color_night));
                }
            }else {
                // A cell counts as not done when there is no local entry or the saved answer is
                // empty.
                viewHolder.topicNumber.setBackgroundResource(R.drawable.shape_answer_undo_night);
                viewHolder.topicNumber.setTextColor(ContextCompat.getColor(context, R.color.gray666));
            }
        }else {
            if(localDrawTopic!=null && !TextUtils.isEmpty(localDrawTopic.getAnswer())){
                // This is the same trimmed comparison as the night branch: a saved " B" matches a
                // topic answer of "B ". A right answer gets white text in both modes.
                if(topic.getAnswer()!=null&&topic.getAnswer().trim().equals(localDrawTopic.getAnswer().trim())){
                    viewHolder.topicNumber.setBackgroundResource(R.drawable.shape_answer_right_day);
                    viewHolder.topicNumber.setTextColor(Color.WHITE);
                }else {
                    viewHolder.topicNumber.setBackgroundResource(R.drawable.shape_answer_wrong_day);
                    viewHolder.topicNumber.setTextColor(ContextCompat.getColor(context, R.color.dark_red_color));
                }
            }else {
                viewHolder.topicNumber.setBackgroundResource(R.drawable.shape_answer_undo_day);
                viewHolder.topicNumber.setTextColor(ContextCompat.getColor(context, R.color.gray999999));
            }
        }
        return view;
    }

    private class ViewHolder{
        RelativeLayout relativeLayout;
        TextView topicNumber;
        ImageView note;
    }
}
