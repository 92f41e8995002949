/*
 * Fills an answer-sheet grid with one numbered cell per topic and colors each cell by whether and
 * how that topic was answered. When the context is a PracticeActivity or ResolveActivity, the
 * answer it judges comes from that activity's map of LocalDrawTopic entries keyed by topic id.
 * With any other context it uses the topic's own yourAnswer field. Night mode is read from
 * SharedPreferencesUtil on every bind, so a mode switch shows the next time cells are drawn.
 */
package com.sellatia.fakao.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.PracticeActivity;
import com.sellatia.fakao.activity.ResolveActivity;
import com.sellatia.fakao.entry.LocalDrawTopic;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.util.TopicPropertiesUtil;

import java.util.List;

/**
 * Cells are recycled through a ViewHolder kept in the view's tag. Every path below sets both the
 * background and the note visibility, so a reused cell never keeps the previous topic's look.
 */
public class AnswerAdapter extends BaseAdapter {
    private Context context;
    private List<Topic> topicList;

    public AnswerAdapter(Context context, List<Topic> topicList) {
        this.context = context;
        this.topicList = topicList;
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
        // The position doubles as the id, so ids follow list order rather than topics.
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
        // Numbers are shown 1-based: position 0 reads "1" and position 9 reads "10".
        viewHolder.topicNumber.setText("" + (i + 1));

        Topic topic = topicList.get(i);

        // This stays null for any other kind of context, which sends the cell to the yourAnswer
        // branch below.
        LocalDrawTopic localDrawTopic = null;
        if (context instanceof PracticeActivity) {
            localDrawTopic = ((PracticeActivity) context).getLocalDrawTopicMap().get(topic.getId());
        } else if (context instanceof ResolveActivity) {
            localDrawTopic = ((ResolveActivity) context).getLocalDrawTopicMap().get(topic.getId());
        }

        boolean isNight = SharedPreferencesUtil.isNightMode(context);

        //判断有无草稿本，并设置背景颜色

        if (localDrawTopic != null && !TextUtils.isEmpty(localDrawTopic.getAnswer())) {
            // In practice mode, a saved answer only marks the cell as answered; correctness is not
            // shown here.
            if (context instanceof PracticeActivity) {
                viewHolder.topicNumber.setBackgroundResource(isNight ? R.drawable.shape_answer_item_p_night :
                        R.drawable.shape_answer_item_p);
            } else if (context instanceof ResolveActivity) {
                // In ResolveActivity, a saved answer stays neutral while
                // ResolveActivity.errorBookTimes is 0 and checkIsPosted is false for this topic.
                // Otherwise it is graded right or wrong against topic.getAnswer().
                if (TextUtils.isEmpty(localDrawTopic.getAnswer()) || (ResolveActivity.errorBookTimes == 0 && !((ResolveActivity) context).checkIsPosted(topic.getId()))) {
                    viewHolder.topicNumber.setBackgroundResource(isNight ? R.drawable.shape_answer_item_n_night :
                            R.drawable.shape_answer_item_n);
                } else if (TopicPropertiesUtil.checkAnswerIsRight(topic.getAnswer(), localDrawTopic.getAnswer())) {
                    viewHolder.topicNumber.setBackgroundResource(isNight ? R.drawable.shape_answer_item_p_night :
                            R.drawable.shape_answer_item_p);
                } else {
                    viewHolder.topicNumber.setBackgroundResource(isNight ? R.drawable.shape_answer_wrong_night :
                            R.drawable.shape_answer_wrong_day);
                }
            }
        } else {
            // With no saved local answer, the topic's own yourAnswer is graded, and an empty one
            // gives the unanswered style.
            if (!TextUtils.isEmpty(topic.yourAnswer)) {
                if (TopicPropertiesUtil.checkAnswerIsRight(topic.getAnswer(), topic.yourAnswer))
                    viewHolder.topicNumber.setBackgroundResource(isNight ? R.drawable.shape_answer_item_p_night :
                            R.drawable.shape_answer_item_p);
                else
                    viewHolder.topicNumber.setBackgroundResource(isNight ? R.drawable.shape_answer_wrong_night :
                            R.drawable.shape_answer_wrong_day);
            } else {
                viewHolder.topicNumber.setBackgroundResource(isNight ? R.drawable.shape_answer_item_n_night :
                        R.drawable.shape_answer_item_n);
            }
        }

        // The text color depends only on night mode, not on the answer state.
        viewHolder.topicNumber.setTextColor(ContextCompat.getColor(context,
                isNight ? R.color.text_color_white : R.color.text_dark));

        // The note marker shows only when the local entry's note value is exactly 2. Any other
        // value, or no entry at all, hides it while keeping its space in the layout.
        if (localDrawTopic != null && localDrawTopic.getNote() == 2) {
            viewHolder.note.setVisibility(View.VISIBLE);
        } else {
            viewHolder.note.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    private class ViewHolder {
        RelativeLayout relativeLayout;
        TextView topicNumber;
        ImageView note;
    }
}
