/*
 * A plain Dialog that, once created, drops its title bar and shows the dialog_remind layout.
 */
package com.sellatia.fakao.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.sellatia.fakao.R;

/**
 * The "loading" dialog shown while a request is in flight.
 */
public class RemindDialog extends Dialog {

    public RemindDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added, which is why this comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_remind);
    }
}
