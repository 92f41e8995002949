/*
 * Lists cached items of one of three kinds, chosen by the type field: audio or video cards from
 * cardList, or PDFs from localPdfList. It also supports a multi-select mode. Selection lives in
 * one SparseBooleanArray keyed by each item's id (card id or PDF id) rather than by position, and
 * both list setters clear it. getCount, getView and the check methods all branch on type, so the
 * list matching the current type must be set before the adapter is drawn.
 */
package com.sellatia.fakao.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.entry.LocalPdf;
import com.sellatia.fakao.util.FileUtil;

import java.util.List;

public class CacheCardAdapter extends BaseAdapter {
    private Context context;
    /**
     * This list is read only when type is 2 and is filled through setLocalPdfList.
     */
    List<LocalPdf> localPdfList;
    private List<Card> cardList;
    private int type = 0; // 0代表音频，1代表视频, 2代表pdf
    /**
     * Maps item id to its checked flag; an id missing from the array reads as unchecked.
     */
    SparseBooleanArray checkList;
    /**
     * When this is false the check icons are hidden; setting it through setShowCheckList also
     * clears every check.
     */
    boolean showCheckList;

    public CacheCardAdapter(Context context, List<Card> cardList) {
        this.context = context;
        this.cardList = cardList;
        checkList = new SparseBooleanArray();
    }

    public void setCardList(List<Card> cardList, int type) {
        this.cardList = cardList;
        this.type = type;
        // Swapping card lists also leaves select mode, whereas setLocalPdfList below keeps the
        // current showCheckList value.
        showCheckList = false;
        clearCheck();
        notifyDataSetChanged();
    }

    public void setLocalPdfList(List<LocalPdf> localPdfList, int type) {
        this.localPdfList = localPdfList;
        this.type = type;
        clearCheck();
        notifyDataSetChanged();
    }

    public void clearCheck() {
        checkList.clear();
    }

    /**
     * Returns true as soon as any item of the current list is checked. Ids checked for items
     * outside the current list are ignored.
     */
    public boolean hasCheck() {
        if (type == 2) {
            for (LocalPdf localPdf : localPdfList) {
                if (checkList.get(localPdf.getPdfId(), false))
                    return true;
            }
        } else {
            for (Card card : cardList) {
                if (checkList.get(card.getId(), false))
                    return true;
            }
        }
        return false;
    }

    public void setShowCheckList(boolean showCheckList) {
        this.showCheckList = showCheckList;
        clearCheck();
        notifyDataSetChanged();
    }

    public void checkPosition(int position) {
        // This toggles the item: an id not yet in the array reads false and becomes true, and a
        // checked one becomes false. For example, tapping position 3 twice leaves that item's id
        // mapped to false.
        if (type == 2)
            checkList.put(localPdfList.get(position).getPdfId(), checkList.get(localPdfList.get(position).getPdfId()) ? false : true);
        else
            checkList.put(cardList.get(position).getId(), checkList.get(cardList.get(position).getId()) ? false : true);
        notifyDataSetChanged();
    }

    public void checkAll() {
        // Marks every item of the current list as checked, by id.
        if (type == 2) {
            for (LocalPdf localPdf : localPdfList) {
                checkList.put(localPdf.getPdfId(), true);
            }
        } else {
            for (Card card : cardList) {
                checkList.put(card.getId(), true);
            }
        }
    }

    /**
     * An empty list reports false, so "all checked" is never true when there is nothing to check.
     */
    public boolean isCheckAll() {
        if (type == 2) {
            for (LocalPdf localPdf : localPdfList) {
                if (!checkList.get(localPdf.getPdfId(), false))
                    return false;
            }
            return localPdfList.size() == 0 ? false : true;
        } else {
            for (Card card : cardList) {
                if (!checkList.get(card.getId(), false))
                    return false;
            }
            return cardList.size() == 0 ? false : true;
        }
    }

    public boolean isShowCheckList() {
        return showCheckList;
    }

    /**
     * Returns the adapter's own array, so the caller sees later toggles, and any change the caller
     * makes shows in the rows.
     */
    public SparseBooleanArray getCheckList() {
        return checkList;
    }

    @Override
    public int getCount() {
        if (type == 2) {
            return localPdfList.size();
        } else {
            return cardList.size();
        }
    }

    @Override
    public Object getItem(int i) {
        return cardList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view;
        ViewHolder holder;
        if (convertView != null) {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        } else {
            view = View.inflate(context, R.layout.cache_card_list_item, null);
            holder = new ViewHolder();
            holder.size = view.findViewById(R.id.size);
            holder.cardName = view.findViewById(R.id.card_name);
            holder.check = view.findViewById(R.id.check);
            view.setTag(holder);
        }
        if (type == 2) {
            holder.cardName.setText(localPdfList.get(i).getName());
            // PDF rows hide the size field and show only the name.
            holder.size.setVisibility(View.GONE);
            if (checkList.get(localPdfList.get(i).getPdfId(), false))
                holder.check.setImageResource(R.drawable.cache_circle_p);
            else
                holder.check.setImageResource(R.drawable.cache_circle);
        } else {
            Card card = cardList.get(i);
            holder.cardName.setText(card.getName());
            holder.size.setVisibility(View.VISIBLE);
            // The size defaults to "0B" when the relevant local path is empty. Type 0 measures the
            // cached audio path and type 1 the video path, both through FileUtil.
            String size = "0B";
            if (type == 0 && !TextUtils.isEmpty(card.getLocalAudioUrl())) {
                size = FileUtil.getAutoFileOrFilesSize(card.getLocalAudioUrl());
            }
            if (type == 1 && !TextUtils.isEmpty(card.getLocalVideoUrl())) {
                size = FileUtil.getAutoFileOrFilesSize(card.getLocalVideoUrl());
            }
            holder.size.setText(size);
            if (checkList.get(card.getId(), false))
                holder.check.setImageResource(R.drawable.cache_circle_p);
            else
                holder.check.setImageResource(R.drawable.cache_circle);
        }
        // Visibility is set on every bind, so recycled rows follow the current select mode.
        if (showCheckList)
            holder.check.setVisibility(View.VISIBLE);
        else
            holder.check.setVisibility(View.GONE);

        return view;
    }

    /**
     * This holder is cached in each row's tag, so its views are looked up only once per inflated
     * row.
     */
    private class ViewHolder {

        TextView cardName;
        TextView size;
        ImageView check;
    }

}
