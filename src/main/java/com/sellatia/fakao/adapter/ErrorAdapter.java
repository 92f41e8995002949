/*
 * Shows a two-level expandable list of categories for one selected volume: volumeList holds one
 * list of group categories per volume, and each group's children come from its getChildren.
 * curVolume picks the volume; setCurVolume switches it and redraws. Volume 2 is a flat mode with
 * no children, where tapping a group goes to the listener instead of expanding it. In other
 * volumes, the group arrow and the group body toggle expansion on the ExpandableListView passed
 * in, and child taps and long presses are passed to the listener by group and child position.
 */
package com.sellatia.fakao.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.Category;

import java.util.List;

public class ErrorAdapter extends BaseExpandableListAdapter {

    private Context context;

    /**
     * Outer index is the volume, inner index the group position within that volume.
     */
    private List<List<Category>> volumeList;

    /**
     * Starts at 0; getGroupCount and getChildrenCount return 0 when it is beyond the last volume.
     */
    private int curVolume;

    private ExpandableListView listView;

    /**
     * Public static, not final, so the values can be reassigned elsewhere.
     */
    public static int typeNote = 1;

    public static int typeCollection = 2;

    int type;

    public ErrorAdapter(Context context, List<List<Category>> volumeList, ExpandableListView listView) {
        this.context = context;
        this.volumeList = volumeList;
        this.listView = listView;
    }

    public ErrorAdapter(Context context, List<List<Category>> volumeList, ExpandableListView listView, int type) {
        this.context = context;
        this.volumeList = volumeList;
        this.listView = listView;
        this.type = type;
    }


    /**
     * When null, no row gets click handlers and groups can still be toggled from the arrow alone.
     */
    OnChildClickListener listener;

    public void setChildListener(OnChildClickListener l) {
        this.listener = l;
    }

    /**
     * Redraws so group and child counts are read again for the newly chosen volume.
     */
    public void setCurVolume(int curVolume) {
        this.curVolume = curVolume;
        notifyDataSetChanged();
    }

    public int getCurVolume() {
        return curVolume;
    }

    /**
     * Returns null, so callers must read children through volumeList with the same indices.
     */
    @Override
    public Object getChild(int i, int i1) {
        return null;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public View getChildView(final int i, final int i1, boolean b, View view, ViewGroup viewGroup) {
        ChildHolder holder = null;
        if (view != null) {
            holder = (ChildHolder) view.getTag();
        } else {
            view = View.inflate(context, R.layout.error_child_layout, null);
            holder = new ChildHolder();
            holder.content = (RelativeLayout) view.findViewById(R.id.content);
            holder.categoryName = (TextView) view.findViewById(R.id.category_name);
            holder.topicNum = (TextView) view.findViewById(R.id.topic_num);
            holder.bottomLine = view.findViewById(R.id.bottom_line);
            view.setTag(holder);
        }
        // Reads by current volume, group position and child position.
        final Category category = volumeList.get(curVolume).get(i).getChildren().get(i1);
        holder.topicNum.setText(String.format("%s题", category.getTopicNum()));
        holder.categoryName.setText(category.getName());
        // The flag here is whether this is the last child, so only the final child in a group
        // shows the bottom line.
        if (b) {
            holder.bottomLine.setVisibility(View.VISIBLE);
        } else {
            holder.bottomLine.setVisibility(View.GONE);
        }

        if (listener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClick(i, i1);
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onLongClick(i, i1);
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });
        }

        return view;
    }

    @Override
    public int getChildrenCount(int i) {
        // Volume 2 always has no children, which makes it a flat list of groups.
        if (curVolume == 2 || volumeList.size() <= curVolume) {
            return 0;
        } else {
            return volumeList.get(curVolume).get(i).getChildren().size();
        }
    }

    @Override
    public Object getGroup(int i) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // Number of groups in the current volume, or 0 when that volume index is out of range.
        return  volumeList.size() > curVolume ? volumeList.get(curVolume).size() : 0;
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public View getGroupView(final int i, boolean b, View view, ViewGroup viewGroup) {
        GroupHolder holder = null;
        if (view != null) {
            holder = (GroupHolder) view.getTag();
        } else {
            view = View.inflate(context, R.layout.error_group_layout, null);
            holder = new GroupHolder();
            holder.content = (RelativeLayout) view.findViewById(R.id.content);
            holder.groupTitle = (TextView) view.findViewById(R.id.group_title);
            holder.topicNum = (TextView) view.findViewById(R.id.topic_num);
            holder.logo = (ImageView) view.findViewById(R.id.logo);
            holder.indicator = (ImageView) view.findViewById(R.id.indicator);
            view.setTag(holder);
        }
        // Each group row is the category at this position in the current volume.
        final Category category = volumeList.get(curVolume).get(i);

        //加载网络图片
        Drawable placeholder = context.getResources().getDrawable(R.drawable.placeholder_drawable);
        // The same placeholder is used while loading and when the image fails.
        RequestOptions options = RequestOptions.placeholderOf(placeholder).error(placeholder);
        Glide.with(context).load(category.getImgUrl()).apply(options).into(holder.logo);


        holder.topicNum.setText(String.format("%s题", category.getTopicNum()));
        holder.groupTitle.setText(category.getName());

        // In volume 2 the arrow only points right and does not toggle; in other volumes it shows
        // expanded or collapsed state.
        if (curVolume == 2) {
            holder.indicator.setImageResource(R.drawable.arrow_right);
            holder.indicator.setClickable(false);
        } else {
            holder.indicator.setClickable(true);
            if (b) {
                holder.indicator.setImageResource(R.drawable.arrow_up);
            } else {
                holder.indicator.setImageResource(R.drawable.arrow_down);
            }

            holder.indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The expanded flag is captured when the row is bound; the list rebinds rows
                    // after expanding or collapsing, so the next tap sees the new state.
                    if (b) {
                        listView.collapseGroup(i);
                    } else {
                        listView.expandGroup(i);
                    }
                }
            });
        }

        if (listener != null) {
            holder.content.setClickable(true);
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Volume 2 groups hand the tap to the listener; elsewhere tapping the body
                    // toggles like the arrow.
                    if (curVolume == 2) {
                        listener.onGroupClick(i);
                    } else {
                        if (b) {
                            listView.collapseGroup(i);
                        } else {
                            listView.expandGroup(i);
                        }
                    }
                }
            });
            holder.content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onGroupLongClick(i);
                    return false;
                }
            });
        }

        return view;
    }

    /**
     * Ids are the group and child positions, reported as stable.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    private class GroupHolder {
        RelativeLayout content;
        ImageView indicator;
        TextView groupTitle;
        TextView topicNum;
        ImageView logo;
    }

    private class ChildHolder {
        RelativeLayout content;
        TextView categoryName;
        TextView topicNum;
        View bottomLine;
    }

    public interface OnChildClickListener {
        void onClick(int i, int i1);
        void onGroupClick(int i);
        void onLongClick(int i, int i1);
        void onGroupLongClick(int i);
    }

    @Override
    public void onGroupExpanded(int i) {
        super.onGroupExpanded(i);
    }
}
