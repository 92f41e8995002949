/*
 * A base fragment that gives subclasses a shared RemindDialog, created in onCreate and dismissed
 * in onDestroy if it is still showing.
 */
package com.sellatia.fakao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.sellatia.fakao.widget.RemindDialog;

public class BaseFragment extends Fragment {
    protected RemindDialog remindDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, so the dialog exists before onCreateView and before any click
        // handlers run.
        remindDialog = new RemindDialog(getActivity());
    }

    @Override
    public void onDestroy() {
        if (remindDialog.isShowing()) {
            remindDialog.dismiss();
        }
        super.onDestroy();
    }
}
