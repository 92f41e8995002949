/*
 * Backs an ExpandableListView of answer statistics grouped by category. Each group row is a
 * top-level TopicNumByCategory, and its children are the list stored in childMap under that
 * group's category id. Child rows show the total, the number correct and a whole-number correct
 * rate. Group rows show the category name and an arrow that expands or collapses the group through
 * the ExpandableListView passed in. Both kinds of row read night mode on every bind and recolor to
 * match.
 */
package com.sellatia.fakao.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.TopicNumByCategory;
import com.sellatia.fakao.util.SharedPreferencesUtil;

import java.util.List;
import java.util.Map;

public class AnswerNumByCategoryAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<TopicNumByCategory> groupList;
    /**
     * This map is keyed by a group's category id. Every group in groupList needs an entry here,
     * because the child methods index straight into the mapped list.
     */
    private Map<Integer, List<TopicNumByCategory>> childMap;
    /**
     * The list view is held so the group arrow can expand or collapse its own group directly.
     */
    private ExpandableListView listView;

    public AnswerNumByCategoryAdapter(Context context, List<TopicNumByCategory> groupList, Map<Integer,
            List<TopicNumByCategory>> childMap, ExpandableListView listView) {
        this.context = context;
        this.groupList = groupList;
        this.childMap = childMap;
        this.listView = listView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childMap.get(groupList.get(groupPosition).getCategoryId()).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child's category id serves as its id; hasStableIds returning true relies on ids
        // coming from categories rather than positions.
        return childMap.get(groupList.get(groupPosition).getCategoryId()).get(childPosition).getCategoryId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view;
        ChildHolder childholder;
        boolean isNight = SharedPreferencesUtil.isNightMode(context);
        if (convertView != null) {
            view = convertView;
            childholder = (ChildHolder) view.getTag();
        } else {
            // The row is inflated with the parent but not attached, so the XML layout params apply
            // while the list adds the row itself.
            view = LayoutInflater.from(context).inflate(R.layout.answer_child_topic_category, parent, false);
            childholder = new ChildHolder();
            childholder.content = view.findViewById(R.id.content);
            childholder.categoryName = view.findViewById(R.id.category_name);
            childholder.correctNum = view.findViewById(R.id.correct_num);
            childholder.correctRate = view.findViewById(R.id.correct_rate);
            childholder.totalNum = view.findViewById(R.id.total_num);
            view.setTag(childholder);
        }
        TopicNumByCategory temp = childMap.get(groupList.get(groupPosition).getCategoryId()).get(childPosition);
        childholder.categoryName.setText(temp.getCategoryContent());
        childholder.totalNum.setText(String.format("共%s题", temp.getTotalNum()));
        // The rate uses integer arithmetic on correct*100/total, so 2 correct out of 3 gives 200/3
        // = 66 and shows "正确率66%". The doubled %% in the format prints a literal percent sign.
        childholder.correctNum.setText(String.format("答对%s题", temp.getCorrectNum()));
        //设置正确率
        childholder.correctRate.setText(String.format("正确率%s%%", temp.getCorrectNum() * 100 / (temp.getTotalNum())));
        //按日间/夜间模式设置文字颜色
        if (isNight) {
            childholder.categoryName.setTextColor(ContextCompat.getColor(context, R.color.text_color_white));
            childholder.totalNum.setTextColor(ContextCompat.getColor(context, R.color.text_color_white));
            childholder.correctNum.setTextColor(ContextCompat.getColor(context, R.color.text_color_white));
            childholder.correctRate.setTextColor(ContextCompat.getColor(context, R.color.deep_red_color_night));
        } else {
            childholder.categoryName.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
            childholder.totalNum.setTextColor(ContextCompat.getColor(context, R.color.gray999999));
            childholder.correctNum.setTextColor(ContextCompat.getColor(context, R.color.gray999999));
            childholder.correctRate.setTextColor(ContextCompat.getColor(context, R.color.dark_red_color));
        }
        return view;
    }


    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the size of the list mapped to this group's category id.
        return childMap.get(groupList.get(groupPosition).getCategoryId()).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group's category id is used as its id, to match hasStableIds.
        return groupList.get(groupPosition).getCategoryId();
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        final GroupHolder groupholder;
        boolean isNight = SharedPreferencesUtil.isNightMode(context);
        if (convertView != null) {
            view = convertView;
            groupholder = (GroupHolder) view.getTag();
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.answer_topic_category_num, parent, false);
            groupholder = new GroupHolder();
            groupholder.content = (RelativeLayout) view.findViewById(R.id.content);
            groupholder.categoryName = (TextView) view.findViewById(R.id.category_name);
            groupholder.indicator = (ImageView) view.findViewById(R.id.indicator);
            view.setTag(groupholder);
        }
        TopicNumByCategory temp = groupList.get(groupPosition);
        groupholder.categoryName.setText(temp.getCategoryContent());

        // The arrow points up for an expanded group and down for a collapsed one.
        if (isExpanded) {
            groupholder.indicator.setImageResource(R.drawable.arrow_up);
        } else {
            groupholder.indicator.setImageResource(R.drawable.arrow_down);
        }
        // A new listener is set on each bind and captures that bind's isExpanded value. A click
        // therefore inverts the state the row was last drawn with.
        groupholder.indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExpanded) {
                    listView.collapseGroup(groupPosition);
                } else {
                    listView.expandGroup(groupPosition);
                }
            }
        });
        // Night mode swaps the group card's background as well as its text color; child rows
        // change only their text colors.
        if (isNight) {
            groupholder.content.setBackgroundResource(R.drawable.shape_single_night_bg);
            groupholder.categoryName.setTextColor(ContextCompat.getColor(context, R.color.text_color_white));
        } else {
            groupholder.content.setBackgroundResource(R.drawable.shape_round_white);
            groupholder.categoryName.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are stable because they come from category ids, not positions.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are selectable, so the list can report clicks on child rows.
        return true;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    /**
     * This holder is cached in each group row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    private class GroupHolder {
        RelativeLayout content;
        TextView categoryName;
        ImageView indicator;
    }

    /**
     * This holder is cached in each child row's tag, so its text views are looked up only once per
     * inflated row.
     */
    private class ChildHolder {
        View content;
        TextView categoryName;
        TextView correctNum;
        TextView correctRate;
        TextView totalNum;
    }
}
