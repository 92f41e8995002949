/*
 * Each text and listener is kept in a field, and also in its view once onCreate has found the
 * views, so the setters work both before and after show. onCreate copies any stored non-null text
 * over the layout's defaults. Its click handlers read the listener fields only when a button is
 * clicked, so a listener set later still takes effect. A button with no listener just dismisses;
 * once a listener is set, it has to dismiss the dialog itself.
 */
package com.sellatia.fakao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.sellatia.fakao.R;

/**
 * A title, a message and a yes/no pair of buttons. Texts and listeners given before show() are
 * applied when the views are made; hideTitle, hideNoButton and editContent need a shown dialog.
 */
public class BaseHintDialog extends Dialog {

    public interface onYesOnclickListener {
        void onYesClick();
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }

    /**
     * These views stay null until onCreate runs; the setters check for null for this reason.
     */
    private TextView titleView, messageView, yes, no;
    /**
     * Public so callers can read what was typed, but it is null until onCreate has run.
     */
    public EditText editContent;
    private String title, message, yesString, noString;
    private onYesOnclickListener yesOnclickListener;
    private onNoOnclickListener noOnclickListener;

    public BaseHintDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the window throws. The layout
        // supplies its own title view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_base_hint);
        titleView = findViewById(R.id.hint_title);
        messageView = findViewById(R.id.hint_message);
        editContent = findViewById(R.id.hint_edit);
        yes = findViewById(R.id.hint_yes);
        no = findViewById(R.id.hint_no);
        if (title != null) titleView.setText(title);
        if (message != null) messageView.setText(message);
        if (yesString != null) yes.setText(yesString);
        if (noString != null) no.setText(noString);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) yesOnclickListener.onYesClick();
                else dismiss();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) noOnclickListener.onNoClick();
                else dismiss();
            }
        });
    }

    /**
     * Only a String argument reaches this method. A CharSequence argument calls Dialog's own
     * setTitle, which sets the window title instead.
     */
    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) titleView.setText(title);
    }

    public void setMessage(String message) {
        this.message = message;
        if (messageView != null) messageView.setText(message);
    }

    /**
     * A null yesString keeps the button's current text but still replaces the listener, and a null
     * listener brings back plain dismissal.
     */
    public void setYesOnclickListener(String yesString, onYesOnclickListener listener) {
        this.yesString = yesString;
        this.yesOnclickListener = listener;
        if (yes != null && yesString != null) yes.setText(yesString);
    }

    public void setNoOnclickListener(String noString, onNoOnclickListener listener) {
        this.noString = noString;
        this.noOnclickListener = listener;
        if (no != null && noString != null) no.setText(noString);
    }

    public void hideTitle() {
        titleView.setVisibility(View.GONE);
    }

    public void hideNoButton() {
        no.setVisibility(View.GONE);
    }
}
