/*
 * Holds a chat's "more" actions in a grid and swaps it with the soft keyboard through EmojiView's
 * Panel. showMoreView rebuilds the item list for the conversation type and manager flag, refreshes
 * the grid and then shows the panel; hideMoreView hides it. Clicks go straight to the listener
 * given to setOnItemClickListener. connectView must come before show or hide.
 */
package com.sellatia.fakao.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.tencent.imsdk.TIMConversationType;

import java.util.ArrayList;
import java.util.List;

/**
 * "More" panel under the chat input. Each item view carries its name as its tag, which the
 * chat's item listener switches on. Group managers also get the homework, check-in and daily
 * question items.
 */
public class IMMoreView extends LinearLayout {
    private final EmojiView.Panel panel = new EmojiView.Panel(this);
    /**
     * Backing list of item labels, empty until the first showMoreView.
     */
    private final List<String> items = new ArrayList<>();
    private GridView gridView;
    private BaseAdapter adapter;

    public IMMoreView(Context context) {
        super(context);
        init();
    }

    public IMMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setVisibility(GONE);
        LayoutInflater.from(getContext()).inflate(R.layout.view_im_more, this, true);
        gridView = (GridView) findViewById(R.id.more_grid);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new view is inflated for each position, and the row layout's root must be a
                // TextView for this cast.
                TextView item = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_im_more, parent, false);
                item.setText(items.get(position));
                // The tag equals the label, so a click listener can read view.getTag() to tell
                // items apart without relying on positions.
                item.setTag(items.get(position));
                return item;
            }
        };
        gridView.setAdapter(adapter);
    }

    /**
     * Relies on init having run, which both constructors do, so it can be called right after
     * construction.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        gridView.setOnItemClickListener(listener);
    }

    public void connectView(EditText editText, View contentLayout) {
        panel.connect(editText, contentLayout);
    }

    public void showMoreView(Activity activity, TIMConversationType type, boolean isManager) {
        // Cleared on each call so items from an earlier conversation do not pile up. A group chat
        // gets three items, or six for a manager; any other type gets three.
        items.clear();
        items.add("我的收藏");
        items.add("发送文件");
        if (type == TIMConversationType.Group) {
            items.add("群语音通话");
            if (isManager) {
                items.add("发布作业");
                items.add("发起群打卡");
                items.add("每日一题");
            }
        } else {
            items.add("语音通话");
        }
        // The grid is refreshed before the panel becomes visible, so it never shows the previous
        // list.
        adapter.notifyDataSetChanged();
        panel.show(activity);
    }

    public void hideMoreView(Activity activity, boolean showKeyboard) {
        panel.hide(activity, showKeyboard);
    }
}
