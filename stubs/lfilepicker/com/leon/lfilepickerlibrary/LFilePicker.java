// Stand-in for com.leon.lfilepickerlibrary LFilePicker: starts LFilePickerActivity (the system document picker) for a result; the picked files come back as paths under "paths".
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

public class LFilePicker {

    private Activity activity;
    private int requestCode;
    private final Intent intent = new Intent();

    public LFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** The system picker opens where it last was: a path cannot name its first folder. */
    public LFilePicker withStartPath(String path) {
        return this;
    }

    public LFilePicker withTitle(String title) {
        intent.putExtra(LFilePickerActivity.EXTRA_TITLE, title);
        return this;
    }

    public LFilePicker withMaxNum(int maxNum) {
        intent.putExtra(LFilePickerActivity.EXTRA_MAX_NUM, maxNum);
        return this;
    }

    /** With the file size set: true keeps only larger files, false only files no larger. */
    public LFilePicker withIsGreater(boolean isGreater) {
        intent.putExtra(LFilePickerActivity.EXTRA_IS_GREATER, isGreater);
        return this;
    }

    public LFilePicker withMutilyMode(boolean mutilyMode) {
        intent.putExtra(LFilePickerActivity.EXTRA_MULTIPLE, mutilyMode);
        return this;
    }

    /** True picks files, which is what the system document picker picks. */
    public LFilePicker withChooseMode(boolean chooseFile) {
        return this;
    }

    public LFilePicker withFileSize(long fileSize) {
        intent.putExtra(LFilePickerActivity.EXTRA_FILE_SIZE, fileSize);
        return this;
    }

    public void start() {
        intent.setClass(activity, LFilePickerActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }
}
