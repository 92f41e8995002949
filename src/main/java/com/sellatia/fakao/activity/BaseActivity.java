package com.sellatia.fakao.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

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

    @Override
    protected void onDestroy() {
        if (remindDialog.isShowing()) {
            remindDialog.dismiss();
        }
        ActivityCollector.removeActivity(this);
        super.onDestroy();
    }
}
