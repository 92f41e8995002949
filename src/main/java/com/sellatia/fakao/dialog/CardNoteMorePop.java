package com.sellatia.fakao.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.sellatia.fakao.R;

/**
 * Drop-down menu of a card note with delete and edit; a tap hands the item view (id delete or
 * edit) to the listener and closes the menu.
 */
public class CardNoteMorePop extends PopupWindow {

    public CardNoteMorePop(Activity context, final View.OnClickListener listener) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_card_note_more, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        };
        contentView.findViewById(R.id.delete).setOnClickListener(click);
        contentView.findViewById(R.id.edit).setOnClickListener(click);
    }
}
