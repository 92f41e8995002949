/*
 * Drives an ExpandableListView where each Chapter is a group and its Cards are the children. Child
 * rows show the card name, a study-time label, a status text and icon, and either a fast marker or
 * five mastery icons filled by setStatusLayout. Group rows show the chapter title, an up or down
 * arrow and a red point. isShowRedPoint decides both the red point and the locked-status wording
 * by looking the card up in the plan of the ProjectInfo held by the hosting CourseDetailActivity,
 * so the context passed in must be that activity.
 */
package com.sellatia.fakao.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.CourseDetailActivity;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.entry.Chapter;
import com.sellatia.fakao.entry.PlanCard;
import com.sellatia.fakao.entry.ProjectInfo;

import java.util.ArrayList;
import java.util.List;

public class CourseChapterAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<Chapter> chapterList;
    int courseType;
    private ExpandableListView listView;
    public CourseChapterAdapter(Context context, List<Chapter> chapterList, ExpandableListView listView, int courseType){
        this.context = context;
        this.chapterList = chapterList;
        this.listView = listView;
        this.courseType = courseType;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children are Card objects taken straight from the chapter's card list, in list order.
        return chapterList.get(groupPosition).getCardList().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions within their group; group ids are likewise positions.
        return childPosition;
    }

    private class ChildHolder{
        TextView cardName, status, cardTime;
        View bottomLine;
        ImageView statusIc;
        View fast, degreeLayout;
        ImageView[] statusArray;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder childHolder;
        View childView;
        // A recycled row already carries its ChildHolder as a tag, so the findViewById lookups run
        // only once per inflated view.
        if(convertView != null){
            childView = convertView;
            childHolder = (ChildHolder) childView.getTag();
        }else{
            childView = View.inflate(context, R.layout.chapter_item_child_layout, null);
            childHolder = new ChildHolder();
            childHolder.cardName = childView.findViewById(R.id.card_name);
            childHolder.status = childView.findViewById(R.id.status);
            childHolder.statusIc = childView.findViewById(R.id.status_ic);
            childHolder.cardTime = childView.findViewById(R.id.card_time);
            childHolder.bottomLine = childView.findViewById(R.id.bottom_line);
            childHolder.fast = childView.findViewById(R.id.fast);
            childHolder.degreeLayout = childView.findViewById(R.id.degree_layout);
            // The five icons are stored in display order, because setStatusLayout maps index i to
            // the threshold (i + 1) * 20.
            childHolder.statusArray = new ImageView[5];
            childHolder.statusArray[0] = childView.findViewById(R.id.degree1);
            childHolder.statusArray[1] = childView.findViewById(R.id.degree2);
            childHolder.statusArray[2] = childView.findViewById(R.id.degree3);
            childHolder.statusArray[3] = childView.findViewById(R.id.degree4);
            childHolder.statusArray[4] = childView.findViewById(R.id.degree5);
            childView.setTag(childHolder);
        }

        Card card = chapterList.get(groupPosition).getCardList().get(childPosition);
        childHolder.cardName.setText(card.getName());
        setStatusLayout(card, childHolder);

        // Only the last card of each chapter gets the bottom divider.
        if(isLastChild){
            childHolder.bottomLine.setVisibility(View.VISIBLE);
        }else{
            childHolder.bottomLine.setVisibility(View.GONE);
        }
        // The time is shown as whole units followed by ":00", e.g. 12 becomes "12:00"; zero or
        // less hides the label.
        if(card.getStudyTime() > 0){
            childHolder.cardTime.setVisibility(View.VISIBLE);
            childHolder.cardTime.setText(card.getStudyTime() + ":00");
        }else{
            childHolder.cardTime.setVisibility(View.GONE);
        }

        // Order matters: a finished card shows as learned first, then any sp card shows as not
        // learned whatever its status, so an sp card that is in progress still reads "未学习".
        if(card.getStatus() == Card.doneStudy){
            childHolder.status.setText("已学习");
            childHolder.statusIc.setImageResource(R.drawable.study_done);
            childHolder.status.setTextColor(ContextCompat.getColor(context, R.color.text_blue2));
        }else if(card.isSpCard()){
            childHolder.status.setText("未学习");
            childHolder.statusIc.setImageResource(R.drawable.study_undo);
            childHolder.status.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
        }else if(card.getStatus() == Card.studying){
            childHolder.status.setText("学习中");
            childHolder.statusIc.setImageResource(R.drawable.study_ing);
            childHolder.status.setTextColor(ContextCompat.getColor(context, R.color.text_blue3));
        }else if(card.getStatus() == Card.unStudy){
            childHolder.status.setText("未学习");
            childHolder.statusIc.setImageResource(R.drawable.study_undo);
            childHolder.status.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
        }else {
            childHolder.status.setTextColor(ContextCompat.getColor(context, R.color.gray999999));
            if(isShowRedPoint(card)){
                childHolder.status.setText("计划未解锁");
                childHolder.statusIc.setImageResource(R.drawable.study_lock);
            }else{
                childHolder.status.setText("未解锁");
                childHolder.statusIc.setImageResource(R.drawable.study_to_be_unlocked);
            }
        }

        // Sp cards swap the mastery icons for the fast marker; the icons are still set by
        // setStatusLayout but hidden.
        if(card.isSpCard()){
            childHolder.fast.setVisibility(View.VISIBLE);
            childHolder.degreeLayout.setVisibility(View.GONE);
        }else{
            childHolder.fast.setVisibility(View.GONE);
            childHolder.degreeLayout.setVisibility(View.VISIBLE);
        }

        return childView;
    }

    /**
     * Gathers every PlanCard from all lists in the project's card map into one list, then returns
     * true at the first one whose card id matches and whose status is not 3. Returns false when
     * there is no ProjectInfo, the map is null or empty, or no entry matches. The list is rebuilt
     * on every call, and getGroupView calls this once per card until a match.
     */
    private boolean isShowRedPoint(Card mCard){
        // The cast fails unless this adapter was created with a CourseDetailActivity as its
        // context.
        ProjectInfo mProjectInfo = ((CourseDetailActivity)context).getProjectInfo();
        if(mProjectInfo != null && mProjectInfo.getCardListMap() != null && mProjectInfo.getCardListMap().size() > 0){
            List<PlanCard> planCardList = new ArrayList<>();
            for(int i : mProjectInfo.getCardListMap().keySet()){
                planCardList.addAll(mProjectInfo.getCardListMap().get(i));
            }
            if(planCardList.size() > 0){
                // a planned card that is not yet finished (status 3) marks the card
                for(PlanCard mPlanCard : planCardList){
                    if(mCard.getId() == mPlanCard.getCardId() && mPlanCard.getStatus() != 3){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return chapterList.get(groupPosition).getCardList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return chapterList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return chapterList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    private class GroupHolder{
        TextView groupTitle;
        View redPoint;
        ImageView indicator;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View groupView;
        GroupHolder groupHolder;
        if(convertView != null){
            groupView = convertView;
            groupHolder = (GroupHolder) groupView.getTag();
        }else{
            groupView = View.inflate(context, R.layout.chapter_item_group_layout, null);
            groupHolder = new GroupHolder();
            groupHolder.groupTitle = groupView.findViewById(R.id.group_text);
            groupHolder.indicator = groupView.findViewById(R.id.indicator);
            groupHolder.redPoint = groupView.findViewById(R.id.red_point);
            groupView.setTag(groupHolder);
        }

        groupHolder.groupTitle.setText(chapterList.get(groupPosition).getName());

        if(isExpanded){
            groupHolder.indicator.setImageResource(R.drawable.arrow_light_gray_up);
        }else{
            groupHolder.indicator.setImageResource(R.drawable.arrow_light_gray_down);
        }
        // Reset first because the group view may be recycled from a chapter that had the red
        // point.
        groupHolder.redPoint.setVisibility(View.GONE);


        List<Card> mCards = chapterList.get(groupPosition).getCardList();
        // Stops at the first card that needs the marker; one is enough to show it for the chapter.
        for(Card mCard : mCards){
            if(isShowRedPoint(mCard)){
                groupHolder.redPoint.setVisibility(View.VISIBLE);
                break;
            }
        }

        return groupView;
    }

    @Override
    public boolean hasStableIds() {
        // Reports stable ids, which here are the positions returned by getGroupId and getChildId.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected, so the list can deliver child clicks.
        return true;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    /**
     * Icon i is filled when (i + 1) * 20 is not above the mastery value, so each icon stands for
     * 20 points. For example master 45 fills icons 0 and 1 (20 and 40) and leaves the rest empty,
     * 100 fills all five, and a null master leaves all empty.
     */
    public void setStatusLayout(Card card, ChildHolder childHolder) {
        for (int i = 0; i < childHolder.statusArray.length; i++) {
            if(card.getMaster() != null && !(((i + 1) * 20) > card.getMaster())){
                childHolder.statusArray[i].setImageResource(R.drawable.hammer_s_p);
            } else {
                childHolder.statusArray[i].setImageResource(R.drawable.hammer_s_n);
            }
        }
    }
}
