/*
 * Shows each year option from setData as a cell and highlights the cells whose number is in
 * yearInfo. yearInfo is filled once from the user info and handed out through getYearInfo, so the
 * selection lives in that one list.
 */
package com.sellatia.fakao.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.BaseData;
import com.sellatia.fakao.entry.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of question-year options; the years chosen start from the user's saved topicYear (a JSON
 * array such as "[2020,2019]") and are shown highlighted.
 */
public class ModifyAdapter extends BaseAdapter {
    private Context context;
    private List<BaseData> dataList = new ArrayList<>();
    private List<Integer> yearInfo = new ArrayList<>();

    public ModifyAdapter(Context context, UserInfo userInfo) {
        this.context = context;
        // A null user or an empty topicYear leaves yearInfo empty, so no cell starts highlighted.
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getTopicYear())) {
            yearInfo.addAll(JSON.parseArray(userInfo.getTopicYear(), Integer.class));
        }
    }

    public void setData(JSONArray array) {
        // A null array clears the grid; otherwise the array is parsed again through its JSON text
        // into BaseData items.
        dataList = array == null ? new ArrayList<BaseData>() : JSON.parseArray(array.toString(), BaseData.class);
        notifyDataSetChanged();
    }

    public List<Integer> getYearInfo() {
        // Returns the list itself, so a caller that edits it changes the highlights at the next
        // redraw.
        return yearInfo;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public BaseData getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_modify, parent, false);
        }
        TextView year = (TextView) convertView.findViewById(R.id.year);
        String content = getItem(position).getContent();
        year.setText(content);
        boolean checked = false;
        try {
            // Content that is not a whole number throws here and the cell is shown unchecked;
            // "2020" with yearInfo [2020,2019] is checked.
            checked = yearInfo.contains(Integer.valueOf(content));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Both colour and background are set every time because convertView may be a recycled cell
        // that was highlighted before.
        year.setTextColor(ContextCompat.getColor(context, checked ? R.color.text_blue : R.color.text_dark));
        year.setBackgroundResource(checked ? R.drawable.year_check : R.drawable.shape_round_gray3_solid);
        return convertView;
    }
}
