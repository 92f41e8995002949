/*
 * Feeds an ExpandableListView from a list of volumes, each a list of Category groups whose
 * children come from getChildren. curVolume picks the volume shown, and a volume index outside the
 * list gives an empty list. Each row shows a name, a topic count, an optional done/total count and
 * an optional row of five degree icons. Volume index 2 is handled apart: its groups report no
 * children, show no done count or degree, and get a non-clickable right arrow. Other volumes
 * toggle expansion through the ExpandableListView passed in. Replacing the data or changing the
 * volume calls notifyDataSetChanged.
 */
package com.sellatia.fakao.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.Category;

import java.util.List;

public class PracticeAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Outer index is the volume and inner lists are its groups; it is read only at the index
     * curVolume.
     */
    private List<List<Category>> volumeList;
    private ExpandableListView listView;
    /**
     * Starts at 0; setCurVolume does not check the range, and both count methods return 0 when the
     * index is past the end of volumeList.
     */
    private int curVolume;

    public PracticeAdapter(Context context, List<List<Category>> volumeList, ExpandableListView listView) {
        this.context = context;
        this.volumeList = volumeList;
        this.listView = listView;
    }

    //设置真题数据
    public void setVolumeList(List<List<Category>> volumeList){
        this.volumeList=volumeList;
        notifyDataSetChanged();
    }

    public void setCurVolume(int curVolume) {
        this.curVolume = curVolume;
        notifyDataSetChanged();
    }

    public int getCurVolume() {
        return curVolume;
    }

    /**
     * Returns the boxed child position, not a Category; the data itself is read from volumeList in
     * getChildView.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder childholder;
        View view;
        // A recycled view carries its ChildHolder as a tag, so the lookups below run only on the
        // first inflation.
        if (convertView != null) {
            view = convertView;
            childholder = (ChildHolder) view.getTag();
        } else {
            view = View.inflate(context, R.layout.error_child_layout, null);
            childholder = new ChildHolder();
            childholder.content= (RelativeLayout) view.findViewById(R.id.content);
            childholder.statusLayout = (LinearLayout) view.findViewById(R.id.degree_layout);
            childholder.categoryName = (TextView) view.findViewById(R.id.category_name);
            childholder.topicNum = (TextView) view.findViewById(R.id.topic_num);
            childholder.bottomLine = view.findViewById(R.id.bottom_line);
            childholder.statusArray = new ImageView[]{(ImageView) view.findViewById(R.id.degree1), (ImageView) view.findViewById(R.id.degree2),
                    (ImageView) view.findViewById(R.id.degree3), (ImageView) view.findViewById(R.id.degree4), (ImageView) view.findViewById(R.id.degree5)};
            view.setTag(childholder);
        }
        // The child is found by volume, then group, then child position, so curVolume must be a
        // valid index here.
        Category category = volumeList.get(curVolume).get(groupPosition).getChildren().get(childPosition);
        // The count is written as "N题" first, and then read back and prefixed when a done count
        // exists. With 20 topics and 5 done: "20题" becomes "5/20题".
        childholder.topicNum.setText(String.format("%s题", category.getTopicNum()));
        childholder.categoryName.setText(category.getName());
        if (null != category.getDoneNum()) {
            childholder.topicNum.setText(String.format("%s/%s", category.getDoneNum(), childholder.topicNum.getText().toString()));
        }
        if (null != category.getDegree()) {
            childholder.statusLayout.setVisibility(View.VISIBLE);
            setStatusLayout(category, childholder.statusArray, R.drawable.hammer_s_p, R.drawable.hammer_s_n);
        } else {
            childholder.statusLayout.setVisibility(View.GONE);
        }
        // The divider is drawn only under the last child of each group.
        if (isLastChild) {
            childholder.bottomLine.setVisibility(View.VISIBLE);
        } else {
            childholder.bottomLine.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Groups in volume 2 always report zero children, and so do groups in an out-of-range
        // volume.
        return curVolume != 2 && volumeList.size() > curVolume?volumeList.get(curVolume).get(groupPosition).getChildren().size():0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return volumeList.size() > curVolume?volumeList.get(curVolume).size():0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        GroupHolder groupholder;
        if (convertView != null) {
            view = convertView;
            groupholder = (GroupHolder) view.getTag();
        } else {
            view = View.inflate(context, R.layout.error_group_layout, null);
            groupholder = new GroupHolder();
            groupholder.content= (RelativeLayout) view.findViewById(R.id.content);
            groupholder.statusLayout = (LinearLayout) view.findViewById(R.id.degree_layout);
            groupholder.groupTitle = (TextView) view.findViewById(R.id.group_title);
            groupholder.topicNum = (TextView) view.findViewById(R.id.topic_num);
            groupholder.logo = (ImageView) view.findViewById(R.id.logo);
            groupholder.indicator = (ImageView) view.findViewById(R.id.indicator);
            groupholder.statusArray = new ImageView[]{(ImageView) view.findViewById(R.id.degree1), (ImageView) view.findViewById(R.id.degree2),
                    (ImageView) view.findViewById(R.id.degree3), (ImageView) view.findViewById(R.id.degree4), (ImageView) view.findViewById(R.id.degree5)};
            view.setTag(groupholder);
        }
        // A placeholder image is shown while the group logo loads and when the load fails.
        Category category = volumeList.get(curVolume).get(groupPosition);
        RequestOptions requestOptions = RequestOptions.placeholderOf(R.drawable.placeholder_drawable).error(R.drawable.placeholder_drawable);
        Glide.with(context).load(category.getImgUrl()).apply(requestOptions).into(groupholder.logo);
        groupholder.topicNum.setText(String.format("%s题", category.getTopicNum()));
        groupholder.groupTitle.setText(category.getName());

        // The done/total and degree displays use the same pattern as children but are skipped for
        // volume 2.
        if (null != category.getDoneNum() && curVolume != 2) {
            groupholder.topicNum.setText(String.format("%s/%s", category.getDoneNum(), groupholder.topicNum.getText().toString()));
        }
        if (null != category.getDegree() && curVolume != 2) {
            groupholder.statusLayout.setVisibility(View.VISIBLE);
            setStatusLayout(category, groupholder.statusArray, R.drawable.hammer_s_p, R.drawable.hammer_s_n);
        } else {
            groupholder.statusLayout.setVisibility(View.GONE);
        }
        if (curVolume == 2) {
            groupholder.indicator.setImageResource(R.drawable.arrow_right);
            groupholder.indicator.setClickable(false);
        } else {
            // The arrow reflects the expansion state at bind time. A tap calls collapseGroup or
            // expandGroup on the list view, which rebinds the row with the new state.
            if (isExpanded) {
                groupholder.indicator.setImageResource(R.drawable.arrow_up);
            } else {
                groupholder.indicator.setImageResource(R.drawable.arrow_down);
            }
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
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    private class GroupHolder {
        RelativeLayout content;
        LinearLayout statusLayout;
        TextView groupTitle;
        ImageView logo;
        TextView topicNum;
        ImageView indicator;
        ImageView[] statusArray;
    }

    private class ChildHolder {
        RelativeLayout content;
        LinearLayout statusLayout;
        TextView topicNum;
        TextView categoryName;
        View bottomLine;
        ImageView[] statusArray;
    }

    /**
     * Lights icon j when 0.2 × (j + 1) is at most the degree, otherwise sets the dark image. For a
     * degree of 0.5, icons 0 (0.2) and 1 (0.4) are lit and icon 2 (0.6) is dark; a degree of 1.0
     * lights all five. A null degree lights every icon, though both callers check for null first.
     */
    private void setStatusLayout(Category category, ImageView[] statusArray, int light, int dark) {
        for (int j = 0; j < statusArray.length; j++) {
            if (null == category.getDegree() || 0.2 * (j + 1) <= category.getDegree()) {
                statusArray[j].setImageResource(light);
            } else {
                statusArray[j].setImageResource(dark);
            }
        }
    }
}
