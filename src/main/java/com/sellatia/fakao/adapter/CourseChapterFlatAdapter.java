/*
 * Lists a chapter's cards as a flat ListView, reusing the child row layout of the expandable
 * chapter list. With course type 5 a row shows the study time and the five mastery icons and hides
 * the status text and icon; any other type hides the time and icons and shows a status derived
 * from the card's status and the project plan. The plan lookup reads ProjectInfo from the hosting
 * CourseDetailActivity, so the context must be that activity.
 */
package com.sellatia.fakao.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.CourseDetailActivity;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.entry.PlanCard;
import com.sellatia.fakao.entry.ProjectInfo;

import java.util.ArrayList;
import java.util.List;

public class CourseChapterFlatAdapter extends BaseAdapter {


    List<Card> cardList;
    Context context;
    /**
     * The course type given to the constructor selects the row style in getView.
     */
    int type;

    public CourseChapterFlatAdapter(List<Card> mCardList, Context context, int courseType){
        cardList = mCardList;
        this.context = context;
        this.type = courseType;
    }


    @Override
    public int getCount() {
        return cardList.size();
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed; getView reads cards straight from cardList by position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    private class ChildHolder{
        TextView cardName, status, cardTime;
        View bottomLine, statuseLayout;
        ImageView statusIc;
        ImageView[] statusArray;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ChildHolder childHolder;
        View childView;
        // Recycled rows keep their ChildHolder as a tag, so the view lookups happen only when a
        // row is first inflated.
        if(convertView != null){
            childView = convertView;
            childHolder = (ChildHolder) childView.getTag();
        }else{
            childView = View.inflate(context, R.layout.chapter_item_child_layout, null);
            childHolder = new ChildHolder();
            childHolder.cardTime = childView.findViewById(R.id.card_time);
            childHolder.cardName = childView.findViewById(R.id.card_name);
            childHolder.statuseLayout = childView.findViewById(R.id.degree_layout);
            childHolder.bottomLine = childView.findViewById(R.id.bottom_line);
            childHolder.status = childView.findViewById(R.id.status);
            childHolder.statusIc = childView.findViewById(R.id.status_ic);
            childHolder.statusArray = new ImageView[5];
            childHolder.statusArray[0] = childView.findViewById(R.id.degree1);
            childHolder.statusArray[1] = childView.findViewById(R.id.degree2);
            childHolder.statusArray[2] = childView.findViewById(R.id.degree3);
            childHolder.statusArray[3] = childView.findViewById(R.id.degree4);
            childHolder.statusArray[4] = childView.findViewById(R.id.degree5);
            childView.setTag(childHolder);
        }

        Card card = cardList.get(i);
        childHolder.cardName.setText(card.getName());
        // Type 5 rows trade the status text for time and mastery icons.
        if(type == 5){
            childHolder.statuseLayout.setVisibility(View.VISIBLE);
            childHolder.cardTime.setVisibility(View.VISIBLE);
            // The time always shows here, so 0 becomes "0:00".
            childHolder.cardTime.setText(String.format("%s:00", card.getStudyTime()));
            childHolder.status.setVisibility(View.GONE);
            childHolder.statusIc.setVisibility(View.GONE);
            setStatusLayout(card, childHolder);
        } else{
            childHolder.cardTime.setVisibility(View.GONE);
            childHolder.statuseLayout.setVisibility(View.GONE);

            // Unlike the expandable adapter, there is no sp-card branch, so the status alone picks
            // the text.
            if(card.getStatus() == Card.doneStudy){
                childHolder.status.setText("已学习");
                childHolder.statusIc.setImageResource(R.drawable.study_done);
                childHolder.status.setTextColor(ContextCompat.getColor(context, R.color.text_blue2));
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


        }

        // The mastery icons are refreshed for every row, including rows where their layout is
        // hidden.
        setStatusLayout(card, childHolder);


        // Only the final row of the whole list shows the bottom divider.
        if(i == cardList.size() - 1){
            childHolder.bottomLine.setVisibility(View.VISIBLE);
        }else{
            childHolder.bottomLine.setVisibility(View.GONE);
        }

        return childView;
    }


    /**
     * Returns true only if some PlanCard in any list of the project's card map has this card's id
     * and a status other than 3; with no ProjectInfo, or a null or empty map, it returns false.
     */
    private boolean isShowRedPoint(Card mCard){
        // The cast requires the adapter's context to be a CourseDetailActivity.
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


    /**
     * Fills icon i when (i + 1) * 20 is at most the mastery value: master 60 fills three icons and
     * leaves two empty, and a null master leaves all five empty.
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
