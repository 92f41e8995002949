/*
 * Shows a list of stock phrases from a string-array resource and swaps itself with the soft
 * keyboard through the same Panel helper as EmojiView. A tap passes the phrase to the
 * OnFastReplyClick set with setReplyClick. connectView must run before showFastReply or
 * hideFastReply, since Panel needs the input box and the content view.
 */
package com.sellatia.fakao.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sellatia.fakao.R;

/**
 * Quick-reply panel under the chat input: tapping a phrase hands it to the listener, which puts
 * it in the input box.
 */
public class FastReplyView extends LinearLayout {
    /**
     * Shares the lock tag on the content view with the other panels. Switching straight from one
     * panel to another therefore never saves the pinned height as the original one.
     */
    private final EmojiView.Panel panel = new EmojiView.Panel(this);
    private OnFastReplyClick replyClick;

    public interface OnFastReplyClick {
        void onFastReplyClick(String content);
    }

    public FastReplyView(Context context) {
        super(context);
        init();
    }

    public FastReplyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setVisibility(GONE);
        LayoutInflater.from(getContext()).inflate(R.layout.view_fast_reply, this, true);
        // Kept final so the click handler can index the same array the adapter shows; list
        // positions and array indices match one to one.
        final String[] replies = getResources().getStringArray(R.array.w_fast_reply);
        ListView listView = (ListView) findViewById(R.id.reply_list);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, replies));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while no listener is set.
                if (replyClick != null) {
                    replyClick.onFastReplyClick(replies[position]);
                }
            }
        });
    }

    public void setReplyClick(OnFastReplyClick replyClick) {
        this.replyClick = replyClick;
    }

    public void connectView(EditText editText, View contentLayout) {
        panel.connect(editText, contentLayout);
    }

    public void showFastReply(Activity activity) {
        panel.show(activity);
    }

    public void hideFastReply(Activity activity, boolean showKeyboard) {
        panel.hide(activity, showKeyboard);
    }
}
