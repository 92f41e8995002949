/*
 * Shows a project's plan cards as an expandable timeline, with one group per day and that day's
 * cards as its children. setData takes the card list stored under key 1 of the project's card map
 * and buckets it by getDay into cardMap. The notifyDataSetChanged override then rebuilds mapKey,
 * the sorted list of day keys that turns a group position into a day. Every lookup by position
 * goes through mapKey and then cardMap, so the two must be rebuilt together. Tapping a child row
 * hands its card to the hosting CourseDetailActivity.
 */
package com.sellatia.fakao.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.CourseDetailActivity;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.entry.PlanCard;
import com.sellatia.fakao.entry.ProjectInfo;
import com.sellatia.fakao.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProjectUndoAdapter extends BaseExpandableListAdapter {

    Context context;

    /**
     * Cards grouped by day value; each day's list keeps the order the cards had in the source
     * list.
     */
    private LongSparseArray<List<PlanCard>> cardMap;

    /**
     * Day keys in ascending order, so entry i is the day of group i; it is rebuilt only in
     * refreshKeyMap, so it is stale until notifyDataSetChanged runs after cardMap changes.
     */
    private List<Long> mapKey;

    public ProjectUndoAdapter(Context context, ProjectInfo projectInfo) {
        this.context = context;
        setData(projectInfo);
    }

    public void setData(ProjectInfo projectInfo){
        // Only the cards stored under key 1 of the project's map are shown.
        List<PlanCard> planCardList = projectInfo.getCardListMap().get(1);
        cardMap = new LongSparseArray<>();
        for (PlanCard planCard : planCardList) {
            // Appends to the day's existing list or starts a new one, so putting the same list
            // back is harmless; for example, cards on days 5, 3 and 5 give two entries: 3 holds
            // the second card and 5 holds the first and third.
            List<PlanCard> temp = cardMap.get(planCard.getDay());
            if (temp == null){
                temp = new ArrayList<>();
            }
            temp.add(planCard);
            cardMap.put(planCard.getDay(), temp);
        }
        // This goes through the override below, which rebuilds mapKey before any view is
        // requested.
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Must run before the base notification, because the list view then calls getGroupCount
        // and getGroupView, and both index mapKey.
        refreshKeyMap();
        super.notifyDataSetChanged();
    }

    private void refreshKeyMap(){
        mapKey = new ArrayList<>();
        for (int i = 0; i < cardMap.size(); i++) {
            mapKey.add(cardMap.keyAt(i));
        }
        // Ascending order makes the earliest day the first group; with keys 5 and 3, mapKey
        // becomes [3, 5].
        Collections.sort(mapKey, new Comparator<Long>() {
            @Override
            public int compare(Long o1, Long o2) {
                return o1.compareTo(o2);
            }
        });
    }

    @Override
    public int getGroupCount() {
        return cardMap.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The group position maps to a day through mapKey, then to that day's card list.
        return cardMap.get(mapKey.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group object is only the boxed position; card data is reached through getChild or
        // getItem.
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return cardMap.get(mapKey.get(groupPosition)).get(childPosition);
    }

    /**
     * Same lookup as getChild, but typed, so callers get a PlanCard without a cast.
     */
    public PlanCard getItem(int groupPosition, int childPosition) {
        return cardMap.get(mapKey.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder;
        // The holder is created only for newly inflated rows; recycled rows reuse the holder
        // stored in their tag, so every state below is set in both branches.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.project_undo_card_item_layout, parent, false);
            holder = new GroupHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (GroupHolder) convertView.getTag();
        }
        // The top connector is hidden on the first group, and the bottom connector only on the
        // last group while it is collapsed, so the timeline line has no loose ends; an expanded
        // last group keeps its bottom line to reach its children.
        if(groupPosition == 0){
            holder.topLine.setVisibility(View.INVISIBLE);
        }else{
            holder.topLine.setVisibility(View.VISIBLE);
        }
        if(groupPosition == getGroupCount() -1 && !isExpanded){
            holder.bottomLine.setVisibility(View.INVISIBLE);
        }else{
            holder.bottomLine.setVisibility(View.VISIBLE);
        }
        // The hint text and arrow flip with the expanded state.
        if(isExpanded){
            holder.collsHint.setText("收起");
            holder.arrow.setImageResource(R.drawable.arrow_up);
        }else{
            holder.collsHint.setText("展开");
            holder.arrow.setImageResource(R.drawable.arrow_down);
        }
        // The group's day key is passed to DateUtil and rendered as month-day.
        holder.date.setText(DateUtil.getDateString(mapKey.get(groupPosition), "MM-dd"));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.project_card_item_layout, parent, false);
            holder = new ChildViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (ChildViewHolder) convertView.getTag();
        }
        holder.blank.setVisibility(View.GONE);
        final PlanCard card = cardMap.get(mapKey.get(groupPosition)).get(childPosition);
        holder.cardName.setText(card.getName());
        // Study time is printed with a fixed minutes part, so a value of 9 shows as 9:00; both
        // time views get the same text, and only one is shown further down.
        holder.cardTime.setText(String.format("%s:00", card.getStudyTime()));
        holder.cardTime2.setText(String.format("%s:00", card.getStudyTime()));
        // Order matters: a finished card shows as done first, then any special card shows as not
        // studied whatever its status, so a special card with locked status never shows the lock;
        // other cards fall through locked, studying and the default.
        if (card.getStatus() == Card.doneStudy){
            holder.status.setText("已学习");
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.text_blue2));
            holder.statusIc.setImageResource(R.drawable.study_done);
        }else if (card.isSpCard()) {
            holder.status.setText("未学习");
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
            holder.statusIc.setImageResource(R.drawable.study_undo);
        }else if(card.getStatus() == Card.locked){
            holder.status.setText("未解锁");
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.gray999999));
            holder.statusIc.setImageResource(R.drawable.study_lock);
        }else if(card.getStatus() == Card.studying){
            holder.status.setText("正学习");
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.text_blue3));
            holder.statusIc.setImageResource(R.drawable.study_ing);
        }else{
            holder.status.setText("未学习");
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
            holder.statusIc.setImageResource(R.drawable.study_undo);
        }
        // A new listener is set on every bind, so a recycled row always acts on the card it
        // currently shows; the casts assume the context is a CourseDetailActivity, and any other
        // context throws ClassCastException on click.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Special cards go to getSubjectiveExam with specialType 3, cards whose status is
                // above 1 go to getCardInfo, and all others only show an error toast.
                if (card.isSpCard()) {
                    Card card1 = new Card();
                    card1.setId(card.getCardId());
                    card1.setStatus(card.getStatus());
                    card1.setSpecialType(3);
                    ((CourseDetailActivity) context).getSubjectiveExam(card1);
                } else if (card.getStatus() > 1){
                    Card card1 = new Card();
                    card1.setId(card.getCardId());
                    card1.setStatus(card.getStatus());
                    ((CourseDetailActivity)context).getCardInfo(card1, true);

                } else {
                    MyApplication.getMyApplication().toast(R.string.start_study_card_error, 1);
                }
            }
        });
        // The end dot appears only under the last child of the last group.
        if(isLastChild && groupPosition == getGroupCount()-1){
            holder.spot.setVisibility(View.VISIBLE);
        }else{
            holder.spot.setVisibility(View.GONE);
        }
        // Special cards show the second time view and the fast marker instead of the plain time
        // view.
        if (card.isSpCard()) {
            holder.cardTime.setVisibility(View.GONE);
            holder.cardTime2.setVisibility(View.VISIBLE);
            holder.fast.setVisibility(View.VISIBLE);
        } else {
            holder.cardTime.setVisibility(View.VISIBLE);
            holder.cardTime2.setVisibility(View.GONE);
            holder.fast.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable through the list; taps are handled by the click listener set on
        // each row view.
        return false;
    }

    /**
     * Holds the views of a group row so getGroupView avoids repeated lookups on recycled rows.
     */
    class GroupHolder {
        View topLine;
        View bottomLine;
        TextView date;
        TextView collsHint;
        ImageView arrow;
        View blank;

        public GroupHolder(View v){
            topLine = v.findViewById(R.id.top_line);
            bottomLine = v.findViewById(R.id.bottom_line);
            blank = v.findViewById(R.id.blank);
            date = v.findViewById(R.id.date);
            collsHint = v.findViewById(R.id.colls_hint);
            arrow = v.findViewById(R.id.arrow);
        }
    }

    class ChildViewHolder {
        TextView cardName;
        TextView cardTime;
        TextView cardTime2;
        View lineLayout;
        TextView status;
        ImageView statusIc;
        View blank;
        View spot;
        View fast;

        public ChildViewHolder(View v){
            cardName = v.findViewById(R.id.card_name);
            cardTime = v.findViewById(R.id.card_time);
            lineLayout = v.findViewById(R.id.line_layout);
            status = v.findViewById(R.id.status);
            statusIc = v.findViewById(R.id.status_ic);
            blank = v.findViewById(R.id.blank);
            spot = v.findViewById(R.id.spot);
            // Forced visible once when the holder is created; binding never changes it afterwards.
            lineLayout.setVisibility(View.VISIBLE);

            fast = v.findViewById(R.id.fast);
            cardTime2 = v.findViewById(R.id.card_time2);
        }

    }
}
