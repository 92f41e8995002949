/*
 * Stores the title and an HTML message through its setters and reads them only in onCreate. Both
 * must therefore be set before the dialog is first shown, because later calls change nothing on
 * screen. The message is loaded into the web view as UTF-8 HTML with no base URL, and the one
 * button dismisses the dialog.
 */
package com.sellatia.fakao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.sellatia.fakao.R;

/**
 * A hint whose message is HTML, shown in a web view, with one button that closes it.
 */
public class WebHintDialog extends Dialog {
    private String title, message;

    public WebHintDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_web_hint);
        ((TextView) findViewById(R.id.hint_title)).setText(title);
        ((WebView) findViewById(R.id.hint_web)).loadDataWithBaseURL(null, message, "text/html", "utf-8", null);
        findViewById(R.id.hint_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Takes a String, so it only stores the text; a CharSequence argument goes to Dialog's
     * setTitle instead.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
