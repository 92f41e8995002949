/*
 * Registers each screen with ActivityCollector in onCreate and removes it in onDestroy, so the
 * collector's list holds the live screens in creation order. It also gives subclasses a
 * RemindDialog tied to this screen, plus helpers for the status bar.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.sellatia.fakao.ActivityCollector;
import com.sellatia.fakao.widget.RemindDialog;

public class BaseActivity extends AppCompatActivity {
    protected RemindDialog remindDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
        remindDialog = new RemindDialog(this);
    }

    public Context getContext() {
        return this;
    }

    /**
     * Lets the content run under a see-through status bar, or gives the bar back its own space.
     */
    public void setStatusBarFullTransparent(boolean transparent) {
        if (transparent) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public void setStatusBar(int color) {
        // The translucent flag is cleared first, so the bar has its own space again before the
        // colour is set on it.
        setStatusBarFullTransparent(false);
        getWindow().setStatusBarColor(color);
    }

    @Override
    protected void onDestroy() {
        // The dialog belongs to this screen's window, so it is dismissed here before the screen
        // leaves the collector.
        if (remindDialog.isShowing()) {
            remindDialog.dismiss();
        }
        ActivityCollector.removeActivity(this);
        super.onDestroy();
    }
}
